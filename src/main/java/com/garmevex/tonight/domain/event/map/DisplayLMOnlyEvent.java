package com.garmevex.tonight.domain.event.map;

/**
 * 
 * 显示位置图标
 * 
 */
public class DisplayLMOnlyEvent {
	
	// 展示图标
	public boolean displayLM = false;

}
