/*
 * Request filtering records by type and status strings for one login mobile.
 */
package com.garmevex.tonight.domain;

/**
 * 提交请求返利结果
 * 
 *
 */
public class CashBackPost {
	public String type;
	public String status;
	public String loginMobile;
}
