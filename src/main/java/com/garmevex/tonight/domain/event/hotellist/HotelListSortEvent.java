package com.garmevex.tonight.domain.event.hotellist;

/**
 * 
 * 酒店排序更新事件
 * 
 */
public class HotelListSortEvent {

	// 离我距离升序
	public String distance;
	
	// 价格升序
	public String lowestPrice;
	
	// 星级降序
	public String starCode;
	
}
