/*
 * Collects the server addresses the client calls, as string constants fixed when the class is
 * first loaded. Each endpoint joins a host with a path, and most also carry an apiVersion query
 * parameter. The host is read once from the application instance, so changing one host setting
 * moves every endpoint built on it. Most endpoints sit on URL_HOST, the hotel list and
 * auto-complete endpoints sit on SEARCH_HOST, and the geocoder address is absolute.
 */
package com.garmevex.tonight.config;

import com.garmevex.tonight.app.GarmeVexApp;

public class APIConstant {
	
	
	/**
	 * The address is absolute, so unlike the rest it is unaffected by URL_HOST or SEARCH_HOST.
	 */
	public static final String BAIDU_API_GEOCODE = "http://api.map.baidu.com/geocoder";
	
	/**
	 * Read once during class initialization, so GarmeVexApp.getInstance() must already return the
	 * application instance when any constant here is first used, or the initializer throws and the
	 * class cannot load. Later changes to urlhost do not reach these constants. If urlhost is
	 * null, concatenation still succeeds and yields addresses such as
	 * "null/v2/content/cityList.json?apiVersion=2.4".
	 */
	private static final String URL_HOST = GarmeVexApp.getInstance().urlhost;
	/**
	 * The search host is read once in the same way, and only GET_HOTEL_LIST_URL and
	 * AUTO_COMPLETE_URL are built on it.
	 */
	private static final String SEARCH_HOST = GarmeVexApp.getInstance().searchhost;
	/**
	 * 1、系统配置信息
	 */
	public static final String CONFIGURE_URL = URL_HOST + "/v2/content/sysCityList.json?apiVersion=2.3";
	/**
	 * 2、城市列表
	 */
	public static final String CITY_URL = URL_HOST + "/v2/content/cityList.json?apiVersion=2.4";
	/**
	 * 3、保存用户相关日志
	 */
	public static final String SAVE_LOG = URL_HOST + "/v2/common/saveClientLog.json?apiVersion=2.1";
	/**
	 * 4、下方Tonight登录
	 */
	public static final String LOGIN_URL = URL_HOST + "/v2/user/checkVerifyCode.json?apiVersion=2.2";
	/**
	 * 5、获取验证码
	 */
	public static final String GET_VERIFYCODE_URL = URL_HOST + "/v2/user/getVerifyCode.json?apiVersion=2.1";
	
	/**
	 * Same path as GET_VERIFYCODE_URL but pinned to apiVersion=2.3 instead of 2.1, so the two
	 * differ only in the version the server sees.
	 */
	public static final String GET_BZX_VERIFYCODE_URL = URL_HOST + "/v2/user/getVerifyCode.json?apiVersion=2.3";
	
	/**
	 * Same path as LOGIN_URL, and likewise differs only in apiVersion (2.3 against 2.2).
	 */
	public static final String BZX_LOGIN_URL = URL_HOST + "/v2/user/checkVerifyCode.json?apiVersion=2.3";
	
	public static final String SAVE_BZX_URL = URL_HOST + "/v2/user/userBZX.json?apiVersion=2.1";
	/**
	 * 6、获取用户UID
	 */
	public static final String GET_UID_URL = URL_HOST + "/v2/user/getUid.json?apiVersion=2.1";
	/**
	 * 7、获取优惠券列表
	 */
	public static final String GET_COUPON_LIST = URL_HOST + "/v2/content/ticketList.json";
	/**
	 * 8、会员资料
	 */
	public static final String GET_USER_INFO_URL = URL_HOST + "/v2/content/userInfo.json?apiVersion=2.3";
	
	/**
	 * 10、酒店详情
	 */
	public static final String DESC_URL = URL_HOST + "/v2/content/description.json?apiVersion=2.1";
	
	/**
	 * 11、商圈列表
	 */
	public static final String GET_TRADE_AREA_LIST_URL = URL_HOST + "/v2/content/tradeAreaList.json?apiVersion=2.3";
	
	/**
	 * 12、酒店列表
	 */
	public static final String GET_HOTEL_LIST_URL = SEARCH_HOST + "/search/hotelList.json?apiVersion=1.2";
	
	/**
	 * 14、领取优惠券
	 */
	public static final String ADD_COUPON_URL = URL_HOST + "/v2/promotion/ticketSave.json";
	
	/**
	 * 15、输入券号验证
	 */
	public static final String SAVE_AND_CHECK_COUPON_URL = URL_HOST + "/v2/promotion/ticketSaveAndCheck.json?hotelListVersion=3.4";
	
