/*
 * Toast subclass that shows its text in the app's garmevex_toast layout, centred on screen.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevex.tonight.R;

/**
 * A toast in the app's own toast layout, centred like GarmeVexToast.
 */
public class ClearHistoryToast extends Toast {
	private Context mContext;

	public ClearHistoryToast(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * An instance method, not a static factory. It returns this so show() can follow, and each
	 * call inflates a fresh layout.
	 */
	public Toast makeText(CharSequence text, int duration) {
		View layout = LayoutInflater.from(mContext).inflate(R.layout.garmevex_toast, null);
		((TextView) layout.findViewById(R.id.toast_message)).setText(text);
		setView(layout);
		setDuration(duration);
		// Centres the toast and halves the default vertical offset, so an offset of 100 becomes
		// 50.
		setGravity(Gravity.CENTER, getXOffset(), getYOffset() / 2);
		return this;
	}
}
