/*
 * Carries one page index; the default constructor leaves it at zero.
 */
package com.garmevex.tonight.domain.event.menu;

/**
 * 
 * 刷新菜单
 * 
 */
public class RefreshMenuEvent {

	// 当前页卡index
	public int index = 0;
	
	
	public RefreshMenuEvent(){}

	
	public RefreshMenuEvent(int index){
		this.index = index;
	}
	
}
