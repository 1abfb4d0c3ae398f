/*
 * Carries an optional menu type; the no-argument constructor leaves it null, the other sets it.
 */
package com.garmevex.tonight.domain.event.user;

import com.garmevex.tonight.menu.MenuManager;

/**
 * 
 * 获取用户信息
 * 
 */
public class GetUserInfoEvent {
	
	// 菜单类型 地图/列表/行程/我的
	public MenuManager.MenuType type;
	
	
	public GetUserInfoEvent(){}
	
	
	public GetUserInfoEvent(MenuManager.MenuType type){
		this.type = type;
	}

}
