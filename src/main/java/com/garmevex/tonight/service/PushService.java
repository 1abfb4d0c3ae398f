/*
 * Background service that polls the server every hour for the current user's push messages and
 * shows the first one as a system notification. A daemon Timer posts PUSH_TIME to mhandler, which
 * runs pushInfo. pushInfo starts GetPushInfoTask, whose listener stores the parsed reply in the
 * shared pushInfoResponse field. onPostExecute then notifies and calls confirmInfo, which sends a
 * status update through UpdatePushStatusTask. runTime always stops any previous schedule first, so
 * repeated start or bind calls leave a single timer running.
 */
package com.garmevex.tonight.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.SplashScreenActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.PushInfoPost;
import com.garmevex.tonight.domain.PushInfoResponse;
import com.garmevex.tonight.domain.UpdatePushPost;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;

public class PushService extends Service {

	/**
	 * Message code that mhandler dispatches to pushInfo; it only needs to differ from other codes
	 * sent to this handler.
	 */
	public static final int PUSH_TIME = 9999;
	/**
	 * Set in onCreate so instance() can hand out the running service; it stays null until the
	 * first onCreate.
	 */
	private static PushService pushService;
	private Timer pushTimer;
	private TimerTask pushTask;
	private NotificationManager nm;
	private PushInfoPost pushInfoPost;
	private PushInfoResponse pushInfoResponse;
	private final int INTERVAL = 3600000;
	private IntentFilter serviceResultFilter;
	private BroadcastReceiver serviceResultReceiver;
	private UpdatePushPost updatePushPost=new UpdatePushPost();
	@Override
	public void onCreate() {
		super.onCreate();
		pushService = this;
	}

	/**
	 * Timer callbacks run on the timer's own thread; routing them through this handler moves
	 * pushInfo and the task launch onto the thread that created the service.
	 */
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PUSH_TIME:
				pushInfo();
				break;
			}
		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		// Every start command restarts the schedule, so the first poll follows about one second
		// after each start.
		runTime(INTERVAL);
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		runTime(INTERVAL);
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		stopTime();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		runTime(INTERVAL);
		return null;
	}

	public static PushService instance() {
		return pushService; // 获取Service实例
	}

	/**
	 * Stops the old timer before making a new one; without that, each start or bind would add
	 * another hourly poll. The first run comes after 1000 ms, then every interval ms at a fixed
	 * rate, e.g. 3,600,000 ms is 60 minutes.
	 */
	private void runTime(int interval) {
		stopTime();
		init();
		// true makes the timer thread a daemon, so it does not keep the process alive on its own.
		pushTimer = new Timer(true);
		pushTask = new TimerTask() {
			@Override
			public void run() {
				mhandler.sendEmptyMessage(PUSH_TIME);
			}
		};
		pushTimer.scheduleAtFixedRate(pushTask, 1000, interval);
	}

	private void stopTime() {
		if (pushTask != null) {
			pushTask.cancel();
			pushTask = null;
		}
		if (pushTimer != null) {
			pushTimer.cancel();
			pushTimer.purge();
			pushTimer = null;
		}
		if (serviceResultReceiver != null) {
			unregisterReceiver(serviceResultReceiver);
		}
	}

	private void init() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private void notifyInfo(String title, String content) {
		Notification notification = new Notification(R.drawable.ic_stat_notify_msg, title, System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_ALL;
		Intent in = new Intent(this, SplashScreenActivity.class);
		PendingIntent pt = PendingIntent.getActivity(this, 0, in, 0);
		notification.setLatestEventInfo(this, title, content, pt);
		// Notification id 0 is reused, so a newer message replaces the one already shown; tapping
		// it opens SplashScreenActivity.
		nm.notify(0, notification);
	}

	private void pushInfo() {
		pushInfoPost = new PushInfoPost();
		// The user id is read from User.currentUser() at each tick, so each poll is made for
		// whoever is current at that moment.
		pushInfoPost.userId = User.currentUser().userId;
		pushInfoPost.status = "9";
		AsyncTaskExecutor.executeAsyncTask(new GetPushInfoTask(pushInfoPost), new String[0]);
	}

	private void confirmInfo(String pushId) {
		// The single shared updatePushPost is emptied first, so each update carries only this one
		// pushId, marked with status 1.
		updatePushPost.updatePushList.clear();
		UpdatePushPost.UpdatePushStatus updatePushStatus=new UpdatePushPost.UpdatePushStatus();
		updatePushStatus.userId=User.currentUser().userId;
		updatePushStatus.status=1;
		updatePushStatus.pushId=pushId;
		updatePushPost.updatePushList.add(updatePushStatus);
		AsyncTaskExecutor.executeAsyncTask(new UpdatePushStatusTask(updatePushPost), new String[0]);

	}
	class GetPushInfoTask extends AsyncTask<String, String[], Integer> {

		PushInfoPost pushInfoPost;

		public GetPushInfoTask(PushInfoPost pushInfoPost) {
			this.pushInfoPost = pushInfoPost;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {

				// Reset before each request so that a failed or unparsed reply leaves null and
				// onPostExecute shows nothing.
				pushInfoResponse = null;
				UrlBuilder builder;
				builder = new UrlBuilder(APIConstant.PUSH_URL);

				builder = AppUtil.getUrlBuilder(builder);
				// signKey is the MD5 that Md5Encrypt computes over the same object that is sent as
				// the request body.
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(pushInfoPost));
				String urlString = builder.buildUrl();

				final HttpJsonPost client = new HttpJsonPost();

				StringEntity sentPost = client.objToEntity(pushInfoPost);

				client.makeHTTPRequest(urlString, null, sentPost, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							pushInfoResponse = client.parseAs(PushInfoResponse.class, response);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				});

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
				// Only IOException yields RESULT_IOERROR; a Resources.NotFoundException is logged
				// and still falls through to RESULT_SUCCESS.
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == Constant.RESULT_SUCCESS) {
				// Only the first entry of result is shown and confirmed, and only when page.count
				// is above zero.
				if (pushInfoResponse != null && pushInfoResponse.result != null && pushInfoResponse.page.count >0 ) {
					notifyInfo(pushInfoResponse.result.get(0).title, pushInfoResponse.result.get(0).content);
					//处理完后状态更改为已读
					confirmInfo(pushInfoResponse.result.get(0).pushId);
				}
			}
		}
	}
	
	class UpdatePushStatusTask extends AsyncTask<String, String[], Integer> {

		UpdatePushPost updatePushPost;

		public UpdatePushStatusTask(UpdatePushPost updatePushPost) {
			this.updatePushPost = updatePushPost;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {

				UrlBuilder builder;
				builder = new UrlBuilder(APIConstant.UPDATE_PUSH_STATUS_URL);

				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(updatePushPost));
				String urlString = builder.buildUrl();

				final HttpJsonPost client = new HttpJsonPost();

				StringEntity sentPost = client.objToEntity(updatePushPost);

				// The reply body is ignored; success here means only that no IOException was
				// thrown.
				client.makeHTTPRequest(urlString, null, sentPost, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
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
