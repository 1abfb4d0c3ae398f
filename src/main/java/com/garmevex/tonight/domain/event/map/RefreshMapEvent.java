package com.garmevex.tonight.domain.event.map;

/**
 * 
 * 刷新地图
 * 
 */
public class RefreshMapEvent {

}
