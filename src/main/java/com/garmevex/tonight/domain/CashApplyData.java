/*
 * Result of a cash-out application: its own code and message, a result with a further message and
 * a serial number, and the shared Foot metadata, without extending HttpResponse.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 提现申请响应结果
 * 
 * 
 */
public class CashApplyData implements Serializable {
	private static final long serialVersionUID = 1157645843575870101L;

	public int code;
	public String message;

	public CashApplyResult result;

	public Foot foot;

	public static class CashApplyResult implements Serializable {
		private static final long serialVersionUID = 5389724779109633149L;
		public String message;
		public String sn; // 提现流水号
		
	}
}
