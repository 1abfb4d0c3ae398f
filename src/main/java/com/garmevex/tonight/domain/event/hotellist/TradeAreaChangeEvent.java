package com.garmevex.tonight.domain.event.hotellist;

/**
 * 
 * 商圈更改
 * 
 */
public class TradeAreaChangeEvent {

	// 商圈ID
	public String cityId;
	
}
