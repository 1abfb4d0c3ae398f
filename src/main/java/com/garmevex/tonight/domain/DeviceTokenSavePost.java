/*
 * Request pairing a device token with a user id and login mobile.
 */
package com.garmevex.tonight.domain;

/**
 * 保存Ios的deviceToken
 * 
 *
 */
public class DeviceTokenSavePost {
	public String deviceToken;
	public String userId;
	public String loginMobile;
}
