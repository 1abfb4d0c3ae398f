/*
 * Base activity that the app's screens extend: onCreate sets up the shared application object,
 * analytics tracker, location manager, logger and preferences. It registers a global exception
 * handler only when R.bool.logging is false, and every tracking helper sends data only under that
 * same condition. onStop and onResume follow the app going to the background and back: each stores
 * a timestamp in preferences and posts a user-action record on a background task. onResume
 * registers a connectivity receiver that onPause unregisters, both gated by
 * NetworkStateReceiverFlag. Back press dismisses the stored progress dialog and cancels the stored
 * task.
 */
package com.garmevex.tonight.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import cn.salesuite.saf.app.SAFActivity;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.utils.SAFUtil;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;
import com.garmevex.tonight.R;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.LogoutActionPost;
import com.garmevex.tonight.exception.GlobalExceptionHandler;
import com.garmevex.tonight.location.LocationManager;
import com.garmevex.tonight.log.LogWrapper;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class BaseActivity extends SAFActivity {
	
	protected Dialog progressDialog;
	protected AsyncTask progressingTask;
	
	/**
	 * Static, so the inner task can reach it; every subclass's onCreate reassigns it from
	 * getApplication().
	 */
	public static GarmeVexApp app;
    public AppPrefs appPrefs;
	/**
	 * Per instance: set false by onStop only when the app's process is no longer foreground, and
	 * set true again by the next onResume.
	 */
	private boolean isActive = true;
	/**
	 * A subclass clears this before onResume to skip the connectivity receiver. It must keep the
	 * same value from onResume to onPause, because Android throws IllegalArgumentException when a
	 * receiver that was never registered is unregistered.
	 */
	public boolean NetworkStateReceiverFlag = true;
	private BroadcastReceiver mNetworkStateReceiver;
	/**
     * google analysis
     */
	private GoogleAnalyticsTracker tracker;
	/**
     * 左上角标题
     */
    private TextView titleView;
    /**
     * 左上角返回键
     */
    private Button menuBtn;
    /**
     * 日志打印
     */
    public LogWrapper logWrapper;
    /**
     * 定位
     */
    public LocationManager locationManager;
    
    ///////////自定义埋点///////////
    protected static final String VAR_PHONE_NUMBER = "PhoneNumber";
    /**
     * Each name pairs with the slot index passed to setCustomVar. trackCustomVariable maps indices
     * 1 to 5 to these names, so adding a variable needs both a constant pair and a switch case.
     */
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
		app = (GarmeVexApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", 10, this);
		locationManager = LocationManager.getInstance();
		logWrapper = LogWrapper.getInstance();
		appPrefs = AppPrefs.get(this);
		// This check uses the same resource flag as the tracking helpers, so builds with logging
		// enabled keep the default crash behaviour.
		if (!getResources().getBoolean(R.bool.logging)) {
			GlobalExceptionHandler.register(this);
		}
	}
	
	 
	/**
	 * 查找左上角标题menu等
	 */
	protected void findTopItems() {
		// Call this after setContentView, because findViewById searches the current layout. Either
		// view may be missing and is then skipped; both finish the activity when clicked.
		titleView = (TextView) findViewById(R.id.title);
		menuBtn = (Button) findViewById(R.id.menuBtn);
		if (titleView != null) {
			titleView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		if (menuBtn != null) {
			menuBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * MyHandler holds the activity only through a WeakReference, so queued messages do not keep it
	 * reachable. handleMessage returns at once if the activity has been collected.
	 */
	public Handler handler = new MyHandler(this);

	private static class MyHandler extends Handler {
		private final WeakReference<Activity> mActivity;

		public MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity.get() == null) {
				return;
			}
		}
	}
	
	/**
     * 普通页面统计
     */
    public void trackPageView(String pageName) {
    	if (!getResources().getBoolean(R.bool.logging)) {
    		// Example: trackPageView("Home") records the page "Android_Home".
    		tracker.trackPageView("Android_" + pageName);
    	}
    }
    /**
     * 事件统计
     */
    public void trackEvent(String eventName, int value) {
    	if (!getResources().getBoolean(R.bool.logging)) {
    		// Category and action are fixed, and the label gets the same "Android_" prefix.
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
	    	// An index outside 1 to 5 falls to default and nothing is sent; every variable is set
	    	// with scope 1.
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
     * 成交统计
     * @param orderId
     * @param orderPrice
     * @param hotelName
     * @param hotelPrice
     * @param quantity
     * @param brand
     */
    public void trackTransaction(String orderId, double orderPrice, String hotelName, double hotelPrice, int quantity, String brand) {
    	if (!getResources().getBoolean(R.bool.logging)) {
	    	// The city id is read from preferences at call time. Example: city "21" and hotel
	    	// "Lake" give the store name "21_Lake", with shipping and tax fixed at 0.
	    	String cityId = appPrefs.getLastCityId();
	    	Transaction.Builder transBuilder = new Transaction.Builder(
					orderId, orderPrice); 
			transBuilder.setShippingCost(0);
			transBuilder.setStoreName(cityId + "_" + hotelName);
			transBuilder.setTotalTax(0);
			tracker.addTransaction(transBuilder.build());
			// The item reuses orderId so it attaches to the transaction added above;
			// trackTransactions then sends both together.
			Item.Builder itemBuilder = new Item.Builder(orderId, hotelName,
					hotelPrice, quantity); 
			itemBuilder.setItemName(cityId);
			itemBuilder.setItemCategory(brand);
			tracker.addItem(itemBuilder.build());
			
			tracker.trackTransactions();
    	}
    }
    
    @Override
	public void onStop() {
		//判断当前app是否在后台
		super.onStop();
        // This runs after super.onStop. When another of this app's activities replaces this one,
        // the process is still foreground and nothing is recorded.
        if (!isAppOnForeground()) {
    		logWrapper.i(TAG, "++++++++进入后台++++++++++");
    		isActive = false;
    		// The timestamp must be saved before the task starts, because the task reads it back
    		// through getLastLogoutTime.
    		appPrefs.setLastLogoutTime(DateHelper.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			appPrefs.save();
    		// The single null parameter is ignored; doInBackground builds its request only from
    		// preferences and app fields.
    		AsyncTaskExecutor.executeAsyncTask(new SaveUserActionTask(), new String[]{null});
			
        }
	}
    
    @Override
	protected void onResume() {
    	super.onResume();
    	//监视网络状态并提示dialog
    	if (NetworkStateReceiverFlag) {
			// A new receiver is made on each resume; it shows the network-error toast whenever a
			// connectivity change arrives while SAFUtil reports no network.
			mNetworkStateReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	if(!SAFUtil.checkNetworkStatus(context)) {
	            		new GarmeVexToast(BaseActivity.this).showNetErrorToast();
	            	}
	            	
	            }
	        };
	        IntentFilter mFilter = new IntentFilter();
	        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	        registerReceiver(mNetworkStateReceiver, mFilter);
		}
        
		//判断当前app是否在前台
    	if (!isActive) {
    		logWrapper.i(TAG, "++++++++进入前台++++++++++");
    		isActive = true;
    		appPrefs.setLastLogoutTime(DateHelper.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			appPrefs.save();
			AsyncTaskExecutor.executeAsyncTask(new SaveUserActionTask(), new String[]{null});
			
		} 
        
        // StatService calls are made only for this channel resource value, and onPause checks the
        // same value so the resume and pause calls stay paired.
        if (getString(R.string.channel_id).equals("A17_XX")) {
        	//腾讯统计
    		StatService.onResume(this);
        }
        
    }
    @Override
	protected void onPause() {
		if (NetworkStateReceiverFlag) {
			// The receiver registered in onResume is removed before super.onPause, so no toast is
			// raised while the activity is paused.
			unregisterReceiver(mNetworkStateReceiver);
		}
    	super.onPause();
    	if (getString(R.string.channel_id).equals("A17_XX")) {
    		StatService.onPause(this);
    	}
	}
    
	/**
     * 判断当前activity是否在前端
     * @return
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // A process counts as this app only when its name equals the package name, and only at
        // IMPORTANCE_FOREGROUND.
        String packageName = getApplicationContext().getPackageName();
        
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // The system may return null here; that case is reported as not foreground.
        if (appProcesses == null)
            return false;
        
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
    

    
    /**
     * show the progressDialog
     * @param context
     * @param title
     * @param message
     * @param indeterminate
     * @param cancelable
     * @return
     */
    public static Dialog showProgress(final Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		// The dialog is not stored anywhere, so the caller must assign the result to
		// progressDialog for closeProgressDialog and onBackPressed to dismiss it. On cancel the
		// listener casts context to Activity, so the context passed in must be an activity.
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
		// Cancelling forwards a synthetic back key-down to the activity's onKeyDown.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				((Activity) context).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});

		dialog.show();
		return dialog;
	}
    
    /**
     * 关闭progress栏
     */
    public void closeProgressDialog() {
    	// If dismiss throws, the exception is only printed and progressDialog stays set.
    	try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 取消进行中的任务
     */
    public void cancelProgressingTask() {
    	try {
			if (progressingTask != null) {
	    		// cancel(true) allows the running thread to be interrupted; progressingTask itself
	    		// is left set.
	    		progressingTask.cancel(true);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onBackPressed() {
    	// super.onBackPressed runs first, then the dialog and task are cleaned up.
    	super.onBackPressed();
    	closeProgressDialog();
    	cancelProgressingTask();
    	
    }
    
    /**
     * Inner (non-static) so it can read appPrefs. It returns RESULT_IOERROR on IOException and
     * RESULT_SUCCESS otherwise, including after a caught Resources.NotFoundException.
     */
    class SaveUserActionTask extends AsyncTask<String, String[], Integer> {
		
		public SaveUserActionTask() {
			
		}

		@Override
		 protected Integer doInBackground(String... params) {
			
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.USER_ACTION_URL);
				builder = AppUtil.getUrlBuilder(builder);

				LogoutActionPost logoutPost = new LogoutActionPost();
				// A logged-in user sends mobile number and user id; otherwise only
				// getOriginalUserId() is sent.
				if (User.currentUser().isLoggedIn()) {
					// 非匿名
					logoutPost.loginMobile = User.currentUser().mobile;
					logoutPost.userId = User.currentUser().userId;
				} else {
					logoutPost.userId = User.currentUser().getOriginalUserId();
				}	
				// 时间格式：yyyy-MM-dd HH:mm:ss
				logoutPost.lastLogoutTime = appPrefs.getLastLogoutTime();
				logoutPost.clientCodeParam = app.clientCode;
				logoutPost.useCodeParam = app.useCode;
				logoutPost.useCodeVersionParam = app.useCodeVersion;
				
				// The signKey is computed from the filled-in post object, so every field must be
				// set before this line; changing one afterwards would make the signature differ
				// from the body.
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(logoutPost));
				String url = builder.buildUrl();
				HttpJsonPost client = new HttpJsonPost();
				// The body is the same object turned into a JSON entity, and the response stream
				// is not read.
				StringEntity entity = client.objToEntity(logoutPost);
				
				client.makeHTTPRequest(url, null, entity, new CommHttpClient.OnResponseReceivedListener() {
					
					@Override
					public void onResponseReceived(InputStream is) {
													
					}

				});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		 }
    }
}
