package com.garmevex.tonight.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CancelOrderResponse;
import com.garmevex.tonight.domain.DescriptionManager;
import com.garmevex.tonight.domain.HttpResponse;
import com.garmevex.tonight.domain.OrderDetailResponse;
import com.garmevex.tonight.domain.event.RefreshOrderListEvent;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * 订单详情: loads the order named by the "orderId" extra, and offers cancel and invoice where the
 * order allows them.
 */
public class OrderDetailActivity extends BaseActivity {

	private static final int INVOICE_REQUEST_CODE = 1;

	@InjectView(id = R.id.title)
	private TextView titleView;
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;
	@InjectView(id = R.id.status)
	private TextView statusView;
	@InjectView(id = R.id.orderNum)
	private TextView orderNumView;
	@InjectView(id = R.id.hotelName)
	private TextView hotelNameView;
	@InjectView(id = R.id.hotelAddress)
	private TextView hotelAddressView;
	@InjectView(id = R.id.hotelPhone)
	private TextView hotelPhoneView;
	@InjectView(id = R.id.roomName)
	private TextView roomNameView;
	@InjectView(id = R.id.dates)
	private TextView datesView;
	@InjectView(id = R.id.arriveTime)
	private TextView arriveTimeView;
	@InjectView(id = R.id.guestName)
	private TextView guestNameView;
	@InjectView(id = R.id.contact)
	private TextView contactView;
	@InjectView(id = R.id.price)
	private TextView priceView;
	@InjectView(id = R.id.payMethod)
	private TextView payMethodView;
	@InjectView(id = R.id.coupon)
	private TextView couponView;
	@InjectView(id = R.id.guaDesc)
	private TextView guaDescView;
	@InjectView(id = R.id.cxlDesc)
	private TextView cxlDescView;
	@InjectView(id = R.id.specialWarn)
	private TextView specialWarnView;
	@InjectView(id = R.id.cancelBtn)
	private Button cancelBtn;
	@InjectView(id = R.id.invoiceBtn)
	private Button invoiceBtn;

	private String orderId;
	private boolean usingCoupon;
	private boolean isFromNotificationCenter;
	private EventBus eventBus;
	private OrderDetailResponse.OrderDetail orderDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		Injector.injectInto(this);
		eventBus = EventBusManager.getInstance();
		orderId = getIntent().getStringExtra("orderId");
		usingCoupon = getIntent().getBooleanExtra("usingCoupon", false);
		isFromNotificationCenter = getIntent().getBooleanExtra("is_from_notification_center", false);

