package com.garmevex.tonight.domain.event.map;

import com.garmevex.tonight.domain.CityListRS;

/**
 * 
 * 展示地图
 * 
 */
public class DisplayMapEvent {
	
	// 城市信息
	public CityListRS.City city;

}
