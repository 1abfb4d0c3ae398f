/*
 * Request sending the device id, registration channel and use-code parameters.
 */
package com.garmevex.tonight.domain;

/**
 * 请求user id和推送信息
 * 
 * 
 */
public class GetUIDPost {
	public String deviceId;
	public String regChannel;
	public String useCodeParam;
	public String useCodeVersionParam;
}
