package com.garmevex.tonight.domain.event.map;

/**
 * 
 * 清除地图
 * 
 */
public class ClearMapEvent {

}
