/*
 * Marker type with no state; its only constructor takes no arguments.
 */
package com.garmevex.tonight.domain.event;

/**
 * 
 * 开启计时事件
 * 
 */
public class StartTimeEvent {

	public StartTimeEvent(){}

}
