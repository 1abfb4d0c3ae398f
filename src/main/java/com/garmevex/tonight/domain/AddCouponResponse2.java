package com.garmevex.tonight.domain;

/**
 * 预授优惠券 返回值
 * 
 */
public class AddCouponResponse2 extends HttpResponse {
	// 返回值信息
	public CouponResult result;
}
