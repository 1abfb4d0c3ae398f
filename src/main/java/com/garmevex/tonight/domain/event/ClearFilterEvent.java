package com.garmevex.tonight.domain.event;

/**
 * 
 * 清除筛选条件
 * 
 */
public class ClearFilterEvent {

}
