package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 
 优惠券使用规则
 *
 */
public class CouponRule implements Serializable {
	/** ID */
	public String id;
	/** 优惠券抵扣金额 */
	public String ordamt;
	/** 优惠券规则编码 */
	public String ticketRulecode;
	/** 系统编码/无需传给后端 */
	public String clientCode;
	/** 使用状态(0-默认，1-可使用、2-不可使用、3-未启用、4-已过期)/无需传给后端 */
	public String useCode;
	/** 规则描述，多个规则中用";"分割 */
	public String ticketRuledesc;
	/** 是否使用优惠券(0-为未使用,1-为已使用,默认提交时给1)/无需传给后端 */
	public int useFlg;
	/** 开始时间，格式:YYYY-MM-DD hh:mm:ss */
	public String startDate;
	/** 结束时间，格式:YYYY-MM-DD hh:mm:ss */
	public String endDate;
}
