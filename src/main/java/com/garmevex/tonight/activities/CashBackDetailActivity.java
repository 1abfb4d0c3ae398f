/*
 * Shows the details of one cash-back or withdrawal record passed in as an intent extra, and lets
 * the user appeal a failed one. onCreate injects the extra and the views, hides the root, wires
 * the close handlers, then initData registers with the event bus and starts GetCashBackDetailTask.
 * The task's listener stores the server reply in the shared cashDetailData field; onPostExecute
 * fills the rows from it and reveals the root. For a failed record, updateAppealStatus may show an
 * appeal link that opens a room-number dialog, which starts OrderFeedBackTask; a 200 reply marks
 * the record appealed and redraws the link.
 */
package com.garmevex.tonight.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.garmevex.tonight.domain.CashBackDetailPost;
import com.garmevex.tonight.domain.CashBackResponse;
import com.garmevex.tonight.domain.CashDetailData;
import com.garmevex.tonight.domain.HttpResponse;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

public class CashBackDetailActivity extends BaseActivity {
	/**
	 * Intent extra key for the record; Injector fills item from it, and initViews and initData
	 * read item without a null check, so the extra must be present.
	 */
	public static final String CASH_BACK_ITEM = "cash_back_item";
	/**
	 * Boolean extra read in initData; when true, leaving through the title or the back key posts a
	 * menu refresh event first.
	 */
	public static final String IS_FROM_NOTIFICATION_CENTER = "is_from_notification_center";

	/**
	 * Values of result.applyType that choose which payout rows onPostExecute shows; any other
	 * value hides all five rows.
	 */
	private static final int BANK_TYPE = 1;
	private static final int ALIPAY_TYPE = 2;
	private static final int MOBILE_TYPE = 3;

	@InjectExtra(key = CASH_BACK_ITEM)
	private CashBackResponse.CashBackItem item;

	@InjectView(id = R.id.root)
	private LinearLayout root;

	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;

	@InjectView(id = R.id.title)
	private TextView titleView;
	@InjectView(id = R.id.id_title)
	private TextView idTitleView;

	@InjectView(id = R.id.hotel)
	private TextView hotelNameView;

	@InjectView(id = R.id.bankAccountNameRow)
	private RelativeLayout bankAccountNameRow;

	@InjectView(id = R.id.mobileRow)
	private RelativeLayout mobileRow;

	@InjectView(id = R.id.alipayAccountNameRow)
	private RelativeLayout alipayAccountNameRow;

	@InjectView(id = R.id.cardNumRow)
	private RelativeLayout cardNumRow;
	
	@InjectView(id = R.id.bankInfoRow)
	private RelativeLayout bankInfoRow;

	@InjectView(id = R.id.hotelRow)
	private LinearLayout hotelRow;

