/*
 * Card details checked before use; CreateOrderRQ.updateCreditCard copies these fields into an
 * order.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 检验信用卡是否有效（请求参数）
 * 
 * 
 */
public class CheckCreditCardRQ implements Serializable {
	private static final long serialVersionUID = 2008003932111187173L;

	//卡的类型（全部用-1表示）
	public int bank;
	public String cvv2;
	public String userName;
	/**
	 * credentialsType is 0 unless set, and that value carries over into CreateOrderRQ.
	 */
	public int credentialsType = 0;
	public String creditCard;
	public String credentialsNum;
	public String validityPeriod;// 有效期格式：2011-10-20（以10月结束）
	
	
	
	
}
