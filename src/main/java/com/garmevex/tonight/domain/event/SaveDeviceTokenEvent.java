package com.garmevex.tonight.domain.event;

/**
 * 保存 devicetoken
 * 
 *
 */
public class SaveDeviceTokenEvent {

}
