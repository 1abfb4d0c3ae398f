/*
 * Builds cash-back records, adds and finds them in the backend's State under its lock, and opens
 * and reads the cash-back screen from the main menu. The text helpers flatten a screen or dialog
 * into its texts joined with "|", so tests compare whole screens as one string.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.MainActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import server.BackendServer;

/** Shared steps of the cash-back tests: records in the backend's state, the cash-back screen. */
final class CashBackSteps {
	private CashBackSteps() {
	}

	/**
	 * A cash-back as OrderApi.settle creates it for a stayed pay-at-hotel order with a coupon
	 * (status 0); the backend pays it out (status 3) once the day after outDate has come.
	 */
	static JSONObject cashBack(String mobile, String sn, double amount, String hotel, String outDate) {
		JSONObject c = new JSONObject();
		c.put("sn", sn);
		// The order number is the sn with a "C" in front, so sn T21 shows as CT21.
		c.put("orderNum", "C" + sn);
		c.put("loginMobile", mobile);
		c.put("type", 0);
		c.put("typeDesc", "返现");
		c.put("status", 0);
		c.put("statusDesc", "返现审核中");
		c.put("amount", amount);
		c.put("hotelName", hotel);
		c.put("applyType", 0);
		c.put("orderFeedbackType", 0);
		c.put("updateTime", BackendServer.now());
		c.put("outDate", outDate);
		return c;
	}

	static void seed(JSONObject... records) {
		BackendServer b = AppDriver.backend();
		// Every change to state.cash here holds the State's lock.
		synchronized (b.state) {
			for (JSONObject r : records) {
				b.state.cash.add(r);
			}
		}
	}

	static JSONObject record(String sn) {
		BackendServer b = AppDriver.backend();
		synchronized (b.state) {
			for (JSONObject c : b.state.cash) {
				if (sn.equals(c.getString("sn"))) {
					return c;
				}
			}
		}
		// Null when no record has that sn, so a chained getIntValue would throw
		// NullPointerException.
		return null;
	}

	/** Menu row 我的现金余额 (logged in); returns the screen once the balance has loaded. */
	static View openCashBack(MainActivity main) {
		AppDriver.tapMenuRow(main, 3);
		// The fragment is looked up by the menu title as its tag; if it is absent, this throws
		// NullPointerException.
		final View v = main.getSupportFragmentManager().findFragmentByTag("我的现金余额").getView();
		// An empty amount text means the balance has not loaded yet.
		AppDriver.until(() -> ((TextView) v.findViewById(R.id.text_view_amount)).length() > 0, 20000, "the balance");
		AppDriver.idle(500);
		return v;
	}

	static String amount(View cashBack) {
		return ((TextView) cashBack.findViewById(R.id.text_view_amount)).getText().toString();
	}

	/** The activity comes to the front again, as after the screens above it have closed. */
	static void resume(Activity a) {
		// Pausing and then resuming through Robolectric's instrumentation runs the activity's
		// resume path again, and the 1500 ms idle lets its work finish.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		AppDriver.idle(1500);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Empty when there is no dialog or the newest one is not showing.
		return d == null || !d.isShowing() ? "" : String.join("|", AppDriver.texts(d.getWindow().getDecorView()));
	}

	static String texts(Activity a) {
		return String.join("|", AppDriver.texts(a.getWindow().getDecorView()));
	}
}
