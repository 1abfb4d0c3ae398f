/*
 * Shows short, centered toasts built from a custom layout, with given text, a string resource, or
 * a fixed network-error message. Each call inflates a fresh view and creates a new Toast, so only
 * the context and inflater are kept between calls.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevex.tonight.R;

public class GarmeVexToast {
	private Context mContext;
	private LayoutInflater inflater;

	public GarmeVexToast(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	public void showToast(String text) {
		View layout = inflater.inflate(R.layout.garmevex_toast, null);
		TextView title = (TextView) layout.findViewById(R.id.toast_message);
		title.setText(text);
		title.setCompoundDrawables(null, null, null, null);
		Toast toast = new Toast(mContext);
		// Centers the toast on screen, keeping the default x offset and half the default y offset.
		toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() / 2);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void showToast(int resid) {
		View layout = inflater.inflate(R.layout.garmevex_toast, null);
		TextView title = (TextView) layout.findViewById(R.id.toast_message);
		title.setText(resid);
		title.setCompoundDrawables(null, null, null, null);
		Toast toast = new Toast(mContext);
		toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() / 2);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Unlike the other two methods, this one leaves the message view's compound drawables as the
	 * layout defines them.
	 */
	public void showNetErrorToast() {
		View layout = inflater.inflate(R.layout.garmevex_toast, null);
		TextView title = (TextView) layout.findViewById(R.id.toast_message);
		title.setText(R.string.network_error);
		Toast toast = new Toast(mContext);
		toast.setGravity(Gravity.CENTER, toast.getXOffset(), toast.getYOffset() / 2);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
