package com.garmevex.tonight.domain.event.hotellist;

/**
 * 
 * 清除推送
 * 
 */
public class ClearNotifyEvent {

}
