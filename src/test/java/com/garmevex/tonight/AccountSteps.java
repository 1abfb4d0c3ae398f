/*
 * Small helpers that the account tests combine with AppDriver. They read the dialog on screen,
 * type into fields, send the push SDK's broadcast to the app and read the notification it
 * produces, and find menu screens and rows by their text. Each step that touches the app idles
 * AppDriver afterwards, so its effects have run before the test checks them.
 */
package com.garmevex.tonight;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garmevex.tonight.activities.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the log-in, account and coupon tests. */
final class AccountSteps {
	private AccountSteps() {
	}

	/** The message of the alert dialog on screen, or null when none shows. */
	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Types into a field of a screen as a user would. */
	static void type(View screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
		// The short idle lets text watchers, and whatever they post, run before the next step.
		AppDriver.idle(50);
	}

	/** The Getui SDK's broadcast to the app's receiver: 10001 payload or 10002 client id. */
	static void getuiBroadcast(int action, String key, Object value) {
		Context app = RuntimeEnvironment.getApplication();
		// Setting the package delivers the broadcast only to this app's receivers.
		Intent b = new Intent("com.igexin.sdk.action.tonight").setPackage(app.getPackageName());
		b.putExtra("action", action);
		if (value instanceof String) {
			b.putExtra(key, (String) value);
		} else {
			// Any value that is not a String must be a byte array, or the cast fails.
			b.putExtra(key, (byte[]) value);
		}
		app.sendBroadcast(b);
		AppDriver.idle(500);
	}

	/** Delivers a Getui push payload and returns the intent its notification opens. */
	static Intent pushNotification(String json) {
		getuiBroadcast(10001, "payload", json.getBytes(StandardCharsets.UTF_8));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Takes the most recent notification, so it assumes the payload posted one; the saved
		// intent of its content intent is what a tap would start.
		return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
	}

	/** The view of the menu fragment that MenuManager added under its title. */
	static View menuScreen(MainActivity main, String title) {
		return main.getSupportFragmentManager().findFragmentByTag(title).getView();
	}

	/** The texts of the sliding menu's rows. */
	static List<String> menuTexts(MainActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.menuList);
		return AppDriver.texts(menu);
	}

	/** Taps the row of a list that shows the given text. */
	static void tapRowShowing(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so rows scrolled out of view are found
			// too; the first row whose texts contain the given text wins.
			View row = list.getAdapter().getView(i, null, list);
			if (AppDriver.texts(row).toString().contains(text)) {
				AppDriver.tapRow(list, i);
				return;
			}
		}
		throw new AssertionError("no row showing " + text + " in " + AppDriver.texts(list));
	}
}
