/*
 * Application object that holds the client identity codes, the API hosts and the payment options,
 * and exposes itself through a static instance. onCreate sets the image directory before
 * super.onCreate, then fills the config, publishes the instance and loads descriptions. saveConfig
 * copies server system info into the inherited session map and derives payMethods from the
 * paymentType flag string, and the getters read those session entries back with defaults.
 */
package com.garmevex.tonight.app;

import cn.salesuite.saf.app.SAFApp;

import com.garmevex.tonight.R;
import com.garmevex.tonight.domain.ConfigureData;
import com.garmevex.tonight.domain.DescriptionManager;

import java.util.ArrayList;

public class GarmeVexApp extends SAFApp {
	/**
	 * 5 * 60 * 1000 = 300000 milliseconds.
	 */
	public static final int FIVE_MINUTES = 5 * 60 * 1000;

	public String useCode;// 使用码
	public String useCodeVersion;// 使用码版本

	public String clientCode;
	public String urlhost;
	public String caoliuhost;
	public String searchhost;
	private int defaultImageId;
	private ArrayList<String> payMethods;
	public String lastPaytMethod;

	@Override
	public void onCreate() {
		setFileDir("/garmevex/images");
		super.onCreate();
		// initConfig reads the inherited version field, so it runs after super.onCreate.
		initConfig();
		// getInstance() returns null until this line runs.
		instance = this;
		getDesc();
	}

	private void initConfig() {

		this.useCode = "ANDROID";
		this.useCodeVersion = this.version;
		this.clientCode = "GARMEVEX";

		// test config
		String isCheck = getString(R.bool.isChk);
		// The isChk flag is read as a string and compared with "true" to choose the local hosts
		// instead of the production ones.
		if (isCheck.equals("true")) {
			this.urlhost = this.getString(R.string.local_url_host);
			this.searchhost = getString(R.string.local_search_host);
			caoliuhost = "http://10.10.0.157:90/cl";
		} else {
			this.urlhost = this.getString(R.string.url_host);
			this.searchhost = getString(R.string.search_host);
			caoliuhost = "http://h5.nightstay.example/cl";
		}

		// Created empty here, so getPayMethods returns a non-null list after onCreate, even before
		// saveConfig is called.
		payMethods = new ArrayList<String>();
	}

	private void getDesc() {
		DescriptionManager.defaultManager().loadNewDescription();
	}


	private static GarmeVexApp instance;

	public static GarmeVexApp getInstance() {
		return instance;
	}

	/** The payment methods that the config turns on (Constant.PAYMENT_*). */
	public ArrayList<String> getPayMethods() {
		return payMethods;
	}

	/**
	 * Returns 0 when the key is missing; a value stored under it that is not an Integer throws
	 * ClassCastException.
	 */
	public int getBzxCount() {
		return instance.session.get("bzx_count") != null ? (Integer) instance.session
				.get("bzx_count") : 0;
	}

	public int getRegisterCoupon() {
		return instance.session.get("register_coupon") != null ? (Integer) instance.session
				.get("register_coupon") : 0;
	}

	/**
	 * Returns an empty string until saveConfig has stored the service phone number.
	 */
	public String getServiceCall() {
		return instance.session.get("SERVICE_CALL") != null ? (String) instance.session
				.get("SERVICE_CALL") : "";
	}


	public void saveConfig(ConfigureData configureData) {
		session.put("bzx_count", configureData.result.sysinfo.bzxCount);
		session.put("register_coupon",
				configureData.result.sysinfo.giveTicketForRegister);
		session.put("paymentType", configureData.result.sysinfo.paymentType);
		session.put("SERVICE_CALL", configureData.result.sysinfo.serviceTel);
		session.put("cash_min_amount", configureData.result.sysinfo.cashMinAmount);
		String paymentType = configureData.result.sysinfo.paymentType;
		parsePayMethods(paymentType);
	}

	/**
	 * Reads flags by position: '1' at index 3 adds union, at index 2 adds 99BIL, and at index 1
	 * adds alipay, while index 0 is not read. For example, "0101" gives [union, alipay]. A string
	 * shorter than four characters throws StringIndexOutOfBoundsException, and null throws
	 * NullPointerException.
	 */
	private void parsePayMethods(String paymentType) {
		if (paymentType.charAt(3) == '1') {
			// union pay is open
			payMethods.add("union");
		}
		if (paymentType.charAt(2) == '1') {
			payMethods.add("99BIL");
		}
		if (paymentType.charAt(1) == '1') {
			// 支付宝
			payMethods.add("alipay");
		}
	}

	/**
	 * Returns 0 for the BAR and BARB codes, for any unknown code, and for every code while
	 * lastPaytMethod is null. Otherwise alipay maps to 1, 99BIL to 2 and union to 3.
	 */
	public int paymentCodeFromPriceCode(String priceCode) {
		if (!priceCode.equals("BAR") && !priceCode.equals("BARB")) {
			if(lastPaytMethod != null) {
				if (priceCode.equals("alipay")) {
					return 1;
				} else if (priceCode.equals("union")) {
					return 3;
				} else if (priceCode.equals("99BIL")) {
					return 2;
				}
			}

		}
		return 0;
	}
}
