/*
 * Response listing coupon detail items; each item has user and coupon codes, a Float amount, an
 * integer status and a list of TicketRules giving codes, a date range and a minimum order amount
 * for the coupon.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

public class CouponDetailResponse extends HttpResponse implements Serializable {
private static final long serialVersionUID = -6346176175320829068L;
	
	public List<CouponDetailItem> result;
	
	
	public static class CouponDetailItem implements Serializable {
		private static final long serialVersionUID = 1244042367844357234L;

		// 用户id
		public String userId;

		// 会员优惠券EDM编码
		public String ticketUserCode;

		// 优惠券编码
		public String ticketCode;

		// 优惠券抵扣金额
		public Float ticketAmt;

		// 是否已经被使用
		// 0为未绑定，1为已绑定，2为已被使用，注意：登录状态时，返回为0，则会调用绑定接口[CouponUserAdd]，反之调用解绑接口[CouponUserRemove]
		public int status;

		// 使用规则
		public List<TicketRules> ticketRules;

		/**
		 * sysSource holds the originating system code as a plain string.
		 */
		public String sysSource;
	}

	
	public static class TicketRules implements Serializable {
		private static final long serialVersionUID = -8952749105352526202L;

		/**
		 * {
    "id": 3,
    "ticketRulecode": "TRL1",
    "useCode": "GPRS|BEDGIN|END",
    "clientCode": "HFCLFC",
    "ordamt": 400,
    "startDate": "0000-00-00 00:00:00",
    "endDate": "2999-01-01 00:00:00",
    "ticketRuledesc": "指定地产使用规则：消费金额400元以上"
},
		 */
		public int id;
		/**
		 * Unlike CouponRule, this rule type stores id as int, ordamt as double and useFlg as a
		 * string, so the two are not interchangeable.
		 */
		public String ticketRulecode;
		public String useCode;
		public String clientCode;
		/**
		 * Start and end dates are kept as strings in the server's format; nothing here parses or
		 * compares them.
		 */
		public String startDate;// "0000-00-00 00:00:00",
		public String endDate;//"2999-01-01 00:00:00",
		/**
		 * ordamt is the order amount the rule applies from, for example 400 in the sample above.
		 */
		public double ordamt;
		/** 规则描述，多个规则中用";"分割 */
		public String ticketRuledesc;
		// 是否使用优惠券(0-为未使用,1-为已使用,默认提交时给1)/无需传给后端
		public String useFlg;// 可不用
		
	}
   
}
