/*
 * Typed accessors over a BasePrefs store named AppPrefs. It holds the city list version, last
 * city, hotel list refresh time, last logout time, client id, chosen check-in and check-out dates,
 * two boolean flags and saved card details. Each getter reads one key and each setter writes that
 * same key. String getters return null and boolean getters return false when a key is absent.
 * Dates and card details go through putObject and getObject and are cast back on the way out.
 */
package com.garmevex.tonight.prefs;

import android.content.Context;

import cn.salesuite.saf.prefs.BasePrefs;

import com.garmevex.tonight.domain.CreditCardInfo;

import java.util.Date;

public class AppPrefs extends BasePrefs {
	private static final String PREFS_NAME = "AppPrefs";
	public static final String CLEAN_LEGACY_DATA = "CLEAN_LEGACY_DATA";
	public static final String LAST_CHECK_IN_DATE = "LAST_CHECK_IN_DATE";
	public static final String LAST_CHECK_OUT_DATE = "LAST_CHECK_OUT_DATE";
	public static final String LAST_CITY_ID = "last_city_id";
	public static final String REFRESH_HOTEL_LIST_TIME = "refresh_hotel_list_time";
	public static final String CREDIT_CARD_INFO = "CREDIT_CARD_INFO";
	public static final String LAST_LOGOUT_TIME = "last_logout_time";
	public static final String CLIENT_ID = "CLIENT_ID";
	public static final String CITY_LIST_VERSION = "city_list_version";
	public static final String HAS_LEARNT = "HAS_LEARNT";
	/**
	 * Private so callers go through get(), which builds a new wrapper on every call instead of
	 * caching one.
	 */
	private AppPrefs(Context context) {
		super(context, PREFS_NAME);
	}

	public static AppPrefs get(Context context) {
		return new AppPrefs(context);
	}

	public String getCityListVersion() {
		return getString(CITY_LIST_VERSION, null);
	}

	public void setCityListVersion(String version) {
		putString(CITY_LIST_VERSION, version);
	}
	
	public String getLastCityId() {
		return getString(LAST_CITY_ID, null);
	}

	public void setLastCityId(String id) {
		putString(LAST_CITY_ID, id);
	}
	
	public String getFreshHotelListTime() {
		return getString(REFRESH_HOTEL_LIST_TIME, null);
	}

	public void setFreshHotelListTime(String time) {
		putString(REFRESH_HOTEL_LIST_TIME, time);
	}
	
	/**
	 * The card number itself is the key, so each card gets its own entry, and saving the same
	 * number again overwrites the earlier entry.
	 */
	public void putCreditCard(CreditCardInfo cardInfo,String cardNo){
		putObject(cardNo,cardInfo);
	}
	
	public void clearCreditCard(String cardNo){
		remove(cardNo);
	}
	
	public CreditCardInfo getCreditCard(String cardNo){
		return (CreditCardInfo) getObject(cardNo);
	}

	
	public String getLastLogoutTime() {
		return getString(LAST_LOGOUT_TIME, null);
	}

	public void setLastLogoutTime(String time) {
		putString(LAST_LOGOUT_TIME, time);
	}
	public  void setSelectedCheckInDate(Date checkInDate) {
		 putObject(LAST_CHECK_IN_DATE,checkInDate);
	}

	/**
	 * getObject returns an untyped value, so this cast relies on setSelectedCheckInDate being the
	 * only writer of this key.
	 */
	public Date getSelectedCheckInDate() {
		return (Date) getObject(LAST_CHECK_IN_DATE);
	}
	public  void setSelectedCheckOutDate(Date checkOutDate) {
		 putObject(LAST_CHECK_OUT_DATE,checkOutDate);
	}
	public Date getSelectedCheckOutDate() {
		return (Date) getObject(LAST_CHECK_OUT_DATE);
	}
	
	public String getClientId() {
		return getString(CLIENT_ID, null);
	}

	public void setClientId(String id) {
		putString(CLIENT_ID, id);
	}
	
	public boolean getCleanLegacyData(){
		return getBoolean(CLEAN_LEGACY_DATA,false);
	}
	
	public void setCleanLegacyData(boolean flag){
		putBoolean(CLEAN_LEGACY_DATA,flag);
	}
	
	public boolean getHasLearnt(){
		return getBoolean(HAS_LEARNT,false);
	}
	
	public void setHasLearnt(boolean flag){
		putBoolean(HAS_LEARNT,flag);
	}
}
