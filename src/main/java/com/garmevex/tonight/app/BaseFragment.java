/*
 * Fragment counterpart of BaseActivity's analytics and progress helpers. onCreate starts a tracker
 * session with the host activity, gets the application instance and preferences, and registers the
 * fragment on the shared event bus, which onDestroy unregisters. Tracking calls are sent only when
 * R.bool.logging is false, with the same "Android_" prefix and custom-variable slots 1 to 5.
 * showProgress builds the same rotating loading dialog. closeProgressDialog dismisses whatever the
 * subclass stored in progressDialog.
 */
package com.garmevex.tonight.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import cn.salesuite.saf.app.SAFFragment;
import cn.salesuite.saf.eventbus.EventBus;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.garmevex.tonight.R;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.utils.EventBusManager;

public class BaseFragment extends SAFFragment {
	
	protected Dialog progressDialog;
	public GarmeVexApp app;
	public AppPrefs appPrefs;
	/**
     * google analysis
     */
	private GoogleAnalyticsTracker tracker;
	/**
     * 事件bus
     */
    public EventBus eventBus;
    ///////////自定义埋点///////////
    protected static final String VAR_PHONE_NUMBER = "PhoneNumber";
    protected static final int VAR_PHONE_NUMBER_INDEX = 2;
    
    protected static final String VAR_CUSTOMER_DISTANCE = "customerdistance";
    protected static final int VAR_CUSTOMER_DISTANCE_INDEX = 3;
    
    protected static final String VAR_CHANNEL_ID = "ChannelID";
    protected static final int VAR_CHANNEL_ID_INDEX = 1;
    
    protected static final String VAR_APP_VERSION = "AppVersion";
    protected static final int VAR_APP_VERSION_INDEX = 4;
    
    protected static final String VAR_USER_LATITUDE_LONGITUDE = "userLatitudeLongitude";
    protected static final int VAR_USER_LATITUDE_LONGITUDE_INDEX = 5;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// getActivity() returns the host here because onCreate runs while the fragment is
		// attached.
		tracker.startNewSession("UA-00000000-0", 10, getActivity());
		// Taken from GarmeVexApp.getInstance(), not from BaseActivity's static field.
		app = GarmeVexApp.getInstance();
		// mContext is inherited from SAFFragment rather than set in this class.
		appPrefs = AppPrefs.get(mContext); 
		eventBus = EventBusManager.getInstance();
		// The registration lasts from onCreate to onDestroy. Moving either call breaks that
		// pairing and can leave a destroyed fragment registered on the shared bus.
		eventBus.register(this);
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Each fragment instance registers once in onCreate, so one unregister here removes it.
		eventBus.unregister(this);
	}

	/**
     * 普通页面统计
     */
    public void trackPageView(String pageName) {
    	// getResources() requires an attached fragment, so these helpers must not be called after
    	// the fragment is detached.
    	if (!getResources().getBoolean(R.bool.logging)) {
    		tracker.trackPageView("Android_" + pageName);
    	}
    }
    /**
     * 事件统计
     */
    public void trackEvent(String eventName, int value) {
    	if (!getResources().getBoolean(R.bool.logging)) {
    		// The event is sent as category "Android" and action "click", with the label prefixed
    		// the same way as in BaseActivity.
    		tracker.trackEvent("Android", "click", "Android_" + eventName, value);
    	}
    }
    /**
     * 自定义分类
     * 1：ChannelID
     * 2：PhoneNumber
     * 3：customerdistance
     * 4：AppVersion
     * 5：userLatitudeLongitude
     */
    public void trackCustomVariable(int index, String value) {
    	if (!getResources().getBoolean(R.bool.logging)) {
	    	// Indices other than 1 to 5 are ignored, just as in BaseActivity.
	    	switch (index) {
			case VAR_CHANNEL_ID_INDEX:
				tracker.setCustomVar(index, VAR_CHANNEL_ID, value, 1);
				break;
				
			case VAR_PHONE_NUMBER_INDEX:
				tracker.setCustomVar(index, VAR_PHONE_NUMBER, value, 1);
				break;
				
			case VAR_CUSTOMER_DISTANCE_INDEX:
				tracker.setCustomVar(index, VAR_CUSTOMER_DISTANCE, value, 1);
				break;
				
			case VAR_APP_VERSION_INDEX:
				tracker.setCustomVar(index, VAR_APP_VERSION, value, 1);
				break;
				
			case VAR_USER_LATITUDE_LONGITUDE_INDEX:
				tracker.setCustomVar(index, VAR_USER_LATITUDE_LONGITUDE, value, 1);
				break;
				
			default:
				break;
			}
    	}
    }
    
    /**
     * show the progress
     * @param context
     * @param title
     * @param message
     * @param indeterminate
     * @param cancelable
     * @return
     */
    public static Dialog showProgress(final Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		// Static and identical to BaseActivity.showProgress: the caller stores the result in
		// progressDialog, and the context must be an Activity for the cancel listener's cast.
		final Dialog dialog = new Dialog(context, R.style.GoodDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_loading);
		TextView titleView = (TextView) dialog.findViewById(R.id.title);
		TextView icon = (TextView) dialog.findViewById(R.id.icon);
		titleView.setText(title);
		dialog.setCancelable(cancelable);
		Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_right);

		rotateAnim.setInterpolator(new LinearInterpolator());
		icon.startAnimation(rotateAnim);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				((Activity) context).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});

		dialog.show();
		return dialog;
	}
    
    public void closeProgressDialog() {
    	try {
			// Nulling the field after dismiss makes a second call do nothing; a throwing dismiss
			// is only printed.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
