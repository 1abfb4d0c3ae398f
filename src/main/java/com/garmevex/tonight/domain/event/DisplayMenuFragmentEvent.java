/*
 * Carries one menu type; the sole constructor requires it, so no no-argument instance can be
 * built.
 */
package com.garmevex.tonight.domain.event;

import com.garmevex.tonight.menu.MenuManager;

/**
 * 
 * 展现菜单对应的Fragment
 * 
 */
public class DisplayMenuFragmentEvent {

	// 菜单类型：地图/列表/行程/我的
	public MenuManager.MenuType menuType;
	
	
	public DisplayMenuFragmentEvent(MenuManager.MenuType menuType){
		this.menuType = menuType;
	}
	
}
