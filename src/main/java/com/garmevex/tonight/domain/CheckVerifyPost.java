/*
 * Login request fields: login mobile, sign key and device id.
 */
package com.garmevex.tonight.domain;

/**
 * 直接登录参数
 * 
 *
 */
public class CheckVerifyPost {
	public String loginMobile;
	public String signKey;
	public String deviceId;
}
