/*
 * Request naming a list of order numbers for one login mobile.
 */
package com.garmevex.tonight.domain;

import java.util.ArrayList;

public class DeleteOrderRQ {
	public ArrayList<String> orderNums;
	public String loginMobile;
}
