/*
 * Shows a cashback coupon whose amount and package code arrive as intent extras, and adds it to
 * the user's account. A GetPushAmountEvent on the event bus starts the claim: a logged-in user
 * goes straight to getCoupon, otherwise a LoginFragment replaces the coupon container and its
 * callback calls getCoupon. AddCouponTask builds a query map, signs it, posts it as JSON and
 * parses the reply into the addCouponResponse field. onPostExecute reads that field, shows a
 * toast, posts refresh events and finishes. Leaving by the title or the back key posts
 * RefreshMenuEvent 5 when logged in and 3 otherwise.
 */
package com.garmevex.tonight.activities;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.Subscribe;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseFragmentActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.AddCouponResponse;
import com.garmevex.tonight.domain.CouponResponse;
import com.garmevex.tonight.domain.LoginRS;
import com.garmevex.tonight.domain.event.GetPushAmountEvent;
import com.garmevex.tonight.domain.event.RefreshCouponListEvent;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.fragment.LoginFragment;
import com.garmevex.tonight.fragment.ReceiveCouponFragment;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

public class GetCouponActivity extends BaseFragmentActivity {

	@InjectView(id = R.id.title)
	private TextView titleView;

	@InjectView(id = R.id.btn_receive)
	private TextView couponAddButton;

	@InjectView(id = R.id.coupon_amount)
	private TextView couponAmount;

	/**
	 * Injected along with the views in onCreate; initViews reads pushAmount, so injection has to
	 * come first.
	 */
	@InjectExtra(key = PACKAGE_CODE)
	private String packageCode;

	@InjectExtra(key = PUSH_AMOUNT)
	private String pushAmount;

	@InjectView(id = R.id.coupon_desc)
	private TextView couponDescTextView;

	public static final String PACKAGE_CODE = "package_code";
	public static final String IS_FROM_PUSH = "is_from_push";
	public static final String PUSH_AMOUNT = "push_amount";

	private ReceiveCouponFragment couponFragment;

	private LoginFragment loginFragment;

	private AddCouponResponse addCouponResponse;

	private CouponResponse couponResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_coupon);
		Injector.injectInto(this);
		initViews();
		// The fragment lives in the R.id.coupon container, the same container that
		// showLoginFragment later replaces.
		couponFragment = (ReceiveCouponFragment) getSupportFragmentManager().findFragmentById(R.id.coupon);
	}

	private void initViews() {
		titleView.setText("领取返现券");
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (User.currentUser().isLoggedIn()) {
					eventBus.post(new RefreshMenuEvent(5));
				} else {
					eventBus.post(new RefreshMenuEvent(3));
				}
				finish();
			}
		});

		couponAmount.setText("￥" + pushAmount);
		couponDescTextView.setText("成功入住即返￥" + pushAmount);
	}

	/**
	 * Runs whenever a GetPushAmountEvent is posted on eventBus and picks the claim path from the
	 * current login state.
	 */
	@Subscribe
	public void onGetPushAmountEvent(GetPushAmountEvent event) {
		if (User.currentUser().isLoggedIn()) {
			getCoupon();
		} else {
			showLoginFragment();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (User.currentUser().isLoggedIn()) {
				eventBus.post(new RefreshMenuEvent(5));
			} else {
				eventBus.post(new RefreshMenuEvent(3));
			}
			finish();
			// The back key posts the same menu event as a title tap and finishes without passing
			// the key to super.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showLoginFragment() {
		LoginFragment fragment = new LoginFragment();
		fragment.setLoginDelegate(new LoginFragment.LoginInterface() {

			@Override
			public void loginResult(User u, LoginRS loginRS, boolean success) {
				// getCoupon runs on every login result; the user, loginRS and success arguments
				// are not read.
				getCoupon();
			}
		});
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.coupon, fragment);
		ft.setCustomAnimations(R.anim.slide_in_top, 0);
		ft.addToBackStack(null);
		// Allowing state loss lets the commit go through even after the activity has saved its
		// state, as can happen when an event arrives late, at the cost of the transaction not
		// being restored.
		ft.commitAllowingStateLoss();
	}
	
	public void getCoupon() {
		AddCouponTask addCouponTask = new AddCouponTask();
		// The package code travels to the task as params[0].
		AsyncTaskExecutor.executeAsyncTask(addCouponTask, packageCode);
	}

	class AddCouponTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.ADD_COUPON_URL);
				builder = AppUtil.getUrlBuilder(builder);
				HashMap<String, String> queries = new HashMap<String, String>();
				// The mobile number is sent as userId; the map is both signed here and serialised
				// as the request body.
				queries.put("userId", User.currentUser().mobile);
				queries.put("packageCode", params[0]);
				queries.put("clientCodeParam", "GARMEVEX");
				queries.put("useCodeParam", "ANDROID");

				String signKey = Md5Encrypt.getInstance().getMd5(queries);
				// The signature is URI-encoded before it goes into the query string.
				builder.parameter("signKey", Uri.encode(signKey));
				String urlString = builder.buildUrl();

				// 字符串序列化
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(queries);
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream responseContent) {
						try {
							// A parse failure is only logged, which leaves the field as it was.
							addCouponResponse = client.parseAs(AddCouponResponse.class, responseContent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// A missing parsed reply is turned into an IOException so that it takes the same
				// RESULT_IOERROR path as a network failure.
				if (addCouponResponse == null) {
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
			closeProgressDialog();
			// On RESULT_IOERROR nothing here runs, so the screen stays open without a message.
			if (result == Constant.RESULT_SUCCESS && addCouponResponse != null) {
				// Code 200 shows the local success text; any other code shows the server's
				// message. Both cases then refresh the user info, menu and coupon list and close
				// the screen.
				if (addCouponResponse.code == 200) {
					new GarmeVexToast(GetCouponActivity.this).showToast(GetCouponActivity.this.getResources().getString(R.string.add_coupon_success));
				} else {
					new GarmeVexToast(GetCouponActivity.this).showToast(addCouponResponse.message);
				}
				eventBus.post(new GetUserInfoEvent());
				if (User.currentUser().isLoggedIn()) {
					eventBus.post(new RefreshMenuEvent(5));
				} else {
					eventBus.post(new RefreshMenuEvent(3));
				}
				eventBus.post(new RefreshCouponListEvent());
				GetCouponActivity.this.finish();
			}
		}
	}

}
