/*
 * Wraps a BasePrefs store named LogPrefs that holds one boolean build flag, which reads false when
 * unset; removeAll wipes every key and then calls save().
 */
package com.garmevex.tonight.prefs;

import android.content.Context;

import cn.salesuite.saf.prefs.BasePrefs;

public class LogPrefs extends BasePrefs {
	public static final String BUILD_FLAG = "build_flag";
	private static final String PREFS_NAME = "LogPrefs";

	private LogPrefs(Context context) {
		super(context, PREFS_NAME);
	}

	public static LogPrefs get(Context context) {
		return new LogPrefs(context);
	}
	
	public boolean getBuildFlag() {
		return getBoolean(BUILD_FLAG, false);
	}

	public void setBuildFlag(boolean flag) {
		putBoolean(BUILD_FLAG, flag);
	}
	
	
	public void removeAll() {
		clear();
		save();
	}
}
