package com.garmevex.tonight;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.LoginActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.model.User;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import server.BackendServer;

/** Shared steps of the cash-back tests: records in the backend's state, the cash-back screen. */
final class CashBackSteps {
	private CashBackSteps() {
	}

	/**
	 * A new app process for each test, as Robolectric gives a new Application and clears the
	 * preferences: the app's static singletons (user, event bus with the last test's screens on it,
	 * hotel filter) and the login flag start over too.
	 */
	static void freshProcess() {
		setStatic(com.garmevex.tonight.model.User.class, "currentUser", null);
		setStatic(com.garmevex.tonight.model.User.class, "mate", null);
		setStatic(com.garmevex.tonight.utils.EventBusManager.class, "instance", null);
		setStatic(com.garmevex.tonight.domain.HotelFilter.class, "instance", null);
		MainActivity.changeUserFlag = false;
	}

	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A cash-back as OrderApi.settle creates it for a stayed pay-at-hotel order with a coupon
	 * (status 0); the backend pays it out (status 3) once the day after outDate has come.
	 */
	static JSONObject cashBack(String mobile, String sn, double amount, String hotel, String outDate) {
		JSONObject c = new JSONObject();
		c.put("sn", sn);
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
		return null;
	}

	/**
	 * AppDriver.logIn, with the login screen closed right after a tick of its code countdown:
	 * LoginFragment's timer queues each tick for the main thread, and a tick still queued when the
	 * screen is destroyed crashes on the detached fragment (login area, not cash-back).
	 */
	static void logIn(MainActivity main, String mobile) {
		AppDriver.tapMenuRow(main, 4);
		AppDriver.tapRow((ListView) main.findViewById(R.id.more_list), 0);
		LoginActivity login = AppDriver.reach(LoginActivity.class, 10000);
		((EditText) login.findViewById(R.id.mobile)).setText(mobile);
		final TextView countdown = (TextView) login.findViewById(R.id.btn_reset_passwd);
		countdown.performClick();
		AppDriver.until(() -> AppDriver.backend().lastVerifyCode(mobile) != null, 20000, "the SMS code");
		AppDriver.dismissDialogs();
		((EditText) login.findViewById(R.id.password)).setText(AppDriver.backend().lastVerifyCode(mobile));
		login.findViewById(R.id.loginBtn).performClick();
		AppDriver.until(() -> User.currentUser().isLoggedIn(), 20000, "log-in");
		final String shown = countdown.getText().toString();
		AppDriver.until(() -> !shown.equals(countdown.getText().toString()), 5000, "a countdown tick");
		if (AppDriver.next() == null) {
			AppDriver.settle();
		}
		AppDriver.idle(300);
	}

	/** Menu row 我的现金余额 (logged in); returns the screen once the balance has loaded. */
	static View openCashBack(MainActivity main) {
		AppDriver.tapMenuRow(main, 3);
		final View v = main.getSupportFragmentManager().findFragmentByTag("我的现金余额").getView();
		AppDriver.until(() -> ((TextView) v.findViewById(R.id.text_view_amount)).length() > 0, 20000, "the balance");
		AppDriver.idle(500);
		return v;
	}

	static String amount(View cashBack) {
		return ((TextView) cashBack.findViewById(R.id.text_view_amount)).getText().toString();
	}

	/** The activity comes to the front again, as after the screens above it have closed. */
	static void resume(Activity a) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		AppDriver.idle(1500);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : String.join("|", AppDriver.texts(d.getWindow().getDecorView()));
	}

	static String texts(Activity a) {
		return String.join("|", AppDriver.texts(a.getWindow().getDecorView()));
	}
}
