/*
 * Stateless marker type whose explicit no-argument constructor is its only constructor.
 */
package com.garmevex.tonight.domain.event;

/**
 * 
 * 停止计时事件
 * 
 */
public class StopTimeEvent {

	public StopTimeEvent(){}

}
