/*
 * Payment request body: the order number, a double amount, and text fields for site, method,
 * request id and source.
 */
package com.garmevex.tonight.domain;

public class PayInfoRq {
	public String orderNum;

	public double amount;

	public String paySite;

	public String payMethod;

	public String requestId;

    // 请求源，2为c订单微信支付，3为c订单支付宝
    public String reqSource;
}
