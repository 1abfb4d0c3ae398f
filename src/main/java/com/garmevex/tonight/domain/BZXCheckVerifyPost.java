/*
 * Request fields: device id, login mobile, inviter mobile, sign key and an isBzx flag.
 */
package com.garmevex.tonight.domain;

public class BZXCheckVerifyPost {
	public String deviceId;
	public String loginMobile;
	public Boolean isBzx;
	public String inviterMobile;
	public String signKey;
}
