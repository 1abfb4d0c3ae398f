/*
 * Carries a trade area name plus a longitude and latitude pair.
 */
package com.garmevex.tonight.domain.event.map;

/**
 * 
 * 移动到选中商圈
 * 
 */
public class MoveToTradeAreaEvent {

	// 商圈名字
	public String tradeAreaName;
	
	// 酒店经纬度
	public double longitude;
	public double latitude;
	
}
