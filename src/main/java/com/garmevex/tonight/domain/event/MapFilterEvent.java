package com.garmevex.tonight.domain.event;

/**
 * 
 * 酒店筛选条件更新事件
 * 
 */
public class MapFilterEvent {

	// 经度
	public double longitude;
	
	// 纬度
	public double latitude;
	
	// 标示重新查询酒店
	public boolean changed;
	
}
