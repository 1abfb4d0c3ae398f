package com.garmevex.tonight.domain.event.menu;

/**
 * 
 * 控制滑动菜单
 * 
 */
public class ControllSlidingMenuEvent {
	
	// flag: true 禁止 false 取消
	public boolean flag = false;

	/**
	 * Leaves flag false, which cancels blocking of the sliding menu.
	 */
	public ControllSlidingMenuEvent(){
	}
	
	public ControllSlidingMenuEvent(boolean flag){
		this.flag = flag;
	}
	
}
