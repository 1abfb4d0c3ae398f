package com.garmevex.tonight.domain.event.hotellist;

/**
 * 
 * 加载更多酒店信息
 * 
 */
public class HotelListLoadMoreEvent {

}
