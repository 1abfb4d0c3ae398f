/*
 * Shows the user's cash balance and a list of cash-back items, and lets the user start a
 * withdrawal. onCreateView injects the views, wires the click handlers and starts two background
 * fetches through executeTasks, and onResume runs them again on every resume after the first.
 * GetUserCashTask fills the shared userCashResponse field. Its amount drives the balance text, the
 * refund button state through updateView, and the maxBalance extra that the withdrawal dialog
 * passes on. GetCashBackListTask fills cashBackResponse and then either inflates one row per item
 * or shows the empty layout.
 */
package com.garmevex.tonight.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.CashApplyActivity;
import com.garmevex.tonight.activities.CashBackDetailActivity;
import com.garmevex.tonight.activities.CashBackHistoryActivity;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CashBackPost;
import com.garmevex.tonight.domain.CashBackResponse;
import com.garmevex.tonight.domain.DescriptionManager;
import com.garmevex.tonight.domain.UserCashPost;
import com.garmevex.tonight.domain.UserCashResponse;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.SAutoBgButton;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class CashBackFragment extends BaseMenuFragment {
	@InjectView(id = R.id.parent)
	private LinearLayout parent;
	@InjectView(id = R.id.btn_right)
	private Button historyBtn;
	@InjectView(id = R.id.title)
	private TextView titleView;
	@InjectView(id = R.id.text_view_amount)
	private TextView amountTextView;
	@InjectView(id = R.id.btn_refund)
	private SAutoBgButton refundButton;
	@InjectView(id = R.id.general_call_back_part)
	private LinearLayout generalCallBackLayout;
	@InjectView(id = R.id.no_call_back_layout)
	private LinearLayout noCallBackLayout;
	@InjectView(id = R.id.btn_refund_help)
	private TextView refundHelpButton;

	/**
	 * Request bodies and parsed responses. The tasks' response listeners assign the response
	 * fields, and onPostExecute, updateView and the click handlers read them.
	 */
	private UserCashPost dataPost;
	private CashBackPost cashBackPost;
	private UserCashResponse userCashResponse;
	private CashBackResponse cashBackResponse;
	private LayoutInflater mInflater;
	/**
	 * Lets onResume skip the first resume, because onCreateView has already started both fetches
	 * by then.
	 */
	private boolean isFirstResume = true;
	private static final int BANK_APPLY_TYPE = 1;
	private static final int ALIPAY_APPLY_TYPE = 2;
	private static final int MOBILE_RECHARGE_APPLY_TYPE = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cash_back, container, false);
		// Injection has to run before initViews, which uses the annotated view fields.
		Injector.injectInto(this, v);
		// Kept for later use by the help popup and the cash-back rows, which inflate views outside
		// this method.
		mInflater = inflater;
		initViews();
		initData();
		return v;
	}

	private void initViews() {
		titleView.setText("我的现金余额");
		updateLeftNaviDrawable(titleView);
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				eventBus.post(new MenuToggleEvent());
			}
		});
		historyBtn.setText("历史记录");
		historyBtn.setVisibility(View.VISIBLE);
		historyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				trackPageView("BackCashHistoryListPage");
				Intent i = new Intent(mContext, CashBackHistoryActivity.class);
				startActivity(i);
			}
		});
		// Starts disabled until a balance arrives, after which updateView decides its state.
		refundButton.setEnabled(false);
		refundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The null chain guards against a click before the balance has loaded or after a
				// response with no result. parseDouble throws NumberFormatException if the amount
				// text is not numeric.
				if (userCashResponse != null && userCashResponse.result != null
						&& userCashResponse.result.canApplictaionAmount != null) {
					if(Double.parseDouble(userCashResponse.result.canApplictaionAmount) > 0){
						trackEvent("MyCashAccount_ApplyButton",1);
						Dialog dialog = new CashAccountDialog(mContext);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						Window dialogWindow = dialog.getWindow();
						// With TOP gravity, y is an offset of 100 pixels down from the top of the
						// window.
						dialogWindow.getAttributes().y = 100;
						dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						dialog.show();
					}
				}
			}
		});
		refundHelpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new popup is inflated on every click, and its close button dismisses only the
				// popup it belongs to.
				View popupView = mInflater.inflate(R.layout.dialog_refund_instrument2, null);
				SAutoBgButton closeButton = (SAutoBgButton) popupView
						.findViewById(R.id.close);
				final PopupWindow mPopupWindow = new PopupWindow(popupView,
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				TextView contentView = (TextView)popupView.findViewById(R.id.content);
				contentView.setText(DescriptionManager.defaultManager().getMyCashDesc());
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPopupWindow != null && mPopupWindow.isShowing()) {
							mPopupWindow.dismiss();
						}
					}
				});
				// The vertical offset is 10 density-independent pixels converted to pixels: a
				// density of 2.0 gives 20 px.
				DisplayMetrics metric = new DisplayMetrics();
				mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
				float density = metric.density; 
				mPopupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, 0,(int) (10*density));
			}
		});
	}

	/**
	 * Called from GetUserCashTask.onPostExecute after a successful fetch. For example "0.00"
	 * parses to 0.0 and leaves the button disabled, while "12.5" enables it.
	 */
	void updateView() {
		// The button is enabled for any amount given that parses to non-zero. The click handler still
		// requires it to be positive.
		if (userCashResponse != null && userCashResponse.result != null && userCashResponse.result.canApplictaionAmount != null
				&& Double.parseDouble(userCashResponse.result.canApplictaionAmount)!=0) {
			refundButton.setEnabled(true);
		} else {
			refundButton.setEnabled(false);
		}
	}

	private void initData() {
		executeTasks();
	}

	/**
	 * Each call builds fresh request objects from the current user's mobile and starts both
	 * fetches independently, so they may finish in either order. Each onPostExecute touches only
	 * its own views.
	 */
	private void executeTasks() {
		dataPost = new UserCashPost();
		dataPost.loginMobile = User.currentUser().mobile;
		AsyncTaskExecutor.executeAsyncTask(new GetUserCashTask(dataPost),
				new String[] { null });

		cashBackPost = new CashBackPost();
		cashBackPost.loginMobile = User.currentUser().mobile;
		cashBackPost.type = "0";
		cashBackPost.status = "0";
		AsyncTaskExecutor.executeAsyncTask(
				new GetCashBackListTask(cashBackPost), new String[] { null });
	}

	/**
	 * Clears the container first, so a refresh after onResume replaces the rows instead of
	 * appending to them.
	 */
	private void setCashBackLayout(List<CashBackResponse.CashBackItem> result) {
		final LinearLayout cashBackInfo = generalCallBackLayout;
		cashBackInfo.removeAllViews();
		int count = result.size();
		int i = 0;
		for (final CashBackResponse.CashBackItem cashBackItem : result) {
			View v = mInflater.inflate(R.layout.cell_cash_back, cashBackInfo,
					false);
			TextView hotelNameView = (TextView) v.findViewById(R.id.hotelName);
			hotelNameView.setText(cashBackItem.hotelName);
			TextView cashBackAmountView = (TextView) v
					.findViewById(R.id.cashBackAmount);
			cashBackAmountView.setText("￥" + cashBackItem.amount);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					trackPageView("BackCashHistoryDetailPage");
					Intent i = new Intent(mContext,
							CashBackDetailActivity.class);
					// The item itself is the extra, so CashBackItem must be Serializable or
					// Parcelable for putExtra to accept it.
					i.putExtra("cash_back_item", cashBackItem);
					startActivity(i);
				}
			});
			// Only the last row hides its bottom divider: with three items, i reaches 2 == count -
			// 1 on the third row.
			if (i == count - 1) {
				((ImageView) v.findViewById(R.id.bottom_divider))
						.setVisibility(View.GONE);
			}
			cashBackInfo.addView(v);
			i++;
		}

	}

	/**
	 * Coming back from the history, detail or apply screens resumes the fragment and fetches both
	 * the balance and the list again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isFirstResume) {
			isFirstResume = false;
		} else {
			executeTasks();
		}
	}

	/**
	 * Dialog that lists withdrawal channels. It reads userCashResponse from the enclosing fragment
	 * when an entry is clicked.
	 */
	class CashAccountDialog extends Dialog {
		private Context mContext;
		private ListView accountListView;

		public CashAccountDialog(Context context) {
			super(context);
			mContext = context;
		}

		public CashAccountDialog(Context context, int theme) {
			super(context, theme);
			mContext = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cash_account_dialog);
			accountListView = (ListView) findViewById(R.id.cash_account_list);
			SimpleAdapter adapter = new SimpleAdapter(mContext, getAllItem(),
					R.layout.cash_account_item, new String[] { "Item" },
					new int[] { R.id.item });
			accountListView.setAdapter(adapter);
			accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// getAllItem returns a single entry, so any click opens the mobile recharge
					// apply screen. The finally block closes the dialog even if starting the
					// activity throws.
					try {
						trackEvent("MyCashAccount_ApplyCash_Mobile",1);
						trackPageView("ApplyCashPage_Mobile");
						Intent intent = new Intent(mContext, CashApplyActivity.class);
						intent.putExtra("applyType", MOBILE_RECHARGE_APPLY_TYPE);
						intent.putExtra("applyTitle", "手机充值提现");
						// The amount is passed as its original string. The dialog only opens after
						// the click handler has found this value to be positive.
						intent.putExtra("maxBalance", userCashResponse.result.canApplictaionAmount);
						startActivity(intent);
					} finally {
						dismiss();
					}
				}
			});
		}

		/**
		 * The adapter binds each map's "Item" key to the R.id.item text view through its from and
		 * to arrays.
		 */
		public List<Map<String, Object>> getAllItem() {
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("Item", "话费充值(实时到账)");
			data.add(item);
			return data;
		}
	}

	/**
	 * Fetches the balance. The Integer result tells onPostExecute whether userCashResponse can be
	 * used.
	 */
	class GetUserCashTask extends AsyncTask<String, String[], Integer> {
		private UserCashPost dataPost;

		public GetUserCashTask(UserCashPost dataPost) {
			this.dataPost = dataPost;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(
						APIConstant.GET_USER_CASH_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// signKey is a query parameter computed by Md5Encrypt from the same post object
				// that is sent as the JSON body.
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(
						dataPost));

				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(dataPost);
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {

							@Override
							public void onResponseReceived(InputStream response) {
								try {
									userCashResponse = client.parseAs(
											UserCashResponse.class, response);

								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
				// The listener stores the parsed response in the field. If the field is still
				// null, because no response came or parseAs failed and only printed, the
				// IOException leads to RESULT_IOERROR.
				if (userCashResponse == null) {
					throw new IOException();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On an error nothing is updated, so the balance text and button keep their previous
			// state.
			if (result == Constant.RESULT_SUCCESS) {
				if (userCashResponse.result != null) {
					amountTextView.setText("￥"
							+ userCashResponse.result.canApplictaionAmount);
					updateView();
				}
			}
		}

	}

	/**
	 * Same request and signing pattern as GetUserCashTask, against the cash-back list URL.
	 */
	class GetCashBackListTask extends AsyncTask<String, String[], Integer> {
		private CashBackPost cashBackPost;

		public GetCashBackListTask(CashBackPost cashBackPost) {
			this.cashBackPost = cashBackPost;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(
						APIConstant.GET_USER_CASH_LIST_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(
						cashBackPost));

				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(cashBackPost);
				client.makeHTTPRequest(urlString, null, entity,
						new CommHttpClient.OnResponseReceivedListener() {

							@Override
							public void onResponseReceived(InputStream response) {
								try {
									cashBackResponse = client.parseAs(
											CashBackResponse.class, response);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
				if (cashBackResponse == null) {
					throw new IOException();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == Constant.RESULT_SUCCESS) {
				// A missing or empty list shows the no-cash-back layout in place of the rows.
				if (cashBackResponse.result != null
						&& cashBackResponse.result.size() > 0) {
					noCallBackLayout.setVisibility(View.GONE);
					setCashBackLayout(cashBackResponse.result);
					generalCallBackLayout.setVisibility(View.VISIBLE);
				} else {
					noCallBackLayout.setVisibility(View.VISIBLE);
					generalCallBackLayout.setVisibility(View.GONE);
				}
			}
		}

	}

}
