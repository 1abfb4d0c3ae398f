/*
 * Wraps one Baidu location object given through the only constructor; null is accepted.
 */
package com.garmevex.tonight.domain.event;

import com.baidu.location.BDLocation;

/**
 * 
 * 逆地理编码
 * 
 */
public class GeocodeEvent {

	// 百度定位对象
	public BDLocation location;
	
	
	public GeocodeEvent(BDLocation location){
		this.location = location;
	}
	
}
