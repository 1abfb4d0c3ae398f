/*
 * Carries one boolean flag that stays true unless the second constructor passes false.
 */
package com.garmevex.tonight.domain.event.user;

/**
 * 
 * 用户登录
 * 
 */
public class UserLoginEvent {
	
	// 登录成功跳转到我的
	public boolean flag = true;
	
	
	public UserLoginEvent(){}
	
	
	public UserLoginEvent(boolean flag){
		this.flag = flag;
	}

}