		titleView.setText("订单详情");
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		};
		titleView.setOnClickListener(back);
		menuBtn.setOnClickListener(back);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancelDialog();
			}
		});
		invoiceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrderDetailActivity.this, GetInvoiceActivity.class);
				i.putExtra("orderDetail", orderDetail);
				startActivityForResult(i, INVOICE_REQUEST_CODE);
			}
		});
		load();
	}

	private void load() {
		if (!TextUtils.isEmpty(orderId)) {
			AsyncTaskExecutor.executeAsyncTask(new OrderTask(false), new String[0]);
		}
	}

	/**
	 * Opened from the notification center, leaving refreshes the menu as the other detail screens
	 * do.
	 */
	private void back() {
		if (isFromNotificationCenter) {
			if (User.currentUser().isLoggedIn()) {
				eventBus.post(new RefreshMenuEvent(5));
			} else {
				eventBus.post(new RefreshMenuEvent(3));
			}
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// GetInvoiceActivity answers 100 once the invoice request was accepted.
		if (requestCode == INVOICE_REQUEST_CODE && resultCode == 100) {
			load();
		}
	}

	private void showCancelDialog() {
		String msg = orderDetail.isGua ? DescriptionManager.defaultManager().getGuaOrderCanelWarningMsg()
				: "确定要取消该订单吗?";
		LightDialog dialog = LightDialog.create(this, R.string.app_name, msg);
		dialog.setPositiveButton("取消订单", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				AsyncTaskExecutor.executeAsyncTask(new OrderTask(true), new String[0]);
			}
		});
		dialog.setNegativeButton("再想想", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Prepaid (LMBAR) orders can be cancelled only while unpaid; the others while waiting for or
	 * holding the hotel's confirmation. Cancelled (c) and finished (os) orders never.
	 */
	private boolean canCancel(OrderDetailResponse.OrderDetail d) {
		if (Constant.ROOMTYPE_RATECODE_ADVPAY.equals(d.priceCode)) {
			return Constant.LMBAR_WAIT2PAY.equals(d.status) || Constant.LMBAR_WAIT2PAY_0.equals(d.status);
		}
		return Constant.LMBAR2_WAITCONFIRM.equals(d.status) || Constant.LMBAR2_PAIDSUCCESS.equals(d.status);
	}

	/**
	 * Same colours as the order list: waiting states orange, success green, the rest grey.
	 */
	private int colorFromStatus(String status) {
		if ("wc".equals(status) || "w".equals(status) || "o".equals(status) || "pc".equals(status)) {
			return R.color.app_orange;
		}
		return "s".equals(status) ? R.color.app_green : R.color.weak_text_color;
	}

	/**
	 * Sets the value and hides its labelled row when there is nothing to show.
	 */
	private void setRow(TextView view, String text) {
		view.setText(text);
		((View) view.getParent()).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	private void show(OrderDetailResponse.OrderDetail d) {
		orderDetail = d;
		statusView.setText(d.statusDesc);
		statusView.setTextColor(getResources().getColor(colorFromStatus(d.status)));
		setRow(orderNumView, d.cnfnum);
		setRow(hotelNameView, d.hotelName);
		setRow(hotelAddressView, d.hotelAddress);
		setRow(hotelPhoneView, d.hotelPhone);
		setRow(roomNameView, d.roomName + " " + d.rooms + "间 (" + d.getOtherService() + ")");
		setRow(datesView, d.inDate + " 至 " + d.outDate);
		setRow(arriveTimeView, d.arriveTime);
		setRow(guestNameView, d.guestName);
		setRow(contactView, (d.contactName == null ? "" : d.contactName + " ")
				+ (d.contactPhone == null ? "" : d.contactPhone));
		setRow(priceView, "￥" + (int) d.totalPrice);
		setRow(payMethodView, d.payMethodDesc);
		String coupon = null;
		if (usingCoupon || !TextUtils.isEmpty(d.ticketUsercode) || d.ticketAmt > 0) {
			coupon = (d.ticketAmt > 0 ? "返现券￥" + (int) d.ticketAmt + "\n" : "")
					+ DescriptionManager.defaultManager().getOrderDetailTicketDesc();
		}
		setRow(couponView, coupon);
		setRow(guaDescView, d.resvGuaDesc);
		setRow(cxlDescView, d.resvCxlDesc);
		setRow(specialWarnView, d.specialWarn);
		cancelBtn.setVisibility(canCancel(d) ? View.VISIBLE : View.GONE);
		invoiceBtn.setVisibility(d.invoiceFlg ? View.VISIBLE : View.GONE);
	}

	/**
	 * Loads the detail, or with cancel set cancels the order, for orderId.
	 */
	class OrderTask extends AsyncTask<String, String[], Integer> {
		private boolean cancel;
		private HttpResponse response;

		OrderTask(boolean cancel) {
			this.cancel = cancel;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = showProgress(OrderDetailActivity.this, cancel ? "正在取消" : "正在加载", "请稍候...", false, true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(cancel ? APIConstant.ORDER_CANCEL_URL : APIConstant.ORDER_DETAIL_URL);
				builder = AppUtil.getUrlBuilder(builder);
				HashMap<String, String> body = new HashMap<String, String>();
				body.put("orderNum", orderId);
				if (User.currentUser().isLoggedIn())
					body.put("loginMobile", User.currentUser().getMobile());
				else
					body.put("userId", User.currentUser().getOriginalUserId());
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(body)));
				String url = builder.buildUrl();

				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(body);
				final Class<? extends HttpResponse> type = cancel ? CancelOrderResponse.class : OrderDetailResponse.class;
				client.makeHTTPRequest(url, null, entity, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream in) {
						try {
							response = client.parseAs(type, in);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				if (response == null) {
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			if (result != 1) {
				new GarmeVexToast(OrderDetailActivity.this).showToast("网络不给力,请稍候再试");
			} else if (response.code != 200) {
				new GarmeVexToast(OrderDetailActivity.this).showToast(response.message);
			} else if (cancel) {
				new GarmeVexToast(OrderDetailActivity.this).showToast("订单已取消");
				eventBus.post(new GetUserInfoEvent());
				eventBus.post(new RefreshOrderListEvent());
				load();
			} else if (((OrderDetailResponse) response).result != null) {
				show(((OrderDetailResponse) response).result);
			}
		}
	}
}
