/*
 * Request keyed by login mobile plus a serial number and an order number.
 */
package com.garmevex.tonight.domain;

/**
 * 请求提现详情或申诉
 * 
 * 
 */
public class CashBackDetailPost {
	public String loginMobile;
	public String sn;
	public String orderNum;
}
