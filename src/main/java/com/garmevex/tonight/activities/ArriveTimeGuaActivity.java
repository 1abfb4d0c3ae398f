/*
 * Screen where a room order can be guaranteed with a credit card or placed directly, then created
 * on the server. onCreate reads the order request and room plan from intent extras and wires the
 * clicks. Tapping the guarantee area opens a credit-card dialog; its success callback copies the
 * card into the order, marks it guaranteed and starts CreateOrderTask. The confirm button starts
 * the same task without card data. The task posts the signed order as JSON, and on success
 * orderSuccess records guest details, stores the order locally for users who are not logged in,
 * and opens the success screen.
 */
package com.garmevex.tonight.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.db.GuestOrdersTable;
import com.garmevex.tonight.domain.CheckCreditCardRQ;
import com.garmevex.tonight.domain.CreateOrderRQ;
import com.garmevex.tonight.domain.HotelDetailResponse;
import com.garmevex.tonight.domain.OrderResponse;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.dialog.CreditCardDialog;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.entity.StringEntity;

public class ArriveTimeGuaActivity extends BaseActivity {

	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;
	@InjectView(id = R.id.title)
	private TextView titleView;
	@InjectView(id = R.id.gua_title)
	private TextView guaTitleView;
	@InjectView(id = R.id.gua_subtitle)
	private TextView guaSubtitleView;
	@InjectView(id = R.id.confirm)
	private Button confirmButton;
	@InjectView(id = R.id.gua_parent)
	private LinearLayout guaParent;
	/**
	 * Order request taken from the intent; the card callback changes it before it is signed and
	 * sent by CreateOrderTask.
	 */
	CreateOrderRQ orderRQ;
	HotelDetailResponse.RoomPlan room;
	/**
	 * Assigned by the response listener, read in onPostExecute and orderSuccess, and reset to null
	 * at the start of each task run.
	 */
	OrderResponse orderResponse;
	CreditCardDialog creditCardDialog;
	/**
	 * Stays null unless the card check succeeded, so orderSuccess can tell a guaranteed order from
	 * a confirm-button order.
	 */
	private CheckCreditCardRQ creditCardRQ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arrivetime_gua);
		Injector.injectInto(this);
		// findViews dereferences room.guaInfo, so the "room" extra must be present and carry
		// guarantee info.
		orderRQ = (CreateOrderRQ) getIntent().getSerializableExtra("orderRQ");
		room = (HotelDetailResponse.RoomPlan) getIntent().getSerializableExtra("room");
		findViews();
	}

	private void findViews() {
		guaParent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCreditCardDialog();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AsyncTaskExecutor.executeAsyncTask(new CreateOrderTask());
			}
		});
		guaTitleView.setText("房间保留至" + room.guaInfo.resvGuaHoldTime);
		titleView.setText(getIntent().getStringExtra("hotelName"));
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showCreditCardDialog() {
		// Created once, so repeated taps reuse the same dialog and delegate.
		if (creditCardDialog == null) {
			creditCardDialog = new CreditCardDialog(this);
			creditCardDialog
					.setDelegate(new CreditCardDialog.CreditCardDelegate() {
						@Override
						public void creditCardCheckedSuccess(
								CheckCreditCardRQ creditCardRQ) {
							ArriveTimeGuaActivity.this.creditCardRQ = creditCardRQ;
							orderRQ.updateCreditCard(ArriveTimeGuaActivity.this.creditCardRQ);
							// The signature in CreateOrderTask is computed from orderRQ, so these
							// fields must be set before the task starts.
							orderRQ.userHoldTime="0:00-4:00";
							orderRQ.isGua=true;
							creditCardDialog.dismiss();
							// 开始下单
							AsyncTaskExecutor.executeAsyncTask(new CreateOrderTask());
						}
					});
		}
		creditCardDialog.show();
	}

	class CreateOrderTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected void onPreExecute() {
			// Closed again in onPostExecute through closeProgressDialog, whatever the result.
			progressDialog = showProgress(ArriveTimeGuaActivity.this,
					"正在创建订单", "请稍候...", false, true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			orderResponse = null;
			try {
				UrlBuilder builder = new UrlBuilder(
						APIConstant.CREATE_ORDER_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// Signs with the MD5 of the whole order request, so any change to orderRQ after
				// this point would not match the signature.
				builder.parameter("signKey",Uri.encode(Md5Encrypt.getInstance().getMd5(orderRQ)));
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(orderRQ);
				// Parse errors are caught inside the listener, so a failed parse simply leaves
				// orderResponse null.
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(InputStream is) {
								try {
									orderResponse = client
											.parseAs(OrderResponse.class, is);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				// A missing or unparsable response is turned into an IOException and reported as a
				// network error.
				if (null == orderResponse) {
					throw new IOException();
				}

			} catch (IOException e) {
				e.printStackTrace();
				// Any result other than 1 closes the progress dialog and shows the network error.
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			if (result == Constant.RESULT_SUCCESS) {
				// A result code of 200 means the order was created; any other code shows the
				// server's message.
				if (orderResponse.code == 200) {
					orderSuccess();
				} else {
					new GarmeVexToast(ArriveTimeGuaActivity.this)
							.showToast(orderResponse.message);
				}
			} else {
				new GarmeVexToast(ArriveTimeGuaActivity.this).showNetErrorToast();
			}
		}
	}

	private void orderSuccess() {
		User.currentUser().setLastCheckInName(orderRQ.guestNames);
		User.currentUser().setLastCheckInPhone(orderRQ.contactTel);
		if (!User.currentUser().isLoggedIn()) {
			// 游客下单记录
			saveOrders();
		}
		Intent i = new Intent(this, OrderSuccessActivity.class);
		i.putExtra("orderId", orderResponse.result.cnfnum);
		// The success screen gets the hold status from the room plan, and isGua is true only on
		// the credit-card path.
		orderResponse.result.resvStatus=room.guaInfo.resvStatus;
		orderResponse.result.isGua = creditCardRQ != null;
		i.putExtra("orderResult", orderResponse.result);
		// A non-null coupon code tells the success screen that a coupon was used.
		if (orderRQ.ticketUsercode != null) {
			// 用了抵用券
			i.putExtra("usingCoupon", true);
		}		
		startActivity(i);
		// Finishing this screen keeps Back from returning to the already submitted order form.
		finish();
	}

	void saveOrders() {
		GuestOrdersTable ordersTable = new GuestOrdersTable(this);
		String today = (String) GarmeVexApp.getInstance().session
				.get("server_date");
		// A server date longer than ten characters is cut to its first ten; otherwise the device's
		// current date is formatted instead.
		if (today.length() > 10) {
			today = today.substring(0, 10);
		} else {
			today = DateHelper.formatDate(new Date());
		}
		ordersTable.insertOrder(orderResponse.result, today);
		// The table is closed right after the single insert.
		ordersTable.close();
	}
}
