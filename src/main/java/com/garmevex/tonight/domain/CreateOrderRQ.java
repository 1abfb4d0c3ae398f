/*
 * Order creation request collecting stay dates, room and price codes, contact and guest data,
 * coupon amounts, guarantee and cancellation strings and credit card data; updateCreditCard fills
 * the card part from a CheckCreditCardRQ.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 创建订单
 *
 */
public class CreateOrderRQ implements Serializable {

	// 用户名暂时无效，暂时用手机号替代
	public String userName;

	public String loginMobile;
	public boolean isGua;
	public String cityId;
	public String hotelId;
	public String roomTypeCode;// 不可空
	public String priceCode;// 不可空
	/**
	 * Both dates are plain strings; nothing here parses them or checks that the stay end comes
	 * after its start.
	 */
	public String inDateString;// 格式：2011-09-08
	public String outDateString;
	// 玩家备注
	public String bookRemark;
	//间夜数
	public int bookRoomNum;
	//打底价(担保提交用)
	public String bookPrice;
	// 联系人电话
	public String contactTel;
	
	public String guestNames;
	public boolean isVisitor;
	
	//拍单支付方式（customerPay-顾客自付，hotelAllPay-酒店代付，savePay-保存订单）
	public String payMethod;
//	拍单说明
	public String chargeDesc;
	//联系人
	public String contactName;
	//拍单系统编码
	public String resvStatus;
	public String clientCodeParam;
	public String useCodeParam;
	public String useCodeVersionParam;
	
	// 不可空: 酒店使用的优惠券总减免价格,非预授权默认为重庆用户优惠券
	public double ticketAmount;
	
	// 当前登录会员最终确认需要使用的优惠券编码（格式：ticketCode1,ticketCode2），此字段为预授权使用
	public String ticketUsercode;
	
	// 预授权乘机人，联系人，手机号等信息列表,如果有多人则换行分割
	/**
	  *  *填写乘机人（旅客）信息
	  *  乘机人证件类型[被保险人证件类型]（必须，乘机人为被保人）限制:（1:身份证,2: 港澳通行证,3:台胞证,4:护照）
	  *  乘机人证件类型[乘机人证件类型]
	  *   人名,证件类型/证件号,手机号/
	  *      每行以/分割下一行信息
	  */
	public String bookPersonTel;
	// 不可空
	public String isReserve; // 1为预授权
	public String userId;
	// 不可空
	public String resvGua;//共13个字段，目前只有：担保时限、担保结果这二个字段, 拍单时限,担保结果信息,扣款金额,佣金(比例或数值),扣款币种,积分抵现,取消时限,取消结果,入住时间,起飞时间,离店时间,抵达时间
	public String resvGuaDesc;// 对应业务层解释，有可无
	public String resvCxl;// 共13个字段，目前只有：取消时限、取消结果这2个字段。该共13个字段以"<>"分开
	public String resvCxlDesc;// 对应业务层解释，有可无
	public int bank; // [请求]有值；[返回]无值。预授权中10000代表全部银行选项(银联专属)
	public String validityPeriod; //  [返回]无值。有效期格式：2011-10-20（以10月结束）
	public String resvGuaHoldTime; //  [请求]有值；[返回]无值。履单时间限制

	public boolean isArriveTimeGua;// [非订单详情] 在担保早到时，提示用户
	public boolean isRoomCountGua;// [非订单详情] 剩余和订购的房数不符
	public boolean isForceGua;// [非订单详情] 在划价接口收到是否强制担保判断
	
	/**
	* GPS定位判断是否是当前城市
	* 暂时无用
	//[经纬度app获取] 必填字段
    */
	public String orderLongitude;
	public String orderLatitude;
	public String userHoldTime; 
	public String roomTypeName;
	/**
	 * credentialsType is 0 unless set, and updateCreditCard overwrites it.
	 */
	public int credentialsType = 0;
	public String credentialsNum;
	// [请求]担保类型中需要填，没有则填-1；[返回]无值。卡号码（信用卡全号，可信用卡预授权）
	public String creditCard;
	public String cvv2;
	
	//详情
	public  List<PriceInfo> priceInfo;
	
	
	/**
	 * Overwrites card number, holder name, CVV2, validity period, credential type and number, and
	 * bank with the given request's values; stay, contact and coupon fields are left as they are,
	 * and a null argument throws NullPointerException.
	 */
	public void updateCreditCard(CheckCreditCardRQ pay) {
		this.creditCard = pay.creditCard;
		// userName is replaced too, so the card holder name from the check request wins over any
		// name set earlier on the order.
		this.userName = pay.userName; 
		this.cvv2 = pay.cvv2; 
		this.validityPeriod = pay.validityPeriod; 
		this.credentialsNum = pay.credentialsNum; 
		this.credentialsType = pay.credentialsType; 
		this.bank = pay.bank; 
	}
}
