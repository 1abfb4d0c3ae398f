/*
 * Request body for a cash query; it carries only the login mobile.
 */
package com.garmevex.tonight.domain;

public class UserCashPost {
	
	public String loginMobile;
}
