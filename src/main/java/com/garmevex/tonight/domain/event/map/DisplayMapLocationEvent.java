package com.garmevex.tonight.domain.event.map;

/**
 * 
 * 展示当前位置
 * 
 */
public class DisplayMapLocationEvent {
	
}
