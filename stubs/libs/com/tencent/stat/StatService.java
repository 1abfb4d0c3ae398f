// Stand-in for Tencent MTA statistics (com.tencent.stat): nothing is reported anywhere.
package com.tencent.stat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void trackCustomEvent(Context context, String eventId, String... args) {
	}
}
