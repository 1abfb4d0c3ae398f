/*
 * Shows one cash-back coupon's end date, description, amount and status. The data comes from a
 * CouponResult passed as the "coupon" extra, which is shown at once. When that extra is absent,
 * GetCouponDetailTask fetches the coupon by the "ticketUserCode" extra and shows the first rule of
 * the first result. When the screen was opened from the notification center, leaving by the title
 * or by Back posts a RefreshMenuEvent on the shared event bus. The activity registers with that
 * bus in onCreate and unregisters in onDestroy.
 */
package com.garmevex.tonight.activities;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CouponDetailPost;
import com.garmevex.tonight.domain.CouponDetailResponse;
import com.garmevex.tonight.domain.CouponResult;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;

public class CouponDetailActivity extends BaseActivity {

	@InjectView(id = R.id.title)
	private TextView titleView;
	
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;
	
	@InjectView(id = R.id.date)
	private TextView dateView;
	
	@InjectView(id = R.id.desc)
	private TextView descView;
	
	@InjectView(id = R.id.amount)
	private TextView amountView;
	
	@InjectExtra(key = "coupon")
	private CouponResult coupon;
	/**
	 * Used only when coupon is null; if both are absent or the code is empty, the views keep their
	 * layout defaults.
	 */
	@InjectExtra(key = "ticketUserCode")
	private String ticketUserCode;
	@InjectView(id = R.id.status)
	private TextView statusView;
	
	public static final String IS_FROM_NOTIFICATION_CENTER = "is_from_notification_center";
	/**
	 * Read directly from the intent with a default of false instead of being injected.
	 */
	private boolean isFromNotificationCenter;
	
	private EventBus eventBus;
	
	private CouponDetailResponse couponDetailResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_detail);
		Injector.injectInto(this);
		eventBus = EventBusManager.getInstance();
		eventBus.register(this);
		isFromNotificationCenter = getIntent().getBooleanExtra(IS_FROM_NOTIFICATION_CENTER, false);
		titleView.setText("返现券");
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only when opened from the notification center, leaving posts RefreshMenuEvent(5)
				// if logged in and RefreshMenuEvent(3) otherwise. menuBtn skips this.
				if(isFromNotificationCenter) {
					if(User.currentUser().isLoggedIn()) {
						eventBus.post(new RefreshMenuEvent(5));
					} else {
						eventBus.post(new RefreshMenuEvent(3));
					}
				}
				CouponDetailActivity.this.finish();
			}});
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CouponDetailActivity.this.finish();
			}});
		//获取优惠券详情
		if(coupon != null) {
			dateView.setText(coupon.getEndDate());
			descView.setText(coupon.getTicketRuledesc());
			amountView.setText("￥" + coupon.ticketAmt);
			updateStatus(coupon.status);
		} else {
			if(!TextUtils.isEmpty(ticketUserCode)) {
				Log.i(TAG, "ticketUserCode="+ticketUserCode);
				// The code is passed as the task's only parameter and read back as params[0].
				AsyncTaskExecutor.executeAsyncTask(new GetCouponDetailTask(), new String[]{ticketUserCode});
			}
		}
	}

	/**
	 * Maps status 0 to 3 to labels, and only status 0 recolors the text to app_green; any other
	 * value leaves the status text as it was.
	 */
	private void updateStatus(int status) {
		if(status == 0) {
			statusView.setText("可用");
			statusView.setTextColor(getResources().getColor(R.color.app_green));
		} else if(status == 1) {
			statusView.setText("未生效");
		} else if(status == 2) {
			statusView.setText("已过期");
		} else if(status == 3) {
			statusView.setText("已使用");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back repeats the title's notification-center events, finishes the activity and returns
		// false without calling super; every other key goes to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(isFromNotificationCenter) {
				if(User.currentUser().isLoggedIn()) {
					eventBus.post(new RefreshMenuEvent(5));
				} else {
					eventBus.post(new RefreshMenuEvent(3));
				}
			}
			finish();
			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}

	class GetCouponDetailTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				CouponDetailPost dataPost = new CouponDetailPost();
				dataPost.loginMobile = User.currentUser().mobile;
				// Sent as ticketUserCodes, holding the single code from the intent extra.
				dataPost.ticketUserCodes = params[0];
				UrlBuilder builder = new UrlBuilder(
						APIConstant.COUPON_DETAIL_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// The MD5 of the request body is URI-encoded before it is added as the signKey
				// query parameter.
				builder.parameter("signKey",
						Uri.encode(Md5Encrypt.getInstance().getMd5(dataPost)));
				String urlString = builder.buildUrl();

				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(dataPost);
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(InputStream response) {
								// Any parse exception is only printed, so couponDetailResponse
								// stays null and the check below reports RESULT_IOERROR.
								try {
									couponDetailResponse = client.parseAs(
											CouponDetailResponse.class,
											response);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				if (couponDetailResponse == null) {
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
			// Each nested list is checked before get(0). For example, a reply with one result
			// whose ticketRules list is empty leaves all the views unchanged rather than failing.
			if (result == Constant.RESULT_SUCCESS && couponDetailResponse.result != null 
					&& couponDetailResponse.result.size() > 0 
					&& couponDetailResponse.result.get(0).ticketRules != null 
					&& couponDetailResponse.result.get(0).ticketRules.size() > 0) {
				dateView.setText(couponDetailResponse.result.get(0).ticketRules.get(0).endDate);
				descView.setText(couponDetailResponse.result.get(0).ticketRules.get(0).ticketRuledesc);
				amountView.setText("￥" + couponDetailResponse.result.get(0).ticketAmt);
				updateStatus(couponDetailResponse.result.get(0).status);
			}
		}
	}
}
