/*
 * Runs a cash-out request form in one of three modes chosen by the applyType extra: Alipay (2),
 * phone-bill top-up (3) or bank card (1). initViews shows the matching layout and wires the amount
 * spinner, a card-number formatter and the confirm button. The confirm handler validates the
 * visible fields into string fields, then shows the CHECK_INFO summary, whose confirm button
 * builds a CashApplyPost and runs CashApplyTask. The task posts the request on a background thread
 * and leaves the parsed reply in the shared cashApplyData field, which onPostExecute reads on the
 * UI thread. On success it posts a GetUserInfoEvent on the event bus, registered in initData and
 * unregistered in onDestroy, and opens the detail screen.
 */
package com.garmevex.tonight.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.SAFUtil;
import cn.salesuite.saf.utils.StringHelper;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CashApplyData;
import com.garmevex.tonight.domain.CashApplyPost;
import com.garmevex.tonight.domain.CashBackResponse;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;

public class CashApplyActivity extends BaseActivity {

	/**
	 * Keys under which the starting intent passes the extras injected into applyType, title and
	 * maxBalance below.
	 */
	public final static String APPLY_TYPE = "applyType";
	public final static String APPLY_TITLE = "applyTitle";
	public final static String MAX_BALANCE = "maxBalance";

	@InjectExtra(key = APPLY_TYPE)
	private int applyType;

	@InjectExtra(key = APPLY_TITLE)
	private String title;

	/**
	 * Kept as a string and parsed with Double.parseDouble in each amount check, so a non-numeric
	 * value sends both amount paths to PLEASE_ENTER_AMOUNT through the caught
	 * NumberFormatException.
	 */
	@InjectExtra(key = MAX_BALANCE)
	private String maxBalance;
	
	/**
	 * Read from the app session in initViews and used in both amount hints, the CASH_MIN_AMOUNT
	 * check and that dialog's text, always formatted with no decimals, so 10.0 shows as "10".
	 */
	private double cashMinAmount;

	@InjectView(id = R.id.title)
	private TextView titleView;

	/**
	 * Ids passed to showDialog and mapped to messages in onCreateDialog; the Activity builds each
	 * message dialog once and reuses it on later shows.
	 */
	public static final int ALIPAY_ID_ERROR_DIALOG = 1;
	public static final int PLEASE_ENTER_ALIPAY_ID = 2;
	public static final int PLEASE_ENTER_AMOUNT = 3;
	public static final int AMOUNT_ONLY_FOR_DIGITAL = 4;
	public static final int CASH_MIN_AMOUNT = 5;
	public static final int THE_BALANCE_HAS_NOT_SO_MUCH = 6;
	public static final int PLEASE_ENTER_MOBILE_NUM = 7;
	public static final int PLEASE_ENTER_A_CORRECT_MOBILE_NUM = 8;
	public static final int PLEASE_ENTER_A_CORRECT_BANK_ID = 9;
	public static final int PLEASE_ENTER_REALNAME = 10;
	public static final int PLEASE_ENTER_BANKINFO = 11;
	public static final int PLEASE_ENTER_INTEGER_AMOUNT = 12;

	/** 检查信息 */
	public static final int CHECK_INFO = 100;

	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;

	@InjectView(id = R.id.alipay_layout)
	private LinearLayout alipayLayout;

	@InjectView(id = R.id.alipay_id)
	private EditText alipayId;
	/**
	 * The confirm handler copies each field's text into these string fields, and the Alipay and
	 * phone summaries and submits read the copies rather than the EditTexts.
	 */
	private String alipayIdStr;

	@InjectView(id = R.id.alipay_realname)
	private EditText alipayUserName;
	private String alipayUserNameStr;

	@InjectView(id = R.id.alipay_amount)
	private EditText alipayAmount;
	private String alipayAmountStr;

	@InjectView(id = R.id.mobile_num)
	private EditText mobileNum;
	private String mobileNumStr;

