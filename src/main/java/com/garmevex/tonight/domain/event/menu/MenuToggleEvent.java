/*
 * Carries one page index, zero when built with the no-argument constructor.
 */
package com.garmevex.tonight.domain.event.menu;

/**
 * 
 * 菜单显示隐藏转换
 * 
 */
public class MenuToggleEvent {

	// 当前页卡index
	public int index = 0;
	
	
	public MenuToggleEvent(){}

	
	public MenuToggleEvent(int index){
		this.index = index;
	}
	
}
