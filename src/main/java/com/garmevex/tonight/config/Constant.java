/*
 * Holds shared names and codes for the client. These are string keys for values stored or passed
 * around, integer result codes, storage directory paths, payment and rate codes with their order
 * status values, and screen metrics in mutable static fields. Apart from density, width and
 * height, every member is a compile-time constant, so code that writes a value and code that reads
 * it agree only by using the same key here.
 */
package com.garmevex.tonight.config;

public class Constant {
	
	/**
	 * The key's value equals its own name, unlike most keys here, which are lower-case with
	 * underscores.
	 */
	public static final String SERVICE_CALL = "SERVICE_CALL";
	
	public static final String LAST_LOCATION = "last_location";
	
	public static final String DISPLAY_HOTEL_LIST_FRAGMENT = "display_hotel_list_fragment";
	public static final String ZOOM_LEVEL = "zoom_level";
	
	public static final String CITY_LIST = "city_list";
	
	public static final String USER_INFO = "user_info";
	/**
	 * Default city name, a display value rather than a lookup key like its neighbours.
	 */
	public static final String CITY_NAME_DEFAULT = "上海市";
	public static final String CUR_CITYNAME = "cur_cityname";
	public static final String CUR_CITYID = "cur_cityid";
	
	
	public static final String CITY_SECTION = "city_section";
	
	public static final String TRADE_AREA_DATA = "trade_area_data";
	public static final String HOTEL_BRAND_DATA = "hotel_brand_data";
	/**
	 * 城市ID
	 */
	public static final String CITY_ID = "city_id";
	public static final String CITY_LATITUDE = "city_latitude";
	public static final String CITY_LONGITUDE = "city_longitude";
	
	public static final String GPS_CUR_LOCATION = "gps_cur_location";
	/**
	 * 用户ID
	 */
	public static final String USER_ID = "user_id";
	
	public static final String SERVER_DATE = "server_date";
	
	/**
	 * 选中城市名字
	 */
	public static final String SELECTED_CITY_NAME = "selected_city_name";
	public static final String HOT_CITY_LIST = "hot_city_list";
	public static final String CITY_PINGYIN_DATA = "city_pingyin_data";
	
	/**
	 * Among the result codes only success is positive, and each failure kind has its own negative
	 * value, so a check for a value below zero catches all three failures.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILURE = -1;
	public static final int RESULT_IOERROR = -2;
	public static final int NETWORK_ERROR = -3;
	
	/**
	 * LOG_DIR becomes "/garmevex/logs" and CACHE_DIR "/garmevex/images", so changing DIR moves both.
	 */
	public static final String DIR = "/garmevex";
	public static final String LOG_DIR = DIR + "/logs";
	public static final String CACHE_DIR = DIR + "/images";
	public static final int GARMEVEX_DB_VERSION = 2;
	
	public static final String LOGIN_MOBILE = "login_mobile";
	
	/**
	 * Key for a payment type; the three PAYMENT_ strings that follow are its candidate values.
	 */
	public static final String PAYMENT_TYPE = "paymentType";
	public static final String PAYMENT_99BIL = "99BIL";			// 快钱
	public static final String PAYMENT_ALIPAY = "alipay";			// 阿里支付
	public static final String PAYMENT_UNION = "union";				// 银联
	
	public static final String REGISTER_COUPON = "register_coupon";
	
	/**
	 * The cash-pay code is "LMBAR2" and the advance-pay code is "LMBAR", and the LMBAR_ and
	 * LMBAR2_ status groups below pair with these two codes by name.
	 */
	public static final String ROOMTYPE_RATECODE_BAR = "BAR";
	public static final String ROOMTYPE_RATECODE_BARB = "BARB";
	public static final String ROOMTYPE_RATECODE_CASHPAY = "LMBAR2";
	public static final String ROOMTYPE_RATECODE_ADVPAY = "LMBAR";
	
	/**
	 * These are the status values for the LMBAR rate code. The strings "c", "s" and "os" also
	 * appear in the LMBAR2 group, so a status alone does not tell the two rate codes apart and
	 * must be read together with the rate code.
	 */
	public static final String LMBAR_PAYCONFIRM = "pc";
	public static final String LMBAR_WAIT2PAY = "w";
	public static final String LMBAR_PAIDSUCCESS = "s";
	public static final String LMBAR_OVERSUCCESS = "os";
	public static final String LMBAR_CANCEL = "c";
	
	/**
	 * LMBAR_WAIT2PAY_0 is "o" while LMBAR_WAIT2PAY is "w", so the two wait-to-pay constants never
	 * match the same status string.
	 */
	public static final String LMBAR_WAIT2PAY_0 = "o";
	public static final String LMBAR2_CANCEL = "c";
	public static final String LMBAR2_PAIDSUCCESS = "s";
	public static final String LMBAR2_OVERSUCCESS = "os";
	public static final String LMBAR2_WAITCONFIRM = "wc";
	
	public static final String BZX_COUNT = "bzx_count";
	
	/**
	 * Four distinct values, 1 to 4, pairing first and second with inverse and clockwise.
	 */
	public static final int KEY_FIRST_INVERSE = 1;
	public static final int KEY_FIRST_CLOCKWISE = 2;
	public static final int KEY_SECOND_INVERSE = 3;
	public static final int KEY_SECOND_CLOCKWISE = 4;
	/**
	 * These fields are not final. They start at zero and hold whatever was last assigned, shared
	 * by every reader in the process, so code that reads them before any assignment sees zero.
	 */
	public static float density ;
	public static int width; 
	public static int height;
	
	public static final String CAOLIU_PACKAGE_NAME = "com.garmevex.caoliu";
	public static final String TONIGHT_PACKAGE_NAME = "com.garmevex.tonight";
	/**
	 * Both addresses end in the same /cl path and differ only in host.
	 */
	public static final String CAOLIU_URL = "http://h5.nightstay.example/cl";
	public static final String LOCAL_CAOLIU_URL = "http://203.0.113.157:90/cl";
	
	public static final String WEI_XIN_KEY = "YOUR_WEIXIN_APP_ID";
	/** 官方网站地址 */
	public static final String WEB_SITE_URL = "http://www.nightstay.example/";
	/** FAQ地址 */
	public static final String QA_URL = "http://www.nightstay.example/help/FAQ_ANDROIDV30.html";
	/** 推荐应用地址 */
	public static final String REC_APP_URL = "http://www.nightstay.example/appcopromo/android/REC_ANDROIDV30.html";
	/** 豌豆荚使用的推荐应用地址 */
	public static final String REC_APP_FOR_WANDOUJIA_URL = "http://www.nightstay.example/appcopromo/android/REC_ANDROIDV30WDJ.html";
	
	public static final String REFRESH_STATUS = "refresh_status";
	public static final String REFRESH_NOTIFICATION_LIST_STATUS = "refresh_notification_list_status";
	/**
	 * 是否是弹出的推送信息
	 */
	public static final String IS_PUSH_NOTITY = "isPushNotity";
	
	/**
	 * 取现最小金额数
	 */
	public static final String CASH_MIN_AMOUNT = "cash_min_amount";
	
	public static final String HOTEL_LIST_TYPE = "hotel_list_type";
	
}
