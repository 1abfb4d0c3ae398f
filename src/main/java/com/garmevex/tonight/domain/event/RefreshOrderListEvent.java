/*
 * Carries one boolean flag; the no-argument constructor leaves it false.
 */
package com.garmevex.tonight.domain.event;

/**
 * 刷新订单
 * 
 */
public class RefreshOrderListEvent {
	
	// 标示toast显示文字
	public boolean flag = false;

	public RefreshOrderListEvent(){}
	
	public RefreshOrderListEvent(boolean flag){
		this.flag = flag;
	}

}
