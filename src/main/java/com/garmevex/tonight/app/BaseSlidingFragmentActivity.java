/*
 * Base activity for sliding-menu screens. Besides the shared setup (event bus, app, preferences,
 * crash handler), it records each instance in the app's activity list and detects when the whole
 * app leaves or returns to the foreground. A move to the background is caught in onStop and a
 * return in onResume, linked by the isActive flag. Each move stamps the current time as the last
 * logout time and sends it with SaveUserActionTask on a background thread.
 */
package com.garmevex.tonight.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.utils.SAFUtil;

import com.garmevex.tonight.R;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.domain.LogoutActionPost;
import com.garmevex.tonight.exception.GlobalExceptionHandler;
import com.garmevex.tonight.log.LogWrapper;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.Md5Encrypt;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class BaseSlidingFragmentActivity extends SlidingFragmentActivity{
	
	public EventBus eventBus;
	public LogWrapper logWrapper;
	public AppPrefs appPrefs;
	public static GarmeVexApp app;
	private BroadcastReceiver mNetworkStateReceiver;
	public String TAG;
	/**
	 * Starts true, becomes false only in onStop when no process of this package is in the
	 * foreground, and goes back to true in the next onResume.
	 */
	private boolean isActive = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventBus = EventBusManager.getInstance();
		eventBus.register(this);
		app = (GarmeVexApp) getApplication();
		appPrefs = AppPrefs.get(this);
		logWrapper = LogWrapper.getInstance();
		// TAG must be set and app assigned before addActivityToManager, which logs with TAG and
		// reads app.activityManager.
		TAG = SAFUtil.makeLogTag(getClass());
		this.addActivityToManager(this);

		if (!getResources().getBoolean(R.bool.logging))
			GlobalExceptionHandler.register(this);
	}
	
	/**
	 * The contains check keeps one entry per activity, so calling it again for the same instance
	 * adds nothing.
	 */
	protected void addActivityToManager(Activity act){
		Log.i(TAG,"addActivityToManager");
		if(!app.activityManager.contains(act)){
			Log.i(TAG,"addActivityToManager, packagename = "+act.getClass().getName());
			app.activityManager.add(act);
		}
	}
	
	/**
	 * Looks for a running process whose name equals the package name exactly and whose importance
	 * is IMPORTANCE_FOREGROUND. A null process list counts as not in the foreground.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);  
		String packageName = app.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();    
		if (appProcesses == null) {  
		    return false;  
		}    
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {    
		    if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {    
		        return true;  
		    }  
		}  
		return false;  
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// onStop also runs when switching to another screen of this app; that case is filtered out
		// because the package process is still in the foreground.
		if(!this.isAppOnForeground()){
			Log.i(TAG,"++++++++进入后台++++++++++"); 
			isActive = false;
			// The timestamp is saved before the task starts, because the task reads it back from
			// appPrefs on its worker thread.
			appPrefs.setLastLogoutTime(DateHelper.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
			appPrefs.save();
			// A single null argument is passed only to satisfy the varargs signature;
			// doInBackground does not read its parameters.
			AsyncTaskExecutor.executeAsyncTask(new SaveUserActionTask(), new String[] { null });
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so the two calls stay paired.
		mNetworkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!SAFUtil.checkNetworkStatus(context))
					new GarmeVexToast(BaseSlidingFragmentActivity.this).showNetErrorToast();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);
		
		// Only a resume that follows a background onStop gets here. For example, home then back to
		// the app gives onStop with isActive false and one report, then onResume with a new
		// timestamp and a second report.
		if(!isActive){
			Log.i(TAG,"++++++++进入前台++++++++++"); 
			isActive   = true;
			appPrefs.setLastLogoutTime(DateHelper.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
			appPrefs.save();
			AsyncTaskExecutor.executeAsyncTask(new SaveUserActionTask(), new String[] { null });
		}
		
		// As in onResume, StatService is reported only when the channel_id resource equals this
		// value.
		if(getString(R.string.channel_id).equals("A17_XX"))
			StatService.onResume(this);
	}

	@Override
	public void onPause() {
		unregisterReceiver(mNetworkStateReceiver);
        super.onPause();
        
        if(getString(R.string.channel_id).equals("A17_XX"))
        	StatService.onPause(this);
	}
	
	/**
	 * Builds and sends the same signed user-action post as the menu fragment's task, but reads
	 * this activity's app and appPrefs. It returns 1 on success or a missing resource and -2 on
	 * IOException, and ignores the response body.
	 */
	public class SaveUserActionTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.USER_ACTION_URL);
				builder = AppUtil.getUrlBuilder(builder);
				LogoutActionPost logoutPost = new LogoutActionPost();
				if(User.currentUser().isLoggedIn()){
					logoutPost.loginMobile = User.currentUser().mobile;
					logoutPost.userId = User.currentUser().userId;
				}else{
					logoutPost.userId = User.currentUser().getOriginalUserId();
				}
				logoutPost.lastLogoutTime = appPrefs.getLastLogoutTime();
				logoutPost.clientCodeParam = app.clientCode;
				logoutPost.useCodeParam = app.useCode;
				logoutPost.useCodeVersionParam = app.useCodeVersion;
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(logoutPost));
				String urlString = builder.buildUrl();
				HttpJsonPost client = new HttpJsonPost();
				StringEntity entity= client.objToEntity(logoutPost);
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {

						@Override
						public void onResponseReceived(InputStream inputStream) {
							
						}
					});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
			return 1;
		}

	}
	      
}
