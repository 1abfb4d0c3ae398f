/*
 * Card details with expiry split into month and year strings; bank starts at -1 until set.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 信用卡信息
 * 
 * 
 */
public class CreditCardInfo implements Serializable {
	private static final long serialVersionUID = 2008003932111187175L;
	
	public String cvv2;
	public String month;
	public String year;
	public String bankName;
	public int bank = -1;
	public String userName;
	
	public int credentialsType;
	public String credentialsNum;
	public String creditCard;
}
