package com.garmevex.tonight.domain.event;

/**
 * 最小化后返回前台刷新数据
 * 
 */
public class BackendFreshEvent {

}
