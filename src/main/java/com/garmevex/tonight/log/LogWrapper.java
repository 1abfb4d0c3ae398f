/*
 * A singleton logger that writes every message to Logcat. Depending on LOG_LEVEL, it also keeps
 * the message in a newest-first list of at most 200 LogBodyItem entries, the list type that
 * FileService.persistLogs stores.
 */
package com.garmevex.tonight.log;

import android.util.Log;

import cn.salesuite.saf.utils.DateHelper;

import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.log.ClientLog.LogBodyItem;

import java.util.LinkedList;

public class LogWrapper {

	public static final int NO_LOG_LEVEL = 0;
	public static final int ERROR_LEVEL = 1;
	public static final int INFO_LEVEL = 2;
	public static final int DEBUG_LEVEL = 3;

	private static LogWrapper instance = null;
	private LinkedList<LogBodyItem> content = new LinkedList<LogBodyItem>();
	/**
	 * The default of 4 records all four kinds. The minimum level each method needs is e 1, w 2, i
	 * 3 and d 4. For example, a level of 2 keeps errors and warnings, and 0 keeps nothing.
	 */
	public int LOG_LEVEL = DEBUG_LEVEL + 1;

	private LogWrapper() {
	}

	public static LogWrapper getInstance() {
		if (instance == null) {
			instance = new LogWrapper();
		}
		return instance;
	}

	public LinkedList<LogBodyItem> getContent() {
		return content;
	}

	public void e(String tag, String msg) {
		Log.e(tag, msg);
		if (LOG_LEVEL >= ERROR_LEVEL) {
			addToList(msg, tag, "error");
		}
	}

	public void w(String tag, String msg) {
		Log.w(tag, msg);
		if (LOG_LEVEL >= INFO_LEVEL) {
			addToList(msg, tag, "warn");
		}
	}

	public void i(String tag, String msg) {
		Log.i(tag, msg);
		if (LOG_LEVEL >= DEBUG_LEVEL) {
			addToList(msg, tag, "info");
		}
	}

	public void d(String tag, String msg) {
		Log.d(tag, msg);
		if (LOG_LEVEL >= DEBUG_LEVEL + 1) {
			addToList(msg, tag, "debug");
		}
	}

	/**
	 * The tag arrives as logType. User id and mobile are read from the app session at the moment
	 * of logging and may be null.
	 */
	private void addToList(String logContent, String logType, String logLevel) {
		LogBodyItem item = new LogBodyItem();
		item.userId = (String) GarmeVexApp.getInstance().session.get("user_id");
		item.loginMobile = (String) GarmeVexApp.getInstance().session.get("login_mobile");
		item.logContent = logContent;
		item.logType = logType;
		item.logLevel = logLevel;
		item.logTime = DateHelper.getCurrentTime();
		// The newest entry goes first. Once the list passes 200 entries, the oldest entry at the
		// tail is dropped, so the 201st insert removes one item.
		content.addFirst(item);
		// 最多保留200条日志
		if (content.size() > 200) {
			content.removeLast();
		}
	}
}
