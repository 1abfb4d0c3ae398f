package com.garmevex.tonight.domain.event.hotellist;

/**
 * 
 * 酒店查询条件更新事件
 * 
 */
public class HotelListChangeEvent {
	
	// 展示加载动画
	public boolean displayLoading = false;

}
