/*
 * Base activity for fragment screens: onCreate wires up the shared app object, preferences,
 * location and log singletons, registers the activity on the shared event bus and starts an
 * analytics session. onResume and onPause must stay paired, because each resume registers a fresh
 * network receiver that the next pause unregisters. The tracking helpers all do nothing when the
 * logging resource flag is true, so analytics only runs in builds where that flag is false. The
 * static showProgress builds a spinner dialog, and closeProgressDialog dismisses whatever dialog
 * the subclass stored in progressDialog.
 */
package com.garmevex.tonight.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import cn.salesuite.saf.app.SAFFragmentActivity;
import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.utils.SAFUtil;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;
import com.garmevex.tonight.R;
import com.garmevex.tonight.exception.GlobalExceptionHandler;
import com.garmevex.tonight.location.LocationManager;
import com.garmevex.tonight.log.LogWrapper;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.EventBusManager;
import com.tencent.stat.StatService;

public class BaseFragmentActivity extends SAFFragmentActivity {
	
	/**
	 * Static, so every instance of this class and its subclasses shares the application object
	 * that the latest onCreate assigned.
	 */
	public static GarmeVexApp app;
	public AppPrefs appPrefs;
	protected Dialog progressDialog;
	private BroadcastReceiver mNetworkStateReceiver;
	public EventBus eventBus;
	public LocationManager locationManager; 
	public LogWrapper logWrapper;
	/**
	 * Filled in onCreate; the track methods use it without a null check, so they must not be
	 * called before onCreate.
	 */
	private GoogleAnalyticsTracker tracker;
	
	protected static final String VAR_CHANNEL_ID = "ChannelID";
	protected static final String VAR_PHONE_NUMBER = "PhoneNumber";
	protected static final String VAR_CUSTOMER_DISTANCE= "customerdistance";
	protected static final String VAR_APP_VERSION = "AppVersion";
	protected static final String VAR_USER_LATITUDE_LONGITUDE= "userLatitudeLongitude";
	
	/**
	 * Custom-variable slots passed to trackCustomVariable; each index is paired with the name
	 * constant above that has the same prefix.
	 */
	protected static final int VAR_CHANNEL_ID_INDEX = 1;
	protected static final int VAR_PHONE_NUMBER_INDEX = 2;
	protected static final int VAR_CUSTOMER_DISTANCE_INDEX= 3;
	protected static final int VAR_APP_VERSION_INDEX = 4;
	protected static final int VAR_USER_LATITUDE_LONGITUDE_INDEX= 5;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker= GoogleAnalyticsTracker.getInstance();
		// The second argument is the dispatch interval that the analytics library uses for queued
		// hits.
		tracker.startNewSession("UA-00000000-0", 10, this);
		app = (GarmeVexApp) getApplication();
		appPrefs = AppPrefs.get(this);
		locationManager = LocationManager.getInstance();
		logWrapper = LogWrapper.getInstance();
		
		eventBus = EventBusManager.getInstance();
		// Registration here is undone in onDestroy; the bus is a shared instance, so skipping the
		// unregister would keep this activity reachable from it.
		eventBus.register(this);