	/**
	 * Request body built from the record's sn and orderNum and the current user's mobile; the same
	 * object is also hashed for signKey.
	 */
	private CashBackDetailPost dataPost;
	/**
	 * Null until a load succeeds; written by the response listener on the task's worker thread,
	 * then read on the main thread by onPostExecute, updateAppealStatus and the appeal dialog.
	 */
	private CashDetailData cashDetailData;
	private EventBus eventBus;
	private boolean isFromNotificationCenter;
	/**
	 * Kept so the title and menu handlers can cancel a load that is still running before they
	 * finish the activity.
	 */
	private GetCashBackDetailTask task;
	private String orderId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_back_detail);
		// Must follow setContentView so the view ids resolve, and precede initViews, which
		// dereferences item and the injected views.
		Injector.injectInto(this);
		
		// The root becomes visible only in a successful onPostExecute; after a failed load it
		// stays hidden.
		root.setVisibility(View.INVISIBLE);

		initViews();
		// Sets eventBus, which the title listener uses; this works because clicks can only arrive
		// after onCreate returns.
		initData();
	}

	private void initViews() {
		// Type 0 is a cash-back record (title "cash-back history", hotel row shown, label "order
		// number"); type 1 is a withdrawal (title "withdrawal history", no hotel row, label
		// "application number"). Other values keep the layout defaults.
		if (item.type == 0) {
			titleView.setText("返现历史记录");
			hotelRow.setVisibility(View.VISIBLE);
			idTitleView.setText("订单号");
		} else if (item.type == 1) {
			titleView.setText("提现历史记录");
			hotelRow.setVisibility(View.GONE);
			idTitleView.setText("申请号");
			
		}
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A cancelled AsyncTask skips onPostExecute, so the load does not fill views of a
				// finishing activity.
				if (task != null) {
					task.cancel(true);
				}
				// Picks the refresh event by login state: 5 when logged in, otherwise 3.
				if (isFromNotificationCenter) {
					if (User.currentUser().isLoggedIn()) {
						eventBus.post(new RefreshMenuEvent(5));
					} else {
						eventBus.post(new RefreshMenuEvent(3));
					}
				}

				finish();
			}
		});

		// Unlike the title and the back key, this close path posts no refresh event.
		menuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (task != null) {
					task.cancel(true);
				}

				finish();
			}

		});
	}

	private void initData() {
		eventBus = EventBusManager.getInstance();
		// Paired with unregister in onDestroy.
		eventBus.register(this);

		isFromNotificationCenter = getIntent().getBooleanExtra(IS_FROM_NOTIFICATION_CENTER,
				false);

		dataPost = new CashBackDetailPost();
		dataPost.sn = item.sn;
		dataPost.orderNum = item.orderNum;
		dataPost.loginMobile = User.currentUser().mobile;

		task = new GetCashBackDetailTask(dataPost);
		progressingTask = task;

		// A single null argument; doInBackground ignores its params and uses the dataPost passed
		// to the constructor.
		AsyncTaskExecutor.executeAsyncTask(task, new String[] { null });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDownResult;
		// Back returns false even though it finishes the activity; every other key is left to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownResult = false;
			if (isFromNotificationCenter) {
				if (User.currentUser().isLoggedIn()) {
					eventBus.post(new RefreshMenuEvent(5));
				} else {
					eventBus.post(new RefreshMenuEvent(3));
				}
			}
			finish();
		} else {
			onKeyDownResult = super.onKeyDown(keyCode, event);
		}
		return onKeyDownResult;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}

	private void showAppealDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory
				.inflate(R.layout.dialog_appeal, null);
		final EditText contentView = (EditText) textEntryView
				.findViewById(R.id.content);
		// The title asks for the room number the user stayed in.
		final AlertDialog dialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog))
				.setTitle("请提供您入住的房间号码").setView(textEntryView)
				.setPositiveButton(R.string.confirm, null)
		 .setNegativeButton(R.string.app_cancel,
		 new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {
		 dialog.cancel();
		 }
		 })
				.create();
		dialog.show();
		
		// Forces the soft keyboard open once the field takes focus.
		contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String content = contentView.getText().toString();
				// Empty input shows a "please enter room number" toast and leaves the dialog open;
				// otherwise the loaded order number and the text are sent.
				if (content == null || content.length() == 0) {
					toast("请输入房间号");
				} else {
					// cashDetailData.result is present here, since the appeal link is only wired
					// after a load that returned a result.
					orderId = cashDetailData.result.orderNum;
					AsyncTaskExecutor.executeAsyncTask(
							new OrderFeedBackTask(),
							new String[] { orderId, content });
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Called from onPostExecute for status 2 and again after a successful appeal. The view is made
	 * visible first, so an orderFeedbackType other than 0, 1 or 2 leaves it visible with its
	 * layout text.
	 */
	private void updateAppealStatus() {
		if (cashDetailData != null && cashDetailData.result != null) {
			TextView appealView = (TextView) findViewById(R.id.appeal);
			appealView.setVisibility(View.VISIBLE);
			int appealStatus = cashDetailData.result.orderFeedbackType;
			switch (appealStatus) {
			// 1可申诉 2已申诉 0不能申诉
			case 0:
				appealView.setVisibility(View.GONE);
				break;
			case 1:
				appealView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						showAppealDialog();
					}
				});

				// The whole string is coloured blue and underlined so it reads as a link.
				String originString = getResources().getString(
						R.string.appeal_text);
				SpannableString string = new SpannableString(originString);
				string.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.app_blue)), 0, originString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				string.setSpan(new UnderlineSpan(), 0, originString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				appealView.setVisibility(View.VISIBLE);
				appealView.setText(string);
				break;
			case 2:
				// Removing the listener stops a second appeal from being opened.
				appealView.setOnClickListener(null);
				appealView.setText(R.string.appealed_text);
				break;
			}
		}
	}

	/**
	 * Tells the user the appeal was submitted and support staff will contact them to confirm the
	 * stay; the button has no action of its own and only closes the dialog.
	 */
	private void showAppealDoneDialog() {
		new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog))
				.setTitle("已提交申诉")
				.setMessage("客服人员会尽快与您联系确认入住情况。\n")
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
	}

	/**
	 * Loads the full detail for dataPost, showing a progress dialog while it runs.
	 */
	class GetCashBackDetailTask extends AsyncTask<String, String[], Integer> {

		private CashBackDetailPost dataPost;

		public GetCashBackDetailTask(CashBackDetailPost dataPost) {
			this.dataPost = dataPost;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = showProgress(CashBackDetailActivity.this, "正在加载",
					getResources().getString(R.string.please_wait), false, true);
		}

		@Override
		protected Integer doInBackground(String... params) {

			int resultCode = Constant.RESULT_SUCCESS;
			try {
				// The URL is the detail endpoint plus AppUtil's parameters and a signKey, the MD5
				// of the same dataPost that is sent as the body.
				UrlBuilder builder = new UrlBuilder(
						APIConstant.GET_CASH_DETAIL_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("signKey",
						Md5Encrypt.getInstance().getMd5(dataPost));
				String urlString = builder.buildUrl();

				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(dataPost);
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(InputStream response) {

								try {
									cashDetailData = client.parseAs(
											CashDetailData.class, response);
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
						});

				// A reply that failed to parse leaves the field null and is reported as
				// RESULT_IOERROR.
				if (cashDetailData == null) {
					throw new IOException();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				resultCode = Constant.RESULT_IOERROR;
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeProgressDialog();
			// On an error only the progress dialog is closed, and the screen stays blank.
			if (result == Constant.RESULT_SUCCESS) {
				if (cashDetailData.result != null) {
					TextView statusView = (TextView) findViewById(R.id.status);
					statusView.setText(cashDetailData.result.statusDesc);

					TextView numView = (TextView) findViewById(R.id.num);
					// Rounds to a whole amount, for example 12.6 is shown as "￥13".
					numView.setText("￥"+ (String.format("%.0f", cashDetailData.result.amount)));

					hotelNameView.setText(cashDetailData.result.hotelName);
					switch (cashDetailData.result.applyType) {
					case BANK_TYPE: 
						bankInfoRow.setVisibility(View.VISIBLE);
						cardNumRow.setVisibility(View.VISIBLE);
						bankAccountNameRow.setVisibility(View.VISIBLE);
						alipayAccountNameRow.setVisibility(View.GONE);
						mobileRow.setVisibility(View.GONE);
						break;
					case ALIPAY_TYPE:
						bankInfoRow.setVisibility(View.GONE);
						cardNumRow.setVisibility(View.GONE);
						bankAccountNameRow.setVisibility(View.GONE);
						alipayAccountNameRow.setVisibility(View.VISIBLE);
						mobileRow.setVisibility(View.GONE);
						break;
					case MOBILE_TYPE:
						bankInfoRow.setVisibility(View.GONE);
						cardNumRow.setVisibility(View.GONE);
						bankAccountNameRow.setVisibility(View.GONE);
						alipayAccountNameRow.setVisibility(View.GONE);
						mobileRow.setVisibility(View.VISIBLE);
						break;
					default:
						bankInfoRow.setVisibility(View.GONE);
						cardNumRow.setVisibility(View.GONE);
						bankAccountNameRow.setVisibility(View.GONE);
						alipayAccountNameRow.setVisibility(View.GONE);
						mobileRow.setVisibility(View.GONE);
						break;
					}

					// All payout fields are filled whatever the apply type; hidden rows just
					// aren't seen.
					TextView bankInfoView = (TextView) findViewById(R.id.bankInfo);
					bankInfoView.setText(cashDetailData.result.bankBranch);

					TextView cardNumView = (TextView) findViewById(R.id.cardNum);
					cardNumView.setText(cashDetailData.result.bankCardNumber);

					TextView accountNameView = (TextView) findViewById(R.id.accountName);
					accountNameView.setText(cashDetailData.result.bankCardOwner);
					
					TextView alipayAccountView = (TextView) findViewById(R.id.alipayAccount);
					alipayAccountView.setText(cashDetailData.result.alipayAccount);
					
					TextView mobileView = (TextView) findViewById(R.id.mobile);
					mobileView.setText(cashDetailData.result.rechargePhoneNumber);

					// The id row shows orderNum for type 0 and sn for type 1, relabelled to match
					// initViews.
					TextView applyNumView = (TextView) findViewById(R.id.applyNum);
					if (item.type == 0) {
						idTitleView.setText("订单号");
						applyNumView.setText(cashDetailData.result.orderNum);
					} else if (item.type == 1) {
						idTitleView.setText("申请号");
						applyNumView.setText(cashDetailData.result.sn);
					}

					// Status 0 shows the application date plus a "3 to 5 working days" note, 3
					// shows the transfer date, and 2 shows the failure reason from remark and
					// checks appeal state. Other statuses leave the date row as laid out.
					if (cashDetailData.result.status == 0) {
						((TextView) findViewById(R.id.dateTitle))
								.setText("申请日期");
						TextView dateView = (TextView) findViewById(R.id.date);
						dateView.setText(cashDetailData.result.updateTime+"(3~5个工作日到账)");
					} else if(cashDetailData.result.status == 3){
						((TextView) findViewById(R.id.dateTitle))
								.setText("转账日期");
						TextView dateView = (TextView) findViewById(R.id.date);
						dateView.setText(cashDetailData.result.updateTime);
					}else if (cashDetailData.result.status == 2) {
						((TextView) findViewById(R.id.dateTitle))
								.setText("失败原因");
						TextView dateView = (TextView) findViewById(R.id.date);
						dateView.setText(cashDetailData.result.remark);
						updateAppealStatus();
					}
				}
				
				root.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sends one appeal with params[0] as the order number and params[1] as the room text; unlike
	 * the detail load, it shows no progress dialog.
	 */
	class OrderFeedBackTask extends AsyncTask<String, String[], Integer> {
		
		private HttpResponse feedbackResponse;

		@Override
		protected Integer doInBackground(String... params) {
			int resultCode = Constant.RESULT_SUCCESS;
			try {
				UrlBuilder builder = new UrlBuilder(
						APIConstant.ORDER_FEEDBACK_URL);
				builder = AppUtil.getUrlBuilder(builder);

				// The user id comes from the logged-in id, or else the original id; the second put
				// of orderNum stores the same value, so the map ends with four keys.
				HashMap<String, String> queries = new HashMap<String, String>();
				if(User.currentUser().isLoggedIn()){
					queries.put("userId", User.currentUser().getUserId());
				} else {
					queries.put("userId", User.currentUser().getOriginalUserId());
				}
				queries.put("orderNum", params[0]);
				queries.put("content", params[1]);
				queries.put("type", "1");
				queries.put("orderNum", params[0]);
				// Here the MD5 of the map is URI-encoded before being added, while the detail
				// request adds it as is.
				builder.parameter("signKey",
						Uri.encode(Md5Encrypt.getInstance().getMd5(queries)));
				String urlString = builder.buildUrl();

				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(queries);
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {
							@Override
							public void onResponseReceived(InputStream response) {
								try {
									feedbackResponse = client.parseAs(
											HttpResponse.class, response);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

				if (feedbackResponse == null) {
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();
				resultCode = Constant.RESULT_IOERROR;
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A network error shows nothing. A 200 code shows the confirmation and sets the local
			// feedback type to 2 so the link redraws as appealed without reloading; any other code
			// toasts the server's message.
			if (result == Constant.RESULT_SUCCESS) {
				if (feedbackResponse.code == 200) {
					showAppealDoneDialog();
					cashDetailData.result.orderFeedbackType = 2;
					updateAppealStatus();
				} else {
					toast(feedbackResponse.message);
				}
			}
		}
	}

}
