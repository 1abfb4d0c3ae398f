/*
 * Shows one hotel order fetched from the backend and lets the user pay for it, cancel it or ask
 * for an invoice. onCreate reads the extras and wires the buttons, then load starts an OrderTask.
 * Its result goes to show, which fills the rows, picks which action buttons appear and stores the
 * order in orderDetail, which the pay, cancel and invoice handlers read. Cancelling and paying
 * also run as background tasks; on success they post events so the user info and order list
 * refresh, then reload this screen. Every backend call builds its owner fields with owner and goes
 * through post.
 */
package com.garmevex.tonight.activities;

import android.app.AlertDialog;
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
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CancelOrderResponse;
import com.garmevex.tonight.domain.DescriptionManager;
import com.garmevex.tonight.domain.HttpResponse;
import com.garmevex.tonight.domain.OrderDetailResponse;
import com.garmevex.tonight.domain.PayInfoRq;
import com.garmevex.tonight.domain.PayInfoResponse;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import payment.PaymentService;

/**
 * 订单详情: loads the order named by the "orderId" extra, and offers pay, cancel and invoice where
 * the order allows them.
 */
public class OrderDetailActivity extends BaseActivity {

	/**
	 * onActivityResult matches this code. It reloads only when GetInvoiceActivity returns with it.
	 */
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
	@InjectView(id = R.id.payBtn)
	private Button payBtn;
	@InjectView(id = R.id.cancelBtn)
	private Button cancelBtn;
	@InjectView(id = R.id.invoiceBtn)
	private Button invoiceBtn;

	/**
	 * Sent to the backend as orderNum. If the extra is missing or empty, load does nothing and the
	 * rows stay unfilled.
	 */
	private String orderId;
	/**
	 * Taken from the extra. When true, show always shows the coupon row, even if the order carries
	 * no ticket data.
	 */
	private boolean usingCoupon;
	/**
	 * When true, back() posts a RefreshMenuEvent before finishing.
	 */
	private boolean isFromNotificationCenter;
	private EventBus eventBus;
	/**
	 * Null until the first successful load. show sets it, and the cancel dialog, the pay task and
	 * the invoice intent read it; their buttons become visible only after that point.
	 */
	private OrderDetailResponse.OrderDetail orderDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		// Must run after setContentView, because the @InjectView fields are looked up in that
		// layout and the listeners below dereference them.
		Injector.injectInto(this);
		eventBus = EventBusManager.getInstance();
		orderId = getIntent().getStringExtra("orderId");
		usingCoupon = getIntent().getBooleanExtra("usingCoupon", false);
		isFromNotificationCenter = getIntent().getBooleanExtra("is_from_notification_center", false);

