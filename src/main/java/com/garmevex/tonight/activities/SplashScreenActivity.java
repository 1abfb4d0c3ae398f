/*
 * Runs the app's start-up sequence. On create it reports channel statistics and uploads stored
 * client logs in batches of up to 20. It then clears two legacy tables once, stores the screen
 * size in Constant, and starts the configuration and user-action requests if the network is up.
 * The configuration result leads either to the upgrade dialogs via updateApp or straight to
 * nextStep. nextStep loads the city list, initCityInfo stores it in the session, and loadingNext
 * opens the next screen. The fields configureData and cityListRS are written by response listeners
 * inside doInBackground and read later in onPostExecute.
 */
package com.garmevex.tonight.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.SAFUtil;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.db.AutocompleteTable;
import com.garmevex.tonight.db.HotelTable;
import com.garmevex.tonight.domain.CityListRS;
import com.garmevex.tonight.domain.ConfigureData;
import com.garmevex.tonight.domain.LogoutActionPost;
import com.garmevex.tonight.log.ClientLog;
import com.garmevex.tonight.log.FileService;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.prefs.LogPrefs;
import com.garmevex.tonight.service.PushService;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;
import com.garmevex.tonight.utils.UpdateAPK;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class SplashScreenActivity extends BaseActivity {
	
	private RelativeLayout root;
	private ImageView partnerLogo;
	/**
	 * Ids passed to showDialog and handled by onCreateDialog; DIALOG_SELECT_LIST has no case
	 * there, so it reaches the default branch.
	 */
	private static final int DIALOG_NEW_VERSION = 0;
	private static final int DIALOG_NETWORK_PROBLEM_QUIT = 1;
	private static final int SD_SPACE_NOT_ENOUGH = 2;
	public static final int DIALOG_NETWORK_PROBLEM_UPDATE = 3;
	public static final int DIALOG_SELECT_LIST = 4;
	public static final int DIALOG_APK_ERROR = 5;
	
	/**
	 * updateApp fills these three from the configuration, and the upgrade dialogs' buttons read
	 * them when clicked.
	 */
	private boolean forceUpgrade;
	private String versionDesc;
	private String upgradeUrl;
	private AppPrefs appPrefs;
	private GetConfigureTask getConfigureTask;
	private SaveUserActionTask saveUserActionTask;
	
	/**
	 * initCityInfo builds sections, mSections and pingYinData and puts them in the session.
	 */
	private String[] sections;
	private String mSections = "";
	List<CityListRS.City> hotCities = new ArrayList<CityListRS.City>();
	/**
	 * Set by GetCityTask's response listener on the background thread and read in its
	 * onPostExecute.
	 */
	private CityListRS cityListRS;
	private ArrayList<String> pingYinData = new ArrayList<String>();
	
	/**
	 * Stays null until a configuration response parses; GetConfigureTask treats null as failure.
	 */
	private ConfigureData configureData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		// QQstat 功能
		if (getString(R.string.channel_id).equals("A17_XX")) {// 关闭统计调试模式
			StatConfig.setDebugEnable(false);
			StatService.trackCustomEvent(this,"onCreate","");
		}
		
		NetworkStateReceiverFlag = false;//开机进入程序，未监听网络状态
		findViews();
		initData();

		// 日志发送服务过程
		FileService fs = new FileService(this);
		LogPrefs logPrefs = LogPrefs.get(this);
		// The log upload runs only when the build flag is set. After the upload tasks are queued,
		// the log file is deleted without waiting for their results.
		if (logPrefs.getBuildFlag()) {
			LinkedList<ClientLog.LogBodyItem> logList = fs.readLogs();
			// 多于20条日志时，截取分段发送日志
			if (logList != null && logList.size() > 0) {
				// Up to 20 logs go out in one task. More are split into batches: for 45 logs, 45 %
				// 20 = 5 is not zero, so batchCount = 45 / 20 + 1 = 3, and the batches are [0,20),
				// [20,40) and [40,45).
				if (logList.size() <= 20) {
					SaveClientLogTask saveTask = new SaveClientLogTask(logList);
					AsyncTaskExecutor.executeAsyncTask(saveTask, new String[] { null });
				} else if (logList.size() > 20) {
					int batchCount;
					int k = logList.size();
					if (k % 20 == 0) {
						batchCount = k / 20;
					} else {
						batchCount = k / 20 + 1;
					}
					LinkedList<ClientLog.LogBodyItem> logListItem;

					for (int i = 0; i < batchCount; i++) {
						if (i == (batchCount - 1)) {
							// The last batch runs to the end of the list, so a remainder smaller
							// than 20 still gets sent.
							logListItem = new LinkedList<ClientLog.LogBodyItem>(logList
									.subList(i * 20, logList.size()));
						} else {
							// Each subList view is copied into its own LinkedList, so every task
							// owns a separate list.
							logListItem = new LinkedList<ClientLog.LogBodyItem>(logList
									.subList(i * 20, (i + 1) * 20));
						}
						SaveClientLogTask saveTask = new SaveClientLogTask(
								logListItem);
						AsyncTaskExecutor.executeAsyncTask(saveTask,
								new String[] { null });
					}
				}
				// 删除日志
				fs.deleteLog();
			}
		}
	}

	private void findViews() {
		root = (RelativeLayout) findViewById(R.id.root);
		partnerLogo = (ImageView) findViewById(R.id.partnerLogo);
	}

	/**
	 * The steps run in this order: stats, one-time table cleanup, screen metrics, then the intro
	 * image and the network requests.
	 */
	private void initData() {
		// 上报渠道
		trackCustomVariable(VAR_CHANNEL_ID_INDEX, getString(R.string.channel_id));
		
		// The phone number is reported only for a logged-in user.
		if ( User.currentUser().isLoggedIn() ){
			// 上报手机号
			trackCustomVariable(VAR_PHONE_NUMBER_INDEX, User.currentUser().mobile);
		}
		
		appPrefs = AppPrefs.get(this);
		//Step 1: 数据库清理
		if ( !appPrefs.getCleanLegacyData() ){
			AutocompleteTable atable = new AutocompleteTable(SplashScreenActivity.this);
			atable.dropTable();
			atable.close();
			
			HotelTable htable = new HotelTable(SplashScreenActivity.this);
			htable.dropTable();
			htable.close();
			
			appPrefs.setCleanLegacyData(true);
			appPrefs.save();
		}
		//Step 2: 获取用户屏幕尺寸
		DisplayMetrics metric = new DisplayMetrics();
		// Width, height and density are kept in static Constant fields for use outside this
		// activity.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		float density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDPI = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）
		
		Log.i(TAG, "device screen: " + width + "*" + height + " density: " + density +" densityDPI : " + densityDPI);

		Constant.height = height;
		Constant.width = width;
		Constant.density = density;
		// Step 3: 读取Config
		root.setBackgroundResource(R.drawable.intro);//加载开场图片

		// With a network, the configuration and user-action requests start together. Without one,
		// the dialog's retry restarts only the configuration task.
		if (SAFUtil.checkNetworkStatus(this)) {
			getConfigureTask = new GetConfigureTask();
			AsyncTaskExecutor.executeAsyncTask(getConfigureTask,new String[] { null });

			saveUserActionTask = new SaveUserActionTask();
			AsyncTaskExecutor.executeAsyncTask(saveUserActionTask,new String[] { null });
			
		} else {
			LightDialog ld = LightDialog.create(SplashScreenActivity.this, getString(R.string.app_name),
					getString(R.string.network_error_message));
			ld.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SplashScreenActivity.this.finish();
				}
			});

			ld.setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The retry does not check the network again; a failed request is handled by
					// GetConfigureTask's own error dialog.
					getConfigureTask = new GetConfigureTask();
					AsyncTaskExecutor.executeAsyncTask(getConfigureTask, new String[] { null });
				}
			});
			ld.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the configuration task is cancelled here; the city, user-action and log tasks are
		// left running.
		if (getConfigureTask != null) {
			getConfigureTask.cancel(true);
		}
	}

	/**
	 * Collects every declared List field of result except HOT, in the order getDeclaredFields
	 * returns them. Each non-empty field's name is appended as a section label and its cities are
	 * appended to resList. Hot cities then go to the front under the label 热. For example, a
	 * non-empty HOT plus non-empty fields A and B give mSections "热AB" and sections ["热","A","B"].
	 */
	public void initCityInfo(CityListRS.CityListResult result) {
		// 解析城市名的拼音头字母
		List<CityListRS.City> resList = new ArrayList<CityListRS.City>();
		StringBuilder sb = new StringBuilder();
		Field[] f = result.getClass().getDeclaredFields(); // 获取字段
		for (Field field : f) {
			// Lets the loop read fields that are not public.
			field.setAccessible(true); // 设置些属性是可以访问的
			if ("java.util.List".equals(field.getType().getName())
					&& !"HOT".equals(field.getName())) {
				List<CityListRS.City> list = null;
				try {
					// If reading fails, the stack trace is printed and list stays null, so the
					// field is skipped.
					list = (List<CityListRS.City>) field.get(result);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				if ( list != null && list.size() > 0 ){
					sb.append(field.getName());
					resList.addAll(list);
				}
			}
		}
		// pingYinData is filled before the hot cities are prepended, so its entry i matches
		// resList entry i plus the number of hot cities.
		for (CityListRS.City city : resList) {
			pingYinData.add(city.nameEn);
		}
		// The hot cities go at index 0 of resList, and their label goes at the start of the
		// section string.
		if ( result.HOT != null && result.HOT.size() > 0 ){
			sb.insert(0, "热");
			resList.addAll(0, result.HOT);
		}
		mSections = sb.toString();
		mSections = mSections.replace("HOT", "");
		sections = new String[mSections.length()];
		for (int i = 0; i < mSections.length(); i++) {
			// Each character of mSections becomes one section, so a field name longer than one
			// character produces several sections.
			sections[i] = String.valueOf(mSections.charAt(i));
		}
		// 保存数据
		app.session.put("hot_city_list", result.HOT);
		app.session.put("city_list", resList);
		app.session.put("city_section", sections);
		app.session.put("city_pingyin_data", pingYinData);
		// This runs after the session puts. It appends a second copy of the last city and is
		// skipped when the list is empty, so get(-1) is never reached.
		if ( resList.size() > 0 ){
			resList.add(resList.get(resList.size() - 1));
		}
	}

	/**
	 * Activity.showDialog builds each id here once and then reuses it, so dialog text taken from
	 * versionDesc is fixed the first time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NEW_VERSION:
			LightDialog ld = LightDialog.create(this, "有新版本了！", versionDesc);
			dialog = ld;
			ld.setCancelable(false);
			ld.setPositiveButton("马上升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UpdateAPK up = new UpdateAPK(SplashScreenActivity.this, upgradeUrl);
					// The threshold is 10 * 1024 * 1024 = 10485760 in getSDSize's units, and the
					// free space must be strictly greater. Otherwise the SD-space dialog appears
					// instead.
					if (up.getSDSize() > (10 * 1024 * 1024)) {
						// The toast does not stop the flow: the update panel is still shown and
						// check() still runs.
						if (upgradeUrl == null || "".equals(upgradeUrl)) {
							Toast.makeText(SplashScreenActivity.this, "升级网址错误", Toast.LENGTH_SHORT).show();
						}
						TextView curTxtL = (TextView) findViewById(R.id.versionTxt);
						curTxtL.setText(versionDesc);
						AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
						aa.setDuration(300);
						View updateL = SplashScreenActivity.this.findViewById(R.id.updateL);
						updateL.setAnimation(aa);
						// Reveals the update panel that shows versionDesc during the download.
						updateL.setVisibility(View.VISIBLE);
						up.check();
					} else {
						showDialog(SD_SPACE_NOT_ENOUGH);
					}
				}
			});
			// A forced upgrade gets no negative button and, with setCancelable(false), leaves
			// upgrading as the only choice.
			if ( !forceUpgrade ){
				ld.setNegativeButton("下次再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Skipping continues start-up through nextStep and sets the static
								// UpdateAPK flags, so updateApp will not show the upgrade dialog
								// again.
								nextStep();
								UpdateAPK.isClose = true;
								UpdateAPK.isUpdate = false;
								dialog.cancel();
							}
						});
			}
			break;
		case DIALOG_NETWORK_PROBLEM_QUIT:
			// Both the button and cancelling the dialog end the activity.
			ld = LightDialog.create(this, R.string.app_name, "升级过程中网络出现问题。");
			dialog = ld;
			ld.setNegativeButton("知道了",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					SplashScreenActivity.this.finish();
				}
			});
			break;
		case DIALOG_APK_ERROR:
			ld = LightDialog.create(this, R.string.app_name, "升级有点问题，请稍候再试");
			dialog = ld;
			ld.setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SplashScreenActivity.this.finish();
				}
			});
			ld.setNegativeButton("跳过升级", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					nextStep();
					UpdateAPK.isClose = true;
					UpdateAPK.isUpdate = false;
					dialog.cancel();
				}
			});
			break;
		case DIALOG_NETWORK_PROBLEM_UPDATE:
			ld = LightDialog.create(this, R.string.app_name, "升级过程中网络出现问题。");
			dialog = ld;
			ld.setPositiveButton("重新升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UpdateAPK up = new UpdateAPK(SplashScreenActivity.this, upgradeUrl);
					if (up.getSDSize() > (10 * 1024 * 1024)) {
						TextView curTxtL = (TextView) findViewById(R.id.versionTxt);
						curTxtL.setText(versionDesc);
						AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
						aa.setDuration(300);
						View updateL = SplashScreenActivity.this.findViewById(R.id.updateL);
						updateL.setAnimation(aa);
						updateL.setVisibility(View.VISIBLE);
						up.check();
					} else {
						showDialog(SD_SPACE_NOT_ENOUGH);
					}
				}
			});
			// The negative button's label and action follow forceUpgrade: a forced upgrade exits,
			// an optional one continues start-up.
			ld.setNegativeButton(forceUpgrade ? "退出程序" : "跳过升级", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (forceUpgrade) {
						SplashScreenActivity.this.finish();
					} else {
						nextStep();
					}
					UpdateAPK.isClose = true;
					UpdateAPK.isUpdate = false;
					dialog.cancel();
				}
			});
			break;
		case SD_SPACE_NOT_ENOUGH:
			ld = LightDialog.create(this, R.string.app_name, "sd卡空间不足！");
			dialog = ld;
			ld.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// After the low-space notice start-up continues, even when the upgrade is
					// forced.
					nextStep();
					dialog.cancel();
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Carriage returns are removed from the description. An empty description leaves versionDesc
	 * unchanged. When UpdateAPK.isUpdate is already true, no dialog is shown and nothing further
	 * is started from here.
	 */
	private void updateApp() {
		try {
			if ( !TextUtils.isEmpty(configureData.result.version.versionDesc) ){
				versionDesc = configureData.result.version.versionDesc.replace("\r","");
			}
			upgradeUrl = configureData.result.version.upgradeUrl;
			forceUpgrade = configureData.result.version.isForceUpgrade;
			if ( !UpdateAPK.isUpdate ){
				showDialog(DIALOG_NEW_VERSION);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "Server version code is not correct.");
		}
	}

	private void nextStep() {
		// Creates a new GetCityTask on each call, because an AsyncTask instance can run only once.
		AsyncTaskExecutor.executeAsyncTask(new GetCityTask(), new String[] {});
	}

	private void loadingNext() {
		// Goes through BaseActivity's handler. finish() removes the splash screen from the back
		// stack.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The learn screen appears only when AppUtil.isCaoliuApp() is true and the user
				// has not yet seen it; otherwise MainActivity opens.
				if (AppUtil.isCaoliuApp() && !appPrefs.getHasLearnt()) {
					Intent i = new Intent();
					i.setClass(SplashScreenActivity.this, LearnActivity.class);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent();
					i.setClass(SplashScreenActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				}
			}
		});
	}

	class GetConfigureTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... strings) {
			try {
				// The query carries the app's version code and channel id. Success is judged only
				// by configureData being non-null after makeHTTPRequest returns; a parse error
				// leaves it null.
				UrlBuilder urlBuilder = new UrlBuilder(APIConstant.CONFIGURE_URL);
				urlBuilder = AppUtil.getUrlBuilder(urlBuilder);
				urlBuilder.parameter("useCodeVersion", "" + app.versionCode);
				urlBuilder.parameter("regCode", getString(R.string.channel_id));
				String url = urlBuilder.buildUrl();
				final HttpJsonClient client = new HttpJsonClient();
				client.makeHTTPRequest(url, null,new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream input) {
						try {
							configureData = client.parseAs(ConfigureData.class, input);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				if ( configureData == null ){
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// If the response has no result, nothing further is started from here.
			if (result.intValue() == Constant.RESULT_SUCCESS) {
				if (configureData.result != null) {
					app.session.put("server_date", configureData.foot.operationTime);
					if (configureData.result.sysinfo != null) {
						app.saveConfig(configureData);
						// isPushNotity为false时启动本地推送服务
						if (!configureData.result.sysinfo.isPushNotity) {
							app.session.put("isPushNotity",false);
							Intent intent = new Intent(SplashScreenActivity.this, PushService.class);
							startService(intent);
						} else {
							app.session.put("isPushNotity",true);
						}
					}

					// An upgrade flag routes the flow through the upgrade dialogs; any other case
					// loads cities directly.
					if (configureData.result.version != null && configureData.result.version.isUpgrade) {
						updateApp();
					} else {
						nextStep();
					}
				}
			} else {
				showNetworkErrorDialog(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getConfigureTask = new GetConfigureTask();
						AsyncTaskExecutor.executeAsyncTask(getConfigureTask, new String[] { null });
					}
				});
			}
		}
	}

	/** The start-up's network error: exit, or retry with the given step. */
	private void showNetworkErrorDialog(DialogInterface.OnClickListener retry) {
		LightDialog ld = LightDialog.create(SplashScreenActivity.this, getString(R.string.app_name),
				getString(R.string.network_error_message));
		ld.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		// The caller supplies the retry action: configuration errors rerun GetConfigureTask, and
		// city errors call nextStep.
		ld.setNegativeButton(getString(R.string.retry), retry);
		ld.show();
	}

	class GetCityTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... strings) {
			try {
				UrlBuilder urlBuilder = new UrlBuilder(APIConstant.CITY_URL);
				urlBuilder = AppUtil.getUrlBuilder(urlBuilder);
				// reqCityType 1 asks for a list that includes hot cities.
				urlBuilder.parameter("reqCityType", 1);// 选择城市带有热门城市
				String url = urlBuilder.buildUrl();
				final HttpJsonClient client = new HttpJsonClient();
				client.makeHTTPRequest(url, null,new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream input) {
						try {
							cityListRS = client.parseAs(CityListRS.class, input);
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				// As with the configuration request, a response that failed to parse leaves
				// cityListRS null and is counted as a network error.
				if ( cityListRS == null ){
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result.intValue() == Constant.RESULT_SUCCESS) {
				if (cityListRS.result != null) {
					initCityInfo(cityListRS.result);
				}
				// loadingNext runs even when result is null, so the next screen can open without
				// city data in the session.
				loadingNext();
			} else {
				showNetworkErrorDialog(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						nextStep();
					}
				});
			}
		}
	}
	
	
	/**
	 * 向服务器发送客户信息
	 * 
	 */
	class SaveUserActionTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... ps) {
			try {
				// Get url
				UrlBuilder urlBuilder = new UrlBuilder(APIConstant.USER_ACTION_URL);
				urlBuilder = AppUtil.getUrlBuilder(urlBuilder);

				LogoutActionPost logoutPost = new LogoutActionPost();
				// A logged-in user sends their mobile number and user id; otherwise the original
				// user id is sent.
				if ( User.currentUser().isLoggedIn() ){
					logoutPost.loginMobile = User.currentUser().mobile;
					logoutPost.userId = User.currentUser().userId ;
				}else{
					logoutPost.userId = User.currentUser().getOriginalUserId() ;
				}
				
				logoutPost.lastLogoutTime = appPrefs.getLastLogoutTime();
				logoutPost.clientCodeParam = app.clientCode;
				logoutPost.useCodeParam = app.useCode;
				logoutPost.useCodeVersionParam = app.useCodeVersion;
				
				// The signature is computed from logoutPost, and the same object is then
				// serialized as the body. Any field change must happen before this line, or the
				// body and signKey will differ.
				urlBuilder.parameter("signKey", Md5Encrypt.getInstance().getMd5(logoutPost));

				String url = urlBuilder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(logoutPost);
				// The response is ignored, and the task has no onPostExecute, so its return value
				// is never read.
				client.makeHTTPRequest(url, null, entity, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream input) {
						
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

	/**
	 * 向服务器发送日志
	 * 
	 */
	class SaveClientLogTask extends AsyncTask<String, String[], Integer> {
		/**
		 * Built in the constructor on the calling thread, so the OS version and phone type are
		 * read when the task is created.
		 */
		private ClientLog clientLog = new ClientLog();

		public SaveClientLogTask(LinkedList<ClientLog.LogBodyItem> logBody) {
			clientLog.logBody = logBody;
			clientLog.osVersion = app.osVersion;
			clientLog.phoneType = app.mobileType;
		}

		@Override
		protected Integer doInBackground(String... ps) {
			try {
				// Get url
				UrlBuilder urlBuilder = new UrlBuilder(APIConstant.SAVE_LOG);
				urlBuilder = AppUtil.getUrlBuilder(urlBuilder);
				// As in SaveUserActionTask, the signature is computed from clientLog before the
				// same object is serialized as the body.
				urlBuilder.parameter("signKey", Md5Encrypt.getInstance().getMd5(clientLog));

				String url = urlBuilder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(clientLog);
				// The server's reply is ignored; only an IOException turns the result into
				// RESULT_IOERROR.
				client.makeHTTPRequest(url, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(InputStream input) {
								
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
