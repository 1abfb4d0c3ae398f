package com.garmevex.tonight;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.location.LocationManager;
import com.garmevex.tonight.log.LogWrapper;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.UpdateAPK;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** Shared steps of the start-up, identity, menu and location tests (issue 10). */
final class StartUpSteps {

	private StartUpSteps() {
	}

	/**
	 * Clears the app's process-wide singletons, as a new process starts without them: the tests
	 * share one JVM, but each launch stands for a fresh start of the app.
	 */
	static void freshProcess() {
		setStatic(User.class, "currentUser");
		setStatic(User.class, "mate");
		setStatic(LocationManager.class, "lmInstance");
		setStatic(EventBusManager.class, "instance");
		setStatic(LogWrapper.class, "instance");
		UpdateAPK.isUpdate = false;
		UpdateAPK.isClose = false;
	}

	private static void setStatic(Class<?> c, String field) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The dialog on screen, or null. */
	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String message(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d).getMessage().toString();
	}

	/** Taps a button of the dialog on screen (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	static void tap(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppDriver.idle(200);
	}

	/** Presses a hardware key on the activity. */
	static void key(Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		AppDriver.idle(200);
	}

	/** A sliding-menu row as the adapter draws it now. */
	static View menuRow(MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.menuList);
		return list.getAdapter().getView(row, null, list);
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.menuText)).getText().toString();
	}

	/** The row's badge text, or null when no badge shows. */
	static String badge(View row) {
		TextView t = (TextView) row.findViewById(R.id.notify_text);
		return row.findViewById(R.id.textLayout).getVisibility() == View.VISIBLE && t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	/** Whether the row is drawn as the current one (white title). */
	static boolean highlighted(MainActivity main, View row) {
		return ((TextView) row.findViewById(R.id.menuText)).getCurrentTextColor() == main.getResources().getColor(R.color.white);
	}
}