	/**
	 * 16、查询酒店详情
	 */
	public static final String GET_HOTEL_DETAIL_URL = URL_HOST + "/v2/content/hotelDetails.json?apiVersion=2.9";
	
	/**
	 * 17、查询当前酒店房型可用优惠券
	 */
	public static final String TICKET_AVAILABLE_LIST = URL_HOST + "/v2/content/ticketAvailableList.json";
	
	/**
	 * 18、查询酒店评论
	 */
	public static final String GET_HOTEL_COMMENT_URL = URL_HOST + "/v2/comment/comments.json?apiVersion=2.1";
	
	/**
	 * 19、订单创建
	 */
	public static final String CREATE_ORDER_URL = URL_HOST + "/v2/deal/orderCreate.json?apiVersion=2.8";
	
	/**
	 * 20、自动补全
	 */
	public static final String AUTO_COMPLETE_URL = SEARCH_HOST + "/search/autoComplete.json?apiVersion=1.2";
	
	/**
	 * Order details use apiVersion=2.9, like GET_ORDER_LIST_URL and GET_HOTEL_DETAIL_URL, while
	 * CREATE_ORDER_URL, DELETE_ORDER_URL and the visitor order list use 2.8. Each version is
	 * written out separately, so editing one leaves the others unchanged.
	 */
	public static final String ORDER_DETAIL_URL = URL_HOST + "/v2/content/orderDetails.json?apiVersion=2.9";

	/**
	 * Unlike most endpoints here, this one has no query string, as do FEED_BACK_URL,
	 * PAY_SUCCESS_URL and the other version-less ones. Parameters appended to these start a new
	 * query with '?' rather than continuing one with '&'.
	 */
	public static final String ORDER_CANCEL_URL = URL_HOST+"/v2/deal/orderCancel.json";
	
	public static final String PUSH_URL = URL_HOST + "/v2/user/getPushInfo.json?apiVersion=2.1";
	
	public static final String UPDATE_PUSH_STATUS_URL = URL_HOST + "/v2/user/updatePushStatus.json?apiVersion=2.1";
		
	public static final String GET_BANKS_URL = URL_HOST + "/v2/content/getBanks.json?apiVersion=2.3";
	
	public static final String CHECK_CREDIT_CARD_URL = URL_HOST + "/v2/deal/checkCreditCard.json?apiVersion=2.5";
	
	public static final String FEED_BACK_URL = URL_HOST + "/v2/common/feedbackSave.json";

	public static final String GET_ORDER_LIST_URL = URL_HOST + "/v2/content/orderList.json?apiVersion=2.9";
	
	public static final String GET_VISITOR_ORDER_LIST_URL = URL_HOST + "/v2/content/visitorOrderList.json?apiVersion=2.8";
	
	public static final String GET_USER_CASH_URL = URL_HOST + "/v2/content/cashUser.json?apiVersion=2.1";
	
	public static final String GET_USER_CASH_LIST_URL = URL_HOST + "/v2/content/cashList.json?apiVersion=2.1";
	
	public static final String GET_CASH_DETAIL_URL = URL_HOST + "/v2/content/cashDetail.json?apiVersion=2.2";
	
	public static final String PAY_INFO_URL = URL_HOST + "/v2/deal/payInfo.json?apiVersion=2.1";
	
	public static final String APPLY_CASH_URL = URL_HOST + "/v2/deal/cashApply.json?apiVersion=2.2";
	
	public static final String USER_ACTION_URL =  URL_HOST + "/v2/user/logoutAction.json?apiVersion=2.1";
	
	public static final String PAY_SUCCESS_URL = URL_HOST + "/v2/deal/paySuccessNotifyApp.json";
	
	public static final String GET_INVOICE_URL = URL_HOST + "/v2/deal/invoiceSave.json?apiVersion=2.2"; 
	
	public static final String GET_HOTEL_BRAND_URL =URL_HOST + "/v2/content/getBrandList.json?apiVersion=2.1";
	
	public static final String DELETE_ORDER_URL =URL_HOST + "/v2/deal/orderDelete.json?apiVersion=2.8";
	
	public static final String DEVICE_TOKEN_SAVE_URL =URL_HOST + "/v2/user/deviceTokenSave.json"; 
	
	public static final String COUPON_DETAIL_URL = URL_HOST + "/v2/content/ticketDetail.json";
	
	public static final String ORDER_FEEDBACK_URL = URL_HOST + "/v2/deal/orderFeedback.json";
}
