/*
 * Configuration response: code, message, header, page and Foot alongside a result that holds a
 * today flag, a city list version, a title, a Sysinfo block of service settings and a Version
 * block describing the client release.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 配置业务返回结果
 * 
 * 
 */
public class ConfigureData implements Serializable {
	private static final long serialVersionUID = -5402193482764616002L;

	public int code;
	public String message;
	public ConfigureResult result;
	public Foot foot;
	public String header;
	public Page page;

	public static class ConfigureResult implements Serializable {
		private static final long serialVersionUID = -7373831762914097200L;
		public boolean isToday;
		public String cityListVersion;
		public Sysinfo sysinfo;
		public Version version;
		public String title;
	}

	/**
	 * Version carries release metadata as strings plus the isUpgrade and isForceUpgrade flags that
	 * go with the upgrade and review URLs.
	 */
	public static class Version implements Serializable {
		private static final long serialVersionUID = -3365967474766756425L;
		public String versionCode;
		public String sysCode;
		public String versionDesc;
		public String upgradeUrl;
		public String appReviewUrl;
		public boolean isUpgrade;
		public boolean isForceUpgrade;
	}

	/**
	 * Sysinfo gathers payment URLs, the service phone, booking start and end strings, the minimum
	 * cash-out amount as a double, a count, and switches such as weiXinIsOpen, isPushNotity and
	 * isForceExit.
	 */
	public static class Sysinfo implements Serializable {
		private static final long serialVersionUID = 6971045457557906493L;
		public String alipayUrl;
		public String unionPayUrl;
		public String serviceTel;
		public String paymentType;
		public boolean weiXinIsOpen;
		public String useCode;
		public String clientCode;
		
		public double cashMinAmount;
		public String bookBegin;
		public String bookEnd;
		
		public int bzxCount;
		public boolean isPushNotity;
		public boolean isForceExit;
		
		public String warnContent;
		public String bookSource;
		public int giveTicketForRegister;
	}
}
