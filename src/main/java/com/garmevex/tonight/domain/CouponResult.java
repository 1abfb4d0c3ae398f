/*
 * Coupon entity whose helpers all read from the first entry in ticketRules; CouponResponse uses
 * isAvailable to split coupons into two lists.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 优惠券实体
 *
 */
public class CouponResult implements Serializable {
	// 会员优惠券EDM编码
	public String ticketUserCode;
	// 优惠券抵扣金额
	public int ticketAmt;
	// 优惠券使用规则列表
	public ArrayList<CouponRule> ticketRules;
	// 优惠券使用状态,0是可用
	public int status;
	// 系统来源（微信:HX;android:ANDROID;'ios':IOS）
	public String sysSource;
	// 用户id
	public String userId;
	// 优惠券编码
	public String ticketCode;
	
	/**
	 *  判断优惠券是否可用
	 *  
	 * @return
	 */
	public boolean isAvailable() {
		// A coupon with no rules is unavailable whatever its status; otherwise only status 0 makes
		// it available, so status 2 with one rule returns false.
		if (ticketRules == null || ticketRules.size() == 0)
			return false;
		if (status == 0) // 0是可用
			return true;
		return false;
	}
	
	/**
	 * 获取优惠券使用规则描述
	 * @return
	 */
	public String getTicketRuledesc() {
		if (ticketRules == null || ticketRules.size() == 0)
			return null;
		// Only the first rule's description is returned; any further rules are ignored, and a null
		// or empty rule list gives null.
		CouponRule rule = ticketRules.get(0);
		return rule.ticketRuledesc;
	}
	
	/**
	 * 获取优惠券结束时间
	 * @return
	 */
	public String getEndDate() {
		if (ticketRules == null || ticketRules.size() == 0)
			return null;
		CouponRule rule = ticketRules.get(0);
		return rule.endDate;
	}
	
	
}
