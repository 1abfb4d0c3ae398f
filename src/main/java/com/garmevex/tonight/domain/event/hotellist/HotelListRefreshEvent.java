package com.garmevex.tonight.domain.event.hotellist;

/**
 * 
 * 酒店列表数据刷新
 * 
 */
public class HotelListRefreshEvent {

}
