package com.garmevex.tonight.domain.event;

/**
 * 获取推送数
 * 
 *
 */
public class GetPushAmountEvent {

}
