package com.garmevex.tonight;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevex.tonight.activities.MainActivity;

import org.robolectric.shadows.ShadowAlertDialog;


/** Shared steps of the start-up, identity, menu and location tests (issue 10). */
final class StartUpSteps {

	private StartUpSteps() {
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
