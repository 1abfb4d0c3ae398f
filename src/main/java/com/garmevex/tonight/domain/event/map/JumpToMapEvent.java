package com.garmevex.tonight.domain.event.map;

/**
 * 
 * 跳转到地图页面
 * 
 */
public class JumpToMapEvent {

}
