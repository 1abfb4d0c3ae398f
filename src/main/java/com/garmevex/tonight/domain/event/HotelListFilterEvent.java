package com.garmevex.tonight.domain.event;

/**
 * 酒店筛选更新
 * 
 *
 */
public class HotelListFilterEvent {

}
