/*
 * Coupon lookup request: a string of user coupon codes and the login mobile.
 */
package com.garmevex.tonight.domain;

/**
 * 根据优惠券编号查询优惠券明细
 * 
 *
 */
public class CouponDetailPost {
	public String ticketUserCodes;
	public String loginMobile;
}
