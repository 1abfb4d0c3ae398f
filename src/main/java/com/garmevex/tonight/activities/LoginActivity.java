/*
 * Lets the user sign in through an embedded login fragment and then returns to MainActivity. The
 * fragment reports the outcome through the delegate set in onCreate. That callback records
 * tracking data, may show a toast, and posts login and menu events on the shared event bus. It
 * also stamps the current time into preferences and starts SaveUserActionTask, which reads that
 * stamp. The title and the menu button both leave the screen. When no last city id is stored they
 * go to MainActivity on the hotel list, otherwise they just finish.
 */
package com.garmevex.tonight.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseFragmentActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.LoginRS;
import com.garmevex.tonight.domain.LogoutActionPost;
import com.garmevex.tonight.domain.event.DisplayMenuFragmentEvent;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.domain.event.user.UserLoginEvent;
import com.garmevex.tonight.fragment.LoginFragment;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.entity.StringEntity;

public class LoginActivity extends BaseFragmentActivity {

	public static final String NeedSuccessMessage = "NeedSuccessMessage";

	public static int FIRST_SELECT_CITY = 0;

	@InjectView(id = R.id.title)
	private TextView titleView;

	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;

	private LoginFragment loginFragment;

	private boolean needSuccessMessage;

	private AppPrefs appPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
		Injector.injectInto(this);

		// Defaults to true, so the success toast shows unless the caller passes false under this
		// key.
		this.needSuccessMessage = this.getIntent().getBooleanExtra(
				NeedSuccessMessage, true);
		initViews();
		initData();
		loginFragment = (LoginFragment) getSupportFragmentManager()
				.findFragmentById(R.id.login);
		loginFragment.setLoginDelegate(new LoginFragment.LoginInterface() {

			@Override
			public void loginResult(User user, LoginRS loginRS, boolean loginSucceed) {
				trackEvent("trackEvent", 1);
				// Reads the mobile number from User.currentUser(), not from the user argument
				// passed to the callback.
				trackCustomVariable(VAR_PHONE_NUMBER_INDEX, User.currentUser().mobile);
				trackCustomVariable(VAR_APP_VERSION_INDEX, app.version);
				if (needSuccessMessage) {
					// The toast text is the bTicketMsg field of the login response's result.
					String text = loginRS.result.bTicketMsg;
					new GarmeVexToast(LoginActivity.this).showToast(text);
				}
				eventBus.post(new UserLoginEvent());
				// 记录退出登录时间
				appPrefs.setLastLogoutTime(DateHelper.format(new Date(),
						"yyyy-MM-dd HH:mm:ss"));
				appPrefs.save();
				// doInBackground ignores its arguments, so a single null element is passed only to
				// fill the varargs parameter.
				AsyncTaskExecutor.executeAsyncTask(new SaveUserActionTask(),
						new String[] { null });
				// With no stored last city, MainActivity is flagged so it treats this as a change
				// of user.
				if (TextUtils.isEmpty(appPrefs.getLastCityId())) {
					MainActivity.changeUserFlag = true;
				}
				eventBus.post(new DisplayMenuFragmentEvent(
						MenuManager.MenuType.HOTEL_LIST));
				eventBus.post(new RefreshMenuEvent());
				Intent intent = new Intent(LoginActivity.this,
						MainActivity.class);
				// CLEAR_TOP removes the activities above an existing MainActivity in the task,
				// this one included, so back does not return to the login screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	private void initViews() {
		titleView.setText("账号信息");
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(appPrefs.getLastCityId())) {
					MainActivity.changeUserFlag = true;
					eventBus.post(new DisplayMenuFragmentEvent(
							MenuManager.MenuType.HOTEL_LIST));
					eventBus.post(new RefreshMenuEvent());
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					loginFragment.hideSoftInput();
					finish();
				}

			}
		});
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(appPrefs.getLastCityId())) {
					MainActivity.changeUserFlag = true;
					eventBus.post(new DisplayMenuFragmentEvent(
							MenuManager.MenuType.HOTEL_LIST));
					eventBus.post(new RefreshMenuEvent());
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					finish();
				}

			}
		});
	}

	private void initData() {
		// Runs after initViews, which is fine because the listeners read appPrefs only when
		// clicked.
		appPrefs = AppPrefs.get(LoginActivity.this);
	}

	/**
	 * Sends the user-action record to the server on a background thread. The request body is a
	 * JSON LogoutActionPost, and the URL carries common parameters plus an MD5 signKey of that
	 * body. The response stream is ignored.
	 */
	public class SaveUserActionTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {
			try {
				UrlBuilder urlBuilder = new UrlBuilder(
						APIConstant.USER_ACTION_URL);
				// AppUtil.getUrlBuilder returns the builder that is used from here on, so the
				// reassignment is needed.
				urlBuilder = AppUtil.getUrlBuilder(urlBuilder);
				LogoutActionPost logoutPost = new LogoutActionPost();
				if (User.currentUser().isLoggedIn()) {
					logoutPost.loginMobile = User.currentUser().mobile;
					logoutPost.userId = User.currentUser().userId;
				} else {
					// A user who is not logged in is identified only by the original user id, and
					// loginMobile stays unset.
					logoutPost.userId = User.currentUser().getOriginalUserId();
				}
				logoutPost.lastLogoutTime = appPrefs.getLastLogoutTime();
				logoutPost.clientCodeParam = app.clientCode;
				logoutPost.useCodeParam = app.useCode;
				logoutPost.useCodeVersionParam = app.useCodeVersion;
				// The signature is computed only after every field is set, since the digest covers
				// the same object that becomes the request body.
				urlBuilder.parameter("signKey",
						Md5Encrypt.getInstance().getMd5(logoutPost));
				String url = urlBuilder.buildUrl();

				HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(logoutPost);
				client.makeHTTPRequest(url, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {

							@Override
							public void onResponseReceived(InputStream response) {
							}

						});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O failure returns RESULT_IOERROR, while a missing resource is only printed
				// and still ends in RESULT_SUCCESS.
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

	}

}