	@InjectView(id = R.id.confirmBtn)
	private Button confirmBtn;

	@InjectView(id = R.id.phone_bill_layout)
	private LinearLayout phoneBillLayout;

	@InjectView(id = R.id.amount_spinner)
	private Spinner amountSpinner;
	private String[] mItems;
	/**
	 * Text of the selected spinner item with everything from its last "元" removed, so "30元"
	 * becomes "30"; the phone-bill summary shows it and the submit parses it as the amount.
	 */
	private String spinnerValue;

	@InjectView(id = R.id.bank_layout)
	private LinearLayout bankLayout;

	@InjectView(id = R.id.bank_id)
	private EditText bankId;

	@InjectView(id = R.id.bank_realname)
	private EditText realName;

	@InjectView(id = R.id.cash_back_amount)
	private EditText cashBackAmount;

	@InjectView(id = R.id.bank)
	private EditText bankInfo;

	/**
	 * Bank-mode copies taken on confirm; bankCardNo has the formatter's spaces removed and is what
	 * the summary shows.
	 */
	private String bankCardNo;
	private String cashBackAmountStr;
	private String realNameStr;
	private String bankInfoStr;

	private EventBus eventBus;

	/**
	 * The latest submitted request, null until the first submit; both back buttons cancel it so a
	 * pending result does not reach onPostExecute after finish.
	 */
	private CashApplyTask task;
	/**
	 * Written from the background thread by the response listener and read in onPostExecute; each
	 * run resets it to null first, so null after the request means no usable reply.
	 */
	private CashApplyData cashApplyData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_apply);
		// Must run before initViews, which dereferences the injected views and reads applyType and
		// title.
		Injector.injectInto(this);
		initViews();
		initData();
	}

	private void initViews() {
		// Unboxes the session value, so the session must already hold a Double under this key when
		// the screen opens.
		cashMinAmount = (Double)app.session.get("cash_min_amount");
		titleView.setText(title);
		// 返回上一级
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling with interruption makes AsyncTask call onCancelled instead of
				// onPostExecute, so a late reply cannot toast or open the detail screen for a
				// finished form.
				if (task != null) {
					task.cancel(true);
				}
				finish();
			}
		});
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (task != null) {
					task.cancel(true);
				}
				finish();
			}
		});

		// 2: alipay, 3: phone bill, 1: bank card
		if (applyType == 2) {
			alipayLayout.setVisibility(View.VISIBLE);
			phoneBillLayout.setVisibility(View.GONE);
			bankLayout.setVisibility(View.GONE);
		} else if (applyType == 3) {
			alipayLayout.setVisibility(View.GONE);
			phoneBillLayout.setVisibility(View.VISIBLE);
			bankLayout.setVisibility(View.GONE);
		} else if (applyType == 1) {
			alipayLayout.setVisibility(View.GONE);
			phoneBillLayout.setVisibility(View.GONE);
			bankLayout.setVisibility(View.VISIBLE);
		}
		
		// Items come from a string array resource; the selection listener strips the trailing "元",
		// so each item needs that suffix to yield a parseable amount.
		mItems = getResources().getStringArray(R.array.amount_spinner_array);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		amountSpinner.setAdapter(adapter);
		amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				spinnerValue = parent.getItemAtPosition(position).toString();
				// For "30元", last is 2 and substring(0, 2) gives "30".
				int last = spinnerValue.lastIndexOf("元");
				spinnerValue = spinnerValue.substring(0, last);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Groups the card number in fours as it is typed; calling setText from inside this
		// callback fires it again with count equal to the whole new length (at least 3) or 0 for
		// empty text, and none of the branches act on those values.
		bankId.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count 1 means one character was typed; when the text reaches 4, 9, 14 or 19
				// characters a space is appended and the cursor moved after it, so typing the
				// fourth digit turns "1234" into "1234 " with the cursor at 5.
				if (count == 1) {
					if (s.length() == 4) {
						bankId.setText(s + " ");
						bankId.setSelection(5);
					}
					if (s.length() == 9) {
						bankId.setText(s + " ");
						bankId.setSelection(10);
				    }
					if (s.length() == 14) {
						bankId.setText(s + " ");
						bankId.setSelection(15);
				    }
					if (s.length() == 19) {
						bankId.setText(s + " ");
						bankId.setSelection(20);
				    }
					// 23 characters is 19 digits plus 4 spaces, the longest number the confirm
					// check accepts, so longer input is cut back.
					if (s.length() > 23) {
						bankId.setText(s.subSequence(0, 23));
						bankId.setSelection(23);
					}
				} else if (count == 0) {
					// If the text contains an asterisk, any deletion clears the whole field.
					if (s.toString().contains("*")) {
						bankId.setText("");
					} else {
						if (s.length() == 4) {
							bankId.setText(s.subSequence(0, s.length() - 1));
							bankId.setSelection(3);
						}
						if (s.length() == 9) {
							bankId.setText(s.subSequence(0, s.length() - 1));
							bankId.setSelection(8);
						}
						if (s.length() == 14) {
							bankId.setText(s.subSequence(0, s.length() - 1));
							bankId.setSelection(13);
						}
						if (s.length() == 19) {
							bankId.setText(s.subSequence(0, s.length() - 1));
							bankId.setSelection(18);
						}
					} 
				} 
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// With cashMinAmount 10.0 both hints read "10元起"; "%.0f" uses the default locale.
		alipayAmount.setHint(new StringBuilder(String.format("%.0f", cashMinAmount)).append("元起").toString());
		cashBackAmount.setHint(new StringBuilder(String.format("%.0f", cashMinAmount)).append("元起").toString());
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each mode's checks run in order and stop at the first failure with its dialog;
				// only input that passes every check reaches the CHECK_INFO summary.
				if (applyType == 2) {

					alipayIdStr = alipayId.getText().toString();
					alipayUserNameStr = alipayUserName.getText().toString();
					alipayAmountStr = alipayAmount.getText().toString();

					if (TextUtils.isEmpty(alipayIdStr)) {
						showDialog(PLEASE_ENTER_ALIPAY_ID);
						return;
					} else if (!StringHelper.checkMobile(alipayIdStr) && !StringHelper.checkEmail(alipayIdStr)) {
						showDialog(ALIPAY_ID_ERROR_DIALOG);
						return;
					} else if (StringHelper.isBlank(alipayUserNameStr)) {
						showDialog(PLEASE_ENTER_REALNAME);
						return;
					} else if (TextUtils.isEmpty(alipayAmountStr)) {
						showDialog(PLEASE_ENTER_AMOUNT);
						return;
					} else if (!StringHelper.isNumber(alipayAmountStr)) {
						showDialog(AMOUNT_ONLY_FOR_DIGITAL);
						return;
					} else {
						// Integer.parseInt rejects anything that is not a whole int, such as
						// "12.5" or "3000000000", with PLEASE_ENTER_INTEGER_AMOUNT; the limits
						// below are then compared as doubles.
						try {
							Integer.parseInt(alipayAmountStr);
						} catch (NumberFormatException e) {
							showDialog(PLEASE_ENTER_INTEGER_AMOUNT);
							return;
						}
						try {
							// With a minimum of 10 and maxBalance "50.5", an amount of 8 shows
							// CASH_MIN_AMOUNT, 60 shows THE_BALANCE_HAS_NOT_SO_MUCH and 20 passes;
							// since the amount already parsed as an int, this catch is reached
							// only through maxBalance.
							if (Double.parseDouble(alipayAmountStr) < cashMinAmount) {
								showDialog(CASH_MIN_AMOUNT);
								return;
							} else if (Double.parseDouble(alipayAmountStr) > Double.parseDouble(maxBalance)) {
								showDialog(THE_BALANCE_HAS_NOT_SO_MUCH);
								return;
							}
						} catch (NumberFormatException e) {
							showDialog(PLEASE_ENTER_AMOUNT);
							return;
						}
					}
				} else if (applyType == 3) {
					// Only the phone number is checked in this mode; the amount comes from the
					// spinner selection.
					mobileNumStr = mobileNum.getText().toString();
					if (TextUtils.isEmpty(mobileNumStr)) {
						showDialog(PLEASE_ENTER_MOBILE_NUM);
						return;
					} else if (!StringHelper.checkMobile(mobileNumStr)) {
						showDialog(PLEASE_ENTER_A_CORRECT_MOBILE_NUM);
						return;
					}
				} else if (applyType == 1) {
					// Spaces added by the card-number formatter are removed before the check,
					// which accepts only 16 or 19 digits.
					bankCardNo = bankId.getEditableText().toString().replaceAll(" ", "");
					cashBackAmountStr = cashBackAmount.getEditableText().toString();
					realNameStr = realName.getEditableText().toString();
					bankInfoStr = bankInfo.getEditableText().toString();
					
					if (!StringHelper.isNumber(bankCardNo) || (bankCardNo.length() != 16 && bankCardNo.length() != 19)) {
						showDialog(PLEASE_ENTER_A_CORRECT_BANK_ID);
						return;
					} else if (StringHelper.isBlank(realNameStr)) {
						showDialog(PLEASE_ENTER_REALNAME);
						return;
					} else if (StringHelper.isBlank(bankInfoStr)) {
						showDialog(PLEASE_ENTER_BANKINFO);
						return;
					} else if (!StringHelper.isNumber(cashBackAmountStr)) {
						showDialog(AMOUNT_ONLY_FOR_DIGITAL);
						return;
					} else {
						try {
							Integer.parseInt(cashBackAmountStr);
						} catch (NumberFormatException e) {
							showDialog(PLEASE_ENTER_INTEGER_AMOUNT);
							return;
						}
						try {
							if (Double.parseDouble(cashBackAmountStr) < cashMinAmount) {
								showDialog(CASH_MIN_AMOUNT);
								return;
							} else if (Double.parseDouble(cashBackAmountStr) > Double.parseDouble(maxBalance)) {
								showDialog(THE_BALANCE_HAS_NOT_SO_MUCH);
								return;
							}
						} catch (NumberFormatException e) {
							showDialog(PLEASE_ENTER_AMOUNT);
							return;
						}
					}
				}
				trackEvent("ApplyCash_SubmitButton", 1);
				// Submission happens only through the confirm button of the CHECK_INFO summary,
				// built afresh each time from the values just validated.
				removeDialog(CHECK_INFO);
				showDialog(CHECK_INFO);
			}
		});
	}

	private void initData() {
		// 注册
		eventBus = EventBusManager.getInstance();
		// The same shared bus instance is unregistered in onDestroy; onPostExecute posts to it
		// after a successful request.
		eventBus.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}

	/**
	 * Called by showDialog the first time an id is shown; the CASH_MIN_AMOUNT text is built from
	 * cashMinAmount at that moment.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ALIPAY_ID_ERROR_DIALOG:
			return createDialog(R.string.alipay_id_error_message);
		case PLEASE_ENTER_ALIPAY_ID:
			return createDialog(R.string.please_enter_alipay_id);
		case PLEASE_ENTER_AMOUNT:
			return createDialog(R.string.please_enter_amount);
		case AMOUNT_ONLY_FOR_DIGITAL:
			return createDialog(R.string.amount_only_for_digital);
		case CASH_MIN_AMOUNT:
			return createDialog(new StringBuilder("最低提现金额不得低于").append(String.format("%.0f", cashMinAmount)).append("元\n如有疑问，请咨询客服").toString());
		case THE_BALANCE_HAS_NOT_SO_MUCH:
			return createDialog(R.string.the_balance_has_not_so_much);
		case PLEASE_ENTER_MOBILE_NUM:
			return createDialog(R.string.please_enter_mobile_num);
		case PLEASE_ENTER_A_CORRECT_MOBILE_NUM:
			return createDialog(R.string.please_enter_a_correct_mobile_num);
		case PLEASE_ENTER_A_CORRECT_BANK_ID:
			return createDialog(R.string.please_enter_a_correct_bank_id);
		case PLEASE_ENTER_REALNAME:
			return createDialog(R.string.please_enter_realname);
		case PLEASE_ENTER_BANKINFO:
			return createDialog(R.string.please_enter_bankinfo);
		case PLEASE_ENTER_INTEGER_AMOUNT:
			return createDialog(R.string.please_enter_integer_amount);
		case CHECK_INFO:
			Dialog dialog;
			// Each mode's summary has a re-fill button that only dismisses and a confirm button
			// that sends the request; other modes fall through to the base dialog.
			if (applyType == 2) {
				String info = new StringBuilder("支付宝: ").append(alipayIdStr)
						.append("\n账户名: ").append(alipayUserNameStr)
						.append("\n金额: ").append(alipayAmountStr).append("元")
						.toString();
				dialog = LightDialog.create(this, R.string.app_name, info);
				((LightDialog) dialog).setPositiveButton(R.string.re_fill, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Disabling the confirm button blocks a second submit while the request
						// runs; onPostExecute re-enables it on any failure.
						confirmBtn.setEnabled(false);

						CashApplyPost data = new CashApplyPost();
						data.loginMobile = User.currentUser().mobile;
						data.alipayAccount = alipayIdStr;
						// alipayAmountStr has already passed the int parse in the confirm handler.
						data.amount = Double.parseDouble(alipayAmountStr);
						data.applyType = 2;
						data.userName = alipayUserNameStr;

						task = new CashApplyTask(data);
						// doInBackground ignores its parameters, so the single null string only
						// satisfies the varargs call.
						AsyncTaskExecutor.executeAsyncTask(task, new String[] { null });
						SAFUtil.hideSoftInputFromWindow(CashApplyActivity.this,
								confirmBtn);
					}
				});
			} else if (applyType == 3) {
				String info = new StringBuilder("手机号：").append(mobileNumStr)
						.append("\n金额: ").append(spinnerValue)
						.append("元").toString();
				dialog = LightDialog.create(this, R.string.app_name, info);
				((LightDialog) dialog).setPositiveButton(R.string.re_fill, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						confirmBtn.setEnabled(false);

						CashApplyPost data = new CashApplyPost();
						data.loginMobile = User.currentUser().mobile;
						data.rechargePhoneNumber = mobileNumStr;
						data.amount = Double.parseDouble(spinnerValue);
						data.applyType = 3;

						task = new CashApplyTask(data);
						AsyncTaskExecutor.executeAsyncTask(task, new String[] { null });
						SAFUtil.hideSoftInputFromWindow(CashApplyActivity.this, confirmBtn);
					}
				});
			} else if (applyType == 1) {
				String info = new StringBuilder("金额: ").append(cashBackAmountStr)
						.append("元\n开户行: ").append(bankInfoStr)
						.append("\n银行卡号：").append(bankCardNo)
						.append("\n账户名：").append(realNameStr).toString();
				dialog = LightDialog.create(this, R.string.app_name, info);
				((LightDialog) dialog).setPositiveButton(R.string.re_fill, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						confirmBtn.setEnabled(false);

						CashApplyPost data = new CashApplyPost();
						data.loginMobile = User.currentUser().mobile;
						// In bank mode the amount, branch, card number and owner are read again
						// from the EditTexts at submit time and trimmed, rather than taken from
						// the copies shown in the summary.
						data.amount = Double.valueOf(cashBackAmount.getEditableText().toString().trim());
						data.bankBranch = bankInfo.getEditableText().toString().trim();
						data.bankCardNumber = bankId.getEditableText().toString().trim();
						data.bankCardOwner = realName.getEditableText().toString().trim();
						data.applyType = 1;
						 
						task = new CashApplyTask(data);
						AsyncTaskExecutor.executeAsyncTask(task, new String[] { null });
						SAFUtil.hideSoftInputFromWindow(CashApplyActivity.this, confirmBtn);
					}
				});
			} else {
				dialog = super.onCreateDialog(id);
			}
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds a message dialog from a string resource; its single button dismisses it.
	 */
	private Dialog createDialog(int strId) {
		LightDialog dialog = LightDialog.create(this, R.string.app_name, strId);
		dialog
				.setNegativeButton(R.string.knowBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return dialog;
	}

	/**
	 * Same as the resource overload but takes text built at runtime, used for the minimum-amount
	 * message.
	 */
	private Dialog createDialog(String str) {
		LightDialog dialog = LightDialog.create(this, R.string.app_name, str);
		dialog.setNegativeButton(R.string.knowBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Sends one CashApplyPost and reports RESULT_SUCCESS when a CashApplyData reply was parsed and
	 * RESULT_IOERROR otherwise; the server's own code is checked later in onPostExecute.
	 */
	class CashApplyTask extends AsyncTask<String, String[], Integer> {

		private CashApplyPost dataPost;

		public CashApplyTask(CashApplyPost dataPost) {
			this.dataPost = dataPost;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is kept in progressDialog so closeProgressDialog can close it in
			// onPostExecute.
			progressDialog = CashApplyActivity.showProgress(CashApplyActivity.this, "正在加载", "请稍候...", false, true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			cashApplyData = null;
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.APPLY_CASH_URL);
				builder = AppUtil.getUrlBuilder(builder);
				// The signKey is computed from the same post object that is sent as the JSON body
				// below.
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(dataPost));
				String urlString = builder.buildUrl();
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(dataPost);
				// Parse errors inside the listener are only printed and leave cashApplyData null,
				// which the check below turns into an IOException and RESULT_IOERROR.
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							cashApplyData = client.parseAs(CashApplyData.class, response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				if (cashApplyData == null) {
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
			// The progress dialog is closed on every result. A failure or a code other than 200
			// shows its message and lets the user submit again.
			closeProgressDialog();
			// Success needs both a parsed reply and a server code of 200.
			if (result == Constant.RESULT_SUCCESS && cashApplyData.code == 200) {
				eventBus.post(new GetUserInfoEvent(MenuManager.MenuType.CASH_BACK));
				// The server's result message is shown when present; otherwise the built-in
				// success string is shown.
				if (cashApplyData.result != null && !TextUtils.isEmpty(cashApplyData.result.message)) {
					new GarmeVexToast(CashApplyActivity.this).showToast(cashApplyData.result.message);
				} else {
					new GarmeVexToast(CashApplyActivity.this).showToast(R.string.apply_for_cash_successful);
				}

				// 跳转到提现信息
				if (cashApplyData.result != null) {
					trackPageView("ApplyCashHistoryDetailPage");
					Intent intent = new Intent(CashApplyActivity.this, CashBackDetailActivity.class);
					CashBackResponse.CashBackItem item = new CashBackResponse.CashBackItem();
					// Opens the detail for the new application by its sn and then closes this
					// form. Without a result there is no sn, and the form only closes.
					item.type = 1;
					item.sn = cashApplyData.result.sn;

					intent.putExtra("cash_back_item", item);
					startActivity(intent);
				}

				finish();
			} else {
				confirmBtn.setEnabled(true);
				// A parsed reply with a code other than 200 shows the server's message, while a
				// request that produced no reply shows the generic network error toast.
				if (result == Constant.RESULT_SUCCESS) {
					new GarmeVexToast(CashApplyActivity.this).showToast(cashApplyData.message);
				} else {
					new GarmeVexToast(CashApplyActivity.this).showNetErrorToast();
				}
			}
		}
	}

}