		titleView.setText("订单详情");
		// The title and the menu button both act as back, so they share one listener.
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		};
		titleView.setOnClickListener(back);
		menuBtn.setOnClickListener(back);
		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPayMethods();
			}
		});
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
				// The loaded order is passed whole under "orderDetail" for the invoice screen to
				// use.
				i.putExtra("orderDetail", orderDetail);
				startActivityForResult(i, INVOICE_REQUEST_CODE);
			}
		});
		load();
	}

	private void load() {
		if (!TextUtils.isEmpty(orderId)) {
			// false selects the detail call, not cancel. The empty array fills the unused params.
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
		// Back key goes through back() so the notification-center refresh is posted here too. The
		// key is not passed on to super.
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
		// Needs orderDetail loaded; the cancel button is visible only after show. Orders with
		// isGua get the warning text from DescriptionManager instead of the plain confirmation.
		String msg = orderDetail.isGua ? DescriptionManager.defaultManager().getGuaOrderCanelWarningMsg()
				: "确定要取消该订单吗?";
		LightDialog dialog = LightDialog.create(this, R.string.app_name, msg);
		dialog.setPositiveButton("取消订单", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// OrderTask(true) posts the cancel and, on success, reloads the detail.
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
	 * Offers the payment methods that the config turns on; the one picked is kept as the last
	 * payment method and pays the order.
	 */
	private void showPayMethods() {
		final GarmeVexApp app = GarmeVexApp.getInstance();
		final ArrayList<String> methods = app.getPayMethods();
		// names runs parallel to methods, so the index the dialog returns also picks the method
		// code. For example, [union, alipay] shows 银联 and 支付宝. Any code other than union or 99bill
		// is labelled 支付宝.
		String[] names = new String[methods.size()];
		for (int i = 0; i < names.length; i++) {
			String m = methods.get(i);
			names[i] = Constant.PAYMENT_UNION.equals(m) ? "银联" : Constant.PAYMENT_99BIL.equals(m) ? "快钱" : "支付宝";
		}
		new AlertDialog.Builder(this).setTitle("选择支付方式").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored on the app before paying starts, so the choice is kept even if payment
				// fails.
				app.lastPaytMethod = methods.get(which);
				AsyncTaskExecutor.executeAsyncTask(new PayTask(app.lastPaytMethod), new String[0]);
			}
		}).show();
	}

	/** A prepaid (LMBAR) order that is not paid yet. */
	private boolean waitsToPay(OrderDetailResponse.OrderDetail d) {
		// Either of the two LMBAR waiting codes counts as unpaid.
		return Constant.ROOMTYPE_RATECODE_ADVPAY.equals(d.priceCode)
				&& (Constant.LMBAR_WAIT2PAY.equals(d.status) || Constant.LMBAR_WAIT2PAY_0.equals(d.status));
	}

	/**
	 * Prepaid (LMBAR) orders can be cancelled only while unpaid; the others while waiting for or
	 * holding the hotel's confirmation. Cancelled (c) and finished (os) orders never.
	 */
	private boolean canCancel(OrderDetailResponse.OrderDetail d) {
		if (Constant.ROOMTYPE_RATECODE_ADVPAY.equals(d.priceCode)) {
			return waitsToPay(d);
		}
		// Orders that are not prepaid: only these two status codes allow cancelling.
		return Constant.LMBAR2_WAITCONFIRM.equals(d.status) || Constant.LMBAR2_PAIDSUCCESS.equals(d.status);
	}

	/**
	 * Same colours as the order list: waiting states orange, success green, the rest grey.
	 */
	private int colorFromStatus(String status) {
		// Backend status codes. Any code not listed here falls through to grey.
		if ("wc".equals(status) || "w".equals(status) || "o".equals(status) || "pc".equals(status)) {
			return R.color.app_orange;
		}
		return "s".equals(status) ? R.color.app_green : R.color.weak_text_color;
	}

	/**
	 * Sets the value and hides its labelled row when there is nothing to show.
	 */
	private void setRow(TextView view, String text) {
		// Each value TextView must sit directly inside its own row view, because the parent is
		// what gets hidden. For example, a null arriveTime hides the whole arrival row.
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
		// Concatenated rows such as this one and the dates never come out empty, so these rows
		// always show.
		setRow(roomNameView, d.roomName + " " + d.rooms + "间 (" + d.getOtherService() + ")");
		setRow(datesView, d.inDate + " 至 " + d.outDate);
		setRow(arriveTimeView, d.arriveTime);
		setRow(guestNameView, d.guestName);
		// Null parts are left out. With both null the text is "" and the row hides; with only a
		// name, the text is the name plus a space.
		setRow(contactView, (d.contactName == null ? "" : d.contactName + " ")
				+ (d.contactPhone == null ? "" : d.contactPhone));
		// The int cast drops the fraction, so 299.9 shows as ￥299.
		setRow(priceView, "￥" + (int) d.totalPrice);
		setRow(payMethodView, d.payMethodDesc);
		String coupon = null;
		// Shown when the extra flagged a coupon, or the order has a ticket code or a positive
		// amount. The amount line is added only above zero: ticketAmt 20 gives "返现券￥20" and a
		// newline before the description.
		if (usingCoupon || !TextUtils.isEmpty(d.ticketUsercode) || d.ticketAmt > 0) {
			coupon = (d.ticketAmt > 0 ? "返现券￥" + (int) d.ticketAmt + "\n" : "")
					+ DescriptionManager.defaultManager().getOrderDetailTicketDesc();
		}
		setRow(couponView, coupon);
		setRow(guaDescView, d.resvGuaDesc);
		setRow(cxlDescView, d.resvCxlDesc);
		setRow(specialWarnView, d.specialWarn);
		// Pay only for unpaid prepaid orders, cancel per canCancel, and invoice per the backend's
		// invoiceFlg.
		payBtn.setVisibility(waitsToPay(d) ? View.VISIBLE : View.GONE);
		cancelBtn.setVisibility(canCancel(d) ? View.VISIBLE : View.GONE);
		invoiceBtn.setVisibility(d.invoiceFlg ? View.VISIBLE : View.GONE);
	}

	/**
	 * Loads the detail, or with cancel set cancels the order, for orderId.
	 */
	class OrderTask extends AsyncTask<String, String[], Integer> {
		/**
		 * Chooses the endpoint, the response class and the progress text.
		 */
		private boolean cancel;
		/**
		 * Set in doInBackground and read in onPostExecute on the UI thread after the call
		 * finishes.
		 */
		private HttpResponse response;

		OrderTask(boolean cancel) {
			this.cancel = cancel;
		}

		@Override
		protected void onPreExecute() {
			// Stored in the shared progressDialog so closeProgressDialog in onPostExecute can
			// dismiss it.
			progressDialog = showProgress(OrderDetailActivity.this, cancel ? "正在取消" : "正在加载", "请稍候...", false, true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// The owner fields and orderNum go in the body. The query map is empty, so signKey
				// is the only added parameter.
				HashMap<String, String> body = owner();
				body.put("orderNum", orderId);
				response = post(cancel ? APIConstant.ORDER_CANCEL_URL : APIConstant.ORDER_DETAIL_URL, body, new HashMap<String, String>(),
						cancel ? CancelOrderResponse.class : OrderDetailResponse.class);
			} catch (IOException e) {
				e.printStackTrace();
				// Any IOException, including post's "no parsed answer", ends here as
				// RESULT_IOERROR.
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			// Transport failure is checked first, then the backend code; response is read only
			// after both pass.
			if (result != Constant.RESULT_SUCCESS) {
				new GarmeVexToast(OrderDetailActivity.this).showToast("网络不给力,请稍候再试");
			} else if (response.code != 200) {
				new GarmeVexToast(OrderDetailActivity.this).showToast(response.message);
			} else if (cancel) {
				new GarmeVexToast(OrderDetailActivity.this).showToast("订单已取消");
				eventBus.post(new GetUserInfoEvent());
				eventBus.post(new RefreshOrderListEvent());
				// Reloading shows the cancelled status and hides the buttons that no longer apply.
				load();
			} else if (((OrderDetailResponse) response).result != null) {
				show(((OrderDetailResponse) response).result);
			}
		}
	}

	/**
	 * Pays the order with a method: the backend signs the payment (payInfo), the payment service
	 * takes that signKey, and once paid the backend is told (paySuccessNotifyApp). The result is
	 * 1 paid, 0 not paid, -1 refused by the backend (its message in response), -2 no answer.
	 */
	class PayTask extends AsyncTask<String, String[], Integer> {
		private String method;
		private HttpResponse response;

		PayTask(String method) {
			this.method = method;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = showProgress(OrderDetailActivity.this, "正在支付", "请稍候...", false, true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				PayInfoRq rq = new PayInfoRq();
				rq.orderNum = orderId;
				// Amount comes from the loaded order, so paying requires a prior load; the pay
				// button appears only after one.
				rq.amount = orderDetail.totalPrice;
				rq.payMethod = method;
				if (Constant.PAYMENT_ALIPAY.equals(method)) {
					// Only alipay gets reqSource "3"; other methods leave it unset.
					rq.reqSource = "3";
				}
				// Unlike the other calls, the request object is the body and the owner fields
				// travel in the query string.
				response = post(APIConstant.PAY_INFO_URL, rq, owner(), PayInfoResponse.class);
				// Read before the code check, but used only once the check passes.
				PayInfoResponse.Sign sign = ((PayInfoResponse) response).result;
				if (response.code != 200) {
					return -1;
				}
				// Three cases give 0 and skip the notify call: no sign, a sign whose status is
				// false, or PaymentService.pay returning false.
				if (sign == null || !sign.getStatus() || !PaymentService.pay(method, sign.signKey)) {
					return 0;
				}
				HashMap<String, String> body = owner();
				body.put("orderNum", orderId);
				body.put("payMethod", method);
				body.put("signKey", sign.signKey);
				// The notify call carries the same signKey the payment service used.
				response = post(APIConstant.PAY_SUCCESS_URL, body, new HashMap<String, String>(), HttpResponse.class);
				// If the backend refuses the notify, the result is -1 even though the payment
				// service reported success. The message then comes from this second response.
				return response.code != 200 ? -1 : 1;
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			GarmeVexToast toast = new GarmeVexToast(OrderDetailActivity.this);
			if (result == -2) {
				toast.showToast("网络不给力,请稍候再试");
			} else if (result == -1) {
				// Shows the message of whichever call was refused, payInfo or the notify.
				toast.showToast(response.message);
			} else if (result == 0) {
				toast.showToast("支付未完成，订单仍待支付");
			} else {
				toast.showToast("支付成功");
				eventBus.post(new GetUserInfoEvent());
				eventBus.post(new RefreshOrderListEvent());
				// Reloading lets the detail show the new status, and drops the pay button once the
				// backend no longer reports the order as waiting to pay.
				load();
			}
		}
	}

	/** Who the order belongs to, as the backend knows them: the logged-in mobile, else the guest's id. */
	private static HashMap<String, String> owner() {
		// Exactly one key is set, never both. Every call builds a fresh map, so callers may add
		// fields to it.
		HashMap<String, String> owner = new HashMap<String, String>();
		if (User.currentUser().isLoggedIn())
			owner.put("loginMobile", User.currentUser().getMobile());
		else
			owner.put("userId", User.currentUser().getOriginalUserId());
		return owner;
	}

	/**
	 * Posts body, signed, to an endpoint of the backend, with the query's parameters, and parses
	 * the answer as type.
	 */
	private static HttpResponse post(String api, Object body, Map<String, String> query, final Class<? extends HttpResponse> type) throws IOException {
		// The builder is passed through AppUtil.getUrlBuilder before the query entries and signKey
		// are added.
		UrlBuilder builder = AppUtil.getUrlBuilder(new UrlBuilder(api));
		for (Map.Entry<String, String> q : query.entrySet()) {
			builder.parameter(q.getKey(), q.getValue());
		}
		// signKey is the Md5Encrypt digest of the same body object that is sent as the JSON
		// entity, URL-encoded for the query.
		builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(body)));
		final HttpJsonPost client = new HttpJsonPost();
		// A one-element array lets the anonymous listener hand the parsed response back, since
		// captured locals must be final.
		final HttpResponse[] response = new HttpResponse[1];
		client.makeHTTPRequest(builder.buildUrl(), null, client.objToEntity(body), new CommHttpClient.OnResponseReceivedListener() {
			@Override
			public void onResponseReceived(InputStream in) {
				try {
					response[0] = client.parseAs(type, in);
				} catch (Exception e) {
					// Parse errors are swallowed here; the null check below reports them.
					e.printStackTrace();
				}
			}
		});
		// If no parsed response was stored by the time makeHTTPRequest returns, the call fails as
		// IOException. Callers therefore see a bad parse and no answer alike.
		if (response[0] == null) {
			throw new IOException();
		}
		return response[0];
	}
}
