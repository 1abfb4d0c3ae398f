package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 获取提现详情返回结果
 * 
 * 
 */
public class CashDetailData implements Serializable {
	private static final long serialVersionUID = 7628685830343012092L;

	/**
	 * These three constants are the values of CashDetailResult.orderFeedbackType. Compare against
	 * them rather than raw 0, 1 and 2.
	 */
	public final static int needntAppeal = 0; // 已完成的提现不需要申诉
	public final static int isAppealable = 1; // 可进行申诉
	public final static int isAppealled = 2; // 已经申诉，不能在申诉

	/**
	 * code, message and foot are declared here because this class does not extend HttpResponse.
	 */
	public int code;
	public String message;

	public CashDetailResult result;

	public Foot foot;

	public static class CashDetailResult implements Serializable {
		private static final long serialVersionUID = 4103896030793327195L;

		// 返利流水号
		public String sn;
		
		// 提现单号
		public String orderNum;

		// 提现类型
		// 1为手机充值, 2为信用卡, 3为账户余额, 4为支付宝, 5为银行卡
		public int applyType;

		// 申请提现的金额
		public double amount;

		// 提交的提现申请的时间
		// yyyy-MM-dd HH:mm:ss
		public String updateTime;

		// 提现的状态
		// 1为待审核，2为处理中，3为审核失败，4为验证通过
		public int status;

		// 提现状态描述信息
		public String statusDesc;

		// 是否已经反馈
		// 0不需要反馈（已完成订单），1为可进行申诉，2为为已经申诉，不能在申诉
		public int orderFeedbackType;

		// 反馈信息
		public String remark;

		// 类型，1为返利，2为提现
		public int type;

		// 类型描述
		public String typeDesc;

		// 酒店名称
		public String hotelName;

		// 手机号码
		public String rechargePhoneNumber;

		// 银行卡分行名称
		public String bankBranch;

		// 银行卡号
		public String bankCardNumber;
		
		// 银行卡持有人
		public String bankCardOwner;

		// 支付宝账户
		public String alipayAccount;
	}
}
