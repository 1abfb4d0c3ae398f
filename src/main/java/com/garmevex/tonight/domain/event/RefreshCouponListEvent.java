package com.garmevex.tonight.domain.event;

/**
 * 刷新优惠券
 * 
 */
public class RefreshCouponListEvent {

}
