package com.garmevex.tonight.domain;

import java.util.List;

/**
 * 添加 优惠券 返回值
 * 
 */
public class AddCouponResponse extends HttpResponse {
	// 返回值信息
	public List<CouponResult> result;
	
}
