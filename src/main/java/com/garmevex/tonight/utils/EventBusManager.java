/*
 * Creates the shared EventBus on the first request; synchronization makes concurrent first calls
 * get the same one.
 */
package com.garmevex.tonight.utils;

import cn.salesuite.saf.eventbus.EventBus;

/**
 * 全局唯一的事件总线
 */
public class EventBusManager {

	private static EventBus instance;

	public static synchronized EventBus getInstance() {
		if (instance == null) {
			instance = new EventBus();
		}
		return instance;
	}
}
