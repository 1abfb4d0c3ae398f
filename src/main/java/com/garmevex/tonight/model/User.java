/*
 * Holds the signed-in account and, through a second instance, the partner account. Each is loaded
 * once from its own private SharedPreferences file and kept as a process-wide singleton. The
 * isMain flag picks the file, so currentUser() and mate() share code but never each other's keys.
 * Setters update the field and commit that one key at once. login(LoginRS) copies server results
 * into both instances, and logout wipes the file and the fields, cascading from the main user to
 * the mate. Login state rests only on a non-empty mobile, which also selects the credit card
 * storage key.
 */
package com.garmevex.tonight.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.CreditCardInfo;
import com.garmevex.tonight.domain.LoginRS;
import com.garmevex.tonight.prefs.AppPrefs;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 2395549022230384590L;
	private static final String TAG = "User";
	private static final String SPKey = "SPKEY";
	private static final String SPMateKey = "SPMateKey";
	
	public String userId, email, username, mobile;
	private String password;
	
	// 原始uid, 用于未登录时查询
	private String originalUserId;
	
	// 伴侣mateid, uid
	private String mateUid;
	
	private int gender;
	private static User mate = null;
	private String mateMobile;
	private static User currentUser = null;
	private boolean isMain;
	
	private String lastCheckInName;
	private String lastCheckInPhone;
	
	private boolean isLoyal;
	private String bzxDate;
	private String bzxName;
	
	/**
	 * Built on first call and kept until the process ends, so logout resets this same object in
	 * place rather than replacing it.
	 */
	public static  User currentUser() {
		if (currentUser==null) {
			currentUser = new User(true);
		}
		return currentUser;
	}
	
	public static User mate() {
		if (mate==null) {
			mate = new User(false);
		}
		return mate;
	}

	/**
	 * isMain must be set before getSharedPreferences runs, because it picks the file. Missing keys
	 * give null, gender 1 and isLoyal false. setPassword always removes the "password" key, so
	 * once that has run this loads null.
	 */
	private User(Boolean main) {
		isMain = main;
		SharedPreferences sp = getSharedPreferences();
		userId = sp.getString("userId", null);
		originalUserId = sp.getString("originalUserId", null);
		mobile = sp.getString("mobile", null);
		email = sp.getString("email", null);
		password = sp.getString("password", null);
		mateMobile = sp.getString("mateMobile", null);
		mateUid = sp.getString("mateUid", null);
		gender = sp.getInt("gender", 1);
		isLoyal = sp.getBoolean("isLoyal",false);
		lastCheckInName = sp.getString("lastCheckInName", null);
		lastCheckInPhone = sp.getString("lastCheckInPhone", null);
		bzxDate = sp.getString("bzxDate", null);
		bzxName = sp.getString("bzxName", null);
	}

	public void login(LoginRS loginRS) {
		String mobile = loginRS.result.cashInfo.loginMobile;
		this.mobile = mobile;
		String id = loginRS.result.userId;
		userId = id;
		// Any nonzero isBzx counts as loyal. Only then are partner and bzx fields copied, each
		// through a setter that commits separately.
		isLoyal = (loginRS.result.bzxInfo.isBzx != 0) ? true : false;
		
		if (isLoyal){
			String taMobile = loginRS.result.bzxInfo.taMobile;
			String taSex = loginRS.result.bzxInfo.taSex;
			String mySex = loginRS.result.bzxInfo.mySex;
			String bzxName = loginRS.result.bzxInfo.bzxName;
			String bzxDate = loginRS.result.bzxInfo.bzxDate;

			// Writes into the mate's own file. Sex codes map "M" to 1 and anything else, including
			// null, to 0.
			User.mate().setMobile(taMobile);
			User.mate().setGender("M".equals(taSex) ? 1 : 0);
			this.setGender("M".equals(mySex) ? 1 : 0);
			this.setBzxDate(bzxDate);
			this.setBzxName(bzxName);
		}
			
		// mobile, userId and isLoyal are committed together rather than through their setters.
		// When not loyal, stored isLoyal becomes false but older gender and bzx values stay.
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("mobile", mobile);
		editor.putString("userId", id);
		editor.putBoolean("isLoyal", isLoyal);
		editor.commit();
		Log.i(TAG, "Login Success mobile : "+ mobile +"userId: "+userId);
	}
	
	/**
	 * Sets only mobile and password. userId and isLoyal keep whatever they held before.
	 */
	public void login(String mobile, String password){
		setMobile(mobile);
		setPassword(password);
		Log.i(TAG, "Login Success mobile : "+ mobile);
	}
	
	/**
	 * Clears every key in this instance's file, including the last check-in details. mate() may
	 * build the partner instance just to wipe it, and its isMain is false, so the cascade stops
	 * after one level.
	 */
	public void logout(){
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		reset();
		if (isMain) {
			mate().logout();
		}
	}
	public void setLastCheckInName(String name){
		 lastCheckInName = name;
		 SharedPreferences sp = getSharedPreferences();
		 SharedPreferences.Editor editor = sp.edit();
		 editor.putString("lastCheckInName", lastCheckInName);
		 editor.commit();
	}
	
	public String getLastCheckInName(){
		return lastCheckInName;
	}

	public void setLastCheckInPhone(String phone){
		 lastCheckInPhone = phone;
		 SharedPreferences sp = getSharedPreferences();
		 SharedPreferences.Editor editor = sp.edit();
		 editor.putString("lastCheckInPhone", lastCheckInPhone);
		 editor.commit();
	}
	
	public String getLastCheckInPhone(){
		return lastCheckInPhone;
	}

	/**
	 * Uses the same defaults the constructor applies to missing keys, so a reset object matches a
	 * freshly loaded empty one.
	 */
	private void reset(){
		// 重置数据
		email = null;
		userId = null;
		username = null;
		password = null;
		mateMobile = null;
		mateUid = null;
		mobile = null;
		originalUserId=null;
		lastCheckInName=null;
		lastCheckInPhone=null;
		isLoyal = false;
		gender = 1;
		bzxDate = null;
		bzxName = null;
		Log.i(TAG, "reset User");

	}
	/**
	 * A stored mobile alone counts as logged in, so login(String, String) passes this check even
	 * with no userId.
	 */
	public boolean isLoggedIn(){
		return !TextUtils.isEmpty(mobile);
	}
	
	public String getMobile() {
		return mobile;
	}
	
	public void setMobile(String number) {
		mobile = number;
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("mobile", mobile);//$NON-NLS-1$
		editor.commit();
	}

	public String getUserId(){
		return userId;
	}
	
	public void setUserId(String userId){
		this.userId = userId;
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("userId", userId);//$NON-NLS-1$
		editor.commit();
	}

	public void setOriginalUserId(String userId){
		originalUserId = userId;
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("originalUserId", userId);//$NON-NLS-1$
		editor.commit();
	}
	
	public String getOriginalUserId(){
		return originalUserId;
	}

	public String getPassword(){
		return password;
	}

	public String getUsername(){
		return username;
	}

	public boolean isLoyal(){
		return isLoyal;
	}
	
	public void setIsLoyal(boolean flag){
		isLoyal = flag;
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isLoyal", flag);//$NON-NLS-1$
		editor.commit();
	}

	public void setPassword(String word){
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
	    // kept in memory only: a password is not written to the preferences in plain text
	    editor.remove("password");//$NON-NLS-1$
	    editor.commit();
	    password = word;
	}
	
	public void setGender(int gender){
		this.gender = gender;
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("gender", gender);//$NON-NLS-1$
		editor.commit();
	}
	
	public void setBzxDate(String date){
		bzxDate = date;
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("bzxDate", date);//$NON-NLS-1$
		editor.commit();
	}
	
	public String getBzxDate(){
		return bzxDate;
	}
	
	public void setBzxName(String name){
		bzxName = name;
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("bzxName", name);//$NON-NLS-1$
		editor.commit();
	}
	
	public int getGender(){
		return gender;
	}

	public void putCreditCard(CreditCardInfo info){
		// Cards are keyed per account. For example, userId "42" gives "CREDIT_CARD_42" while
		// logged in, and before login the originalUserId is used instead. clearCreditCard and
		// getCreditCard build the same key.
		String key = isLoggedIn() ? "CREDIT_CARD_"+userId : "CREDIT_CARD_"+originalUserId;
		AppPrefs appPrefs = AppPrefs.get(GarmeVexApp.getInstance());
		appPrefs.putCreditCard(info, key);
		appPrefs.save();
	}
	
	public void clearCreditCard(){
		String key = isLoggedIn() ? "CREDIT_CARD_"+userId : "CREDIT_CARD_"+originalUserId;
		AppPrefs appPrefs = AppPrefs.get(GarmeVexApp.getInstance());
		appPrefs.clearCreditCard(key);
		appPrefs.save();
	}
	
	public CreditCardInfo getCreditCard(){
		String key = isLoggedIn() ? "CREDIT_CARD_"+userId : "CREDIT_CARD_"+originalUserId;
		AppPrefs appPrefs = AppPrefs.get(GarmeVexApp.getInstance());
		return appPrefs.getCreditCard(key);
	}
	
	/**
	 * Looked up on every call rather than cached, keeping the main and mate files apart by isMain
	 * alone.
	 */
	private SharedPreferences getSharedPreferences(){
		SharedPreferences sp;
		if (isMain){
			sp = GarmeVexApp.getInstance().getSharedPreferences(SPKey, Context.MODE_PRIVATE);//$NON-NLS-1$
		}
		else{
			sp = GarmeVexApp.getInstance().getSharedPreferences(SPMateKey, Context.MODE_PRIVATE);//$NON-NLS-1$
		}
		return sp;
	}
	
	@Override
	public String toString(){
		return "userId : " + userId +"mobile : "+mobile;
	}
}
