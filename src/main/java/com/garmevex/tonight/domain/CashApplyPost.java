/*
 * Fields sent for a cash-out application; applyType starts at 1 unless set, and amount is a
 * double.
 */
package com.garmevex.tonight.domain;

/**
 * 提交提现申请结果
 *
 */
public class CashApplyPost {
	public int applyType = 1;
	
	public double amount;
	public String alipayAccount;
	public String bankBranch;
	public String bankCardNumber;
	public String bankCardOwner;
	public String rechargePhoneNumber;
	
	public String loginMobile;
	public String userName;
}
