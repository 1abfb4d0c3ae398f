package com.garmevex.tonight.domain.event.hotellist;

/**
 * 
 * 酒店品牌更改
 * 
 */
public class HotelBrandChangeEvent {

	// 城市ID
	public String cityId;
	
}
