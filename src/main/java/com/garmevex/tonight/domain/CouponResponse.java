/*
 * Coupon list response that splits result into available and unavailable coupons with
 * CouponResult.isAvailable, caching each split in its own list.
 */
package com.garmevex.tonight.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券返回值
 * 
 */
public class CouponResponse extends HttpResponse {
	// 返回值信息
	public List<CouponResult> result;
	
	
	private List<CouponResult> availableCoupons = new ArrayList<CouponResult>();
	private List<CouponResult> unavailableCoupons = new ArrayList<CouponResult>();
	
	
	/**
	 * 返回可用的优惠券
	 * @return
	 */
	public List<CouponResult> getAvailableCoupons() {
		// An empty cache counts as not yet computed, so the scan reruns on each call while no
		// coupon qualifies; once filled, the same list is returned and later edits to result are
		// not seen.
		if (availableCoupons.size() == 0) {
			for (CouponResult coupon : result) {
				if (coupon.isAvailable()) 
					availableCoupons.add(coupon);
			}
		}
		
		return availableCoupons;
	}
	
	/**
	 * 返回不可用的优惠券
	 * @return
	 */
	public List<CouponResult> getUnavailableCoupons() {
		if (unavailableCoupons.size() == 0) {
			for (CouponResult coupon : result) {
				if (!coupon.isAvailable())
					unavailableCoupons.add(coupon);
			}
		}
		
		return unavailableCoupons;
	}
}
