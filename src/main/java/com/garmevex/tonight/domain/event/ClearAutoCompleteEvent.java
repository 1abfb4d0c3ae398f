package com.garmevex.tonight.domain.event;

/**
 * 
 * 清除自动补全地址
 * 
 */
public class ClearAutoCompleteEvent {

}
