// Stand-in for the SAF framework (cn.salesuite.saf): network check, keyboard, log tags and JSON dumps.
package cn.salesuite.saf.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

public class SAFUtil {

	/** Serialises instance fields (not getters); static fields are skipped. */
	private static final SerializeConfig FIELDS = new SerializeConfig(true);

	/** The JSON used for request bodies (HttpJsonPost.objToEntity) and their signKey. */
	public static String toJson(Object o) {
		return JSON.toJSONString(o, FIELDS);
	}

	public static boolean checkNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void hideSoftInputFromWindow(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** The class's simple name, cut to the 23 characters a log tag may have. */
	public static String makeLogTag(Class<?> cls) {
		String name = cls.getSimpleName();
		return name.length() > 23 ? name.substring(0, 23) : name;
	}

	public static String printObject(Object o) {
		return toJson(o);
	}
}