        // The global crash handler is installed only when the logging flag is false, which is the
        // same gate the tracking helpers use.
        if (!getResources().getBoolean(R.bool.logging)) {
            GlobalExceptionHandler.register(this);
        }
	}

	@Override
	protected void onResume() {
        super.onResume();
		// A new receiver is created on every resume and stored in the field, so the next onPause
		// unregisters exactly this one.
		mNetworkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// It only reacts when connectivity is lost; a change that leaves the network
				// usable shows nothing.
				if (!SAFUtil.checkNetworkStatus(context))
					new GarmeVexToast(BaseFragmentActivity.this).showNetErrorToast();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);
		
		// The StatService session is reported only for builds whose channel_id resource equals
		// this value, and onPause checks the same value.
		if(getString(R.string.channel_id).equals("A17_XX"))
			StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause matches the registration in onResume; a pause without
		// a matching resume would make this call throw IllegalArgumentException.
		unregisterReceiver(mNetworkStateReceiver);
        super.onPause();
        
        if(getString(R.string.channel_id).equals("A17_XX"))
        	StatService.onPause(this);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}
     
	public void trackPageView(String pageName){
		if (!getResources().getBoolean(R.bool.logging)) {
			// Page names get an "Android_" prefix, so trackPageView("Home") records
			// "Android_Home".
			tracker.trackPageView("Android_"+pageName);
		}
    }
	
	public void trackEvent(String eventName,int value){
		if (!getResources().getBoolean(R.bool.logging)) {
			tracker.trackEvent("Android", //Category
			     		"click",  //Action
			     		"Android_"+eventName, //Label
			     		value); //Value
		}
	}
	
	/**
	 * Only indices 1 to 5 are sent, each under its own variable name; for example, index 2 with
	 * "138..." sets slot 2 as PhoneNumber. Any other index falls through to default and records
	 * nothing. The last argument is the scope passed to the library.
	 */
	public void trackCustomVariable(int index,String value){
		if (!getResources().getBoolean(R.bool.logging)) {
			switch (index) {
			case VAR_CHANNEL_ID_INDEX:
				tracker.setCustomVar(index, VAR_CHANNEL_ID,value,1);
				break;
			case VAR_PHONE_NUMBER_INDEX:
				tracker.setCustomVar(index, VAR_PHONE_NUMBER,value,1);
				break;
			case VAR_CUSTOMER_DISTANCE_INDEX:
				tracker.setCustomVar(index, VAR_CUSTOMER_DISTANCE,value,1);
				break;
			case VAR_APP_VERSION_INDEX:
				tracker.setCustomVar(index, VAR_APP_VERSION,value,1);
				break;
			case VAR_USER_LATITUDE_LONGITUDE_INDEX:
				tracker.setCustomVar(index, VAR_USER_LATITUDE_LONGITUDE,value,1);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Records a single-item transaction: the store name becomes the last city id plus the product,
	 * so city "12" and product "Room" give "12_Room". The item is named after the city id, and
	 * shipping and tax are fixed at 0. trackTransactions at the end sends what was added.
	 */
	public void trackTransaction(String transactionId,double total,String productName,double price,int qty,String category){
		if (!getResources().getBoolean(R.bool.logging)) {
			String cityId = appPrefs.getLastCityId();
			Transaction.Builder transactionBuilder = new Transaction.Builder(transactionId,total);
			transactionBuilder.setShippingCost(0);
			transactionBuilder.setStoreName(cityId+"_"+productName);
			transactionBuilder.setTotalTax(0);
			tracker.addTransaction(transactionBuilder.build());
			Item.Builder itemBuilder = new Item.Builder(transactionId,productName,price,qty);
			itemBuilder.setItemName(cityId);
			itemBuilder.setItemCategory(category);
			tracker.addItem(itemBuilder.build());
			tracker.trackTransactions();
		}
		
	}
	
	/**
	 * Static so that any Context can use it, but the cancel listener casts that context to
	 * Activity, so a non-Activity context throws ClassCastException once the dialog is cancelled.
	 * The title goes into the layout's title view and the icon view spins with a linear rotate
	 * animation.
	 */
	public static Dialog showProgress(final Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable) {
        Dialog dialog = new Dialog(context, R.style.GoodDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        TextView titleView = (TextView)dialog.findViewById(R.id.title);
        TextView iconView = (TextView)dialog.findViewById(R.id.icon);
        titleView.setText(title);
        dialog.setCancelable(cancelable);
        final Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate_right);
        rotate.setInterpolator(new LinearInterpolator());
        iconView.startAnimation(rotate);
        
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				  ((Activity)context).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			
		});
        dialog.show();

        return dialog;
    }
	
	/**
	 * Setting the field to null makes a second call do nothing; an exception from dismiss, for
	 * example when the window is already gone, is printed and then dropped.
	 */
	public void closeProgressDialog(){
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
