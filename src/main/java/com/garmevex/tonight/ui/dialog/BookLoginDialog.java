/*
 * Runs a two-step SMS login inside a dialog. Tapping the code button checks the mobile number,
 * starts a countdown that keeps that button disabled, and posts a code request. Tapping login
 * checks the number and the code and posts them through PostTask; on success the reply updates
 * User.currentUser(), and the delegate receives it either way. updateButtons is the one place
 * where the buttons' enabled state is derived, from the two fields' text and the isTracking and
 * isLoggingIn flags, and every change to those calls it.
 */
package com.garmevex.tonight.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.SAFUtil;
import cn.salesuite.saf.utils.StringHelper;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.domain.CheckVerifyPost;
import com.garmevex.tonight.domain.LoginRQ;
import com.garmevex.tonight.domain.LoginRS;
import com.garmevex.tonight.domain.VerifyCodeRS;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.SAutoBgButton;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;

/**
 * SMS-code login in a dialog, as on the login screen: a code is requested for the mobile number
 * (then a 60-second countdown), and the 4-digit code logs the user in. The delegate gets every
 * server reply; a network failure only shows a toast.
 */
public class BookLoginDialog extends Dialog {

	public interface LoginInterface {
		void loginResult(User user, LoginRS loginRS, boolean loginSuccess);
	}

	private static final int TIMER_DURATION = 60;

	private EditText mobile;
	private EditText password;
	private SAutoBgButton getPasswordBtn;
	private SAutoBgButton loginBtn;
	private LoginInterface loginDelegate;
	/**
	 * True while the resend countdown runs; it blocks a new code request.
	 */
	private boolean isTracking;
	/**
	 * True from sending a login until its reply arrives, which keeps the login button disabled.
	 */
	private boolean isLoggingIn;
	private long startTime;

	private Runnable timerTick = new Runnable() {
		public void run() {
			// Remaining seconds come from wall-clock time rather than a tick count, so late ticks
			// don't stretch the wait; e.g. 2.3 s after startTime gives 60 - 2 = 58.
			int remaining = TIMER_DURATION - (int) ((System.currentTimeMillis() - startTime) / 1000);
			isTracking = remaining > 0;
			if (isTracking) {
				getPasswordBtn.setText(remaining + "秒后重新获取");
				// Reposted through the mobile field's handler once a second on the UI thread until
				// the count reaches zero.
				mobile.postDelayed(this, 1000);
			} else {
				getPasswordBtn.setText(R.string.get_again);
			}
			updateButtons();
		}
	};

	public BookLoginDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_book_login);
		mobile = (EditText) findViewById(R.id.mobile);
		password = (EditText) findViewById(R.id.password);
		getPasswordBtn = (SAutoBgButton) findViewById(R.id.btn_reset_passwd);
		loginBtn = (SAutoBgButton) findViewById(R.id.loginBtn);

		TextWatcher watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				updateButtons();
			}
		};
		mobile.addTextChangedListener(watcher);
		password.addTextChangedListener(watcher);
		updateButtons();

		getPasswordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String mobileStr = mobile.getText().toString();
				if (!StringHelper.checkMobile(mobileStr)) {
					showMessage(R.string.wrong_phone_number);
					return;
				}
				GarmeVexApp app = GarmeVexApp.getInstance();
				LoginRQ rq = new LoginRQ();
				rq.loginMobile = mobileStr;
				rq.regChannel = getContext().getString(R.string.channel_id);
				rq.useCodeParam = app.useCode;
				rq.useCodeVersionParam = app.useCodeVersion;
				rq.deviceId = app.deviceid;
				// The countdown starts with the request, whether or not it gets through.
				startTime = System.currentTimeMillis();
				// Removing any pending tick first keeps two tick chains from running at once; the
				// direct run shows the first count and disables the button at once.
				mobile.removeCallbacks(timerTick);
				timerTick.run();
				AsyncTaskExecutor.executeAsyncTask(new PostTask<VerifyCodeRS>(APIConstant.GET_VERIFYCODE_URL, rq, VerifyCodeRS.class) {
					@Override
					protected void onPostExecute(VerifyCodeRS rs) {
						// Runs on the UI thread; a null reply from a network or parse failure
						// shows nothing here.
						if (rs != null) {
							showMessage("success".equals(rs.message) ? R.string.verification_code_sent : R.string.verification_code_send_failure);
						}
					}
				}, new String[0]);
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String mobileStr = mobile.getText().toString();
				String code = password.getText().toString();
				if (!StringHelper.checkMobile(mobileStr)) {
					showMessage(R.string.wrong_phone_number);
				} else if (!code.matches("[0-9]{4}")) {
					showMessage(R.string.wrong_verification_code);
				} else {
					login(mobileStr, code);
				}
			}
		});
	}

	public void setMobileString(String mobileStr) {
		mobile.setText(mobileStr);
		// Puts the cursor after the number that was set.
		mobile.setSelection(mobile.length());
	}

	public void setLoginDelegate(LoginInterface delegate) {
		loginDelegate = delegate;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closing the dialog ends the countdown and clears the flag, so reopening allows a new
		// request at once.
		mobile.removeCallbacks(timerTick);
		isTracking = false;
	}

	private void updateButtons() {
		boolean canGetCode = mobile.length() > 0 && !isTracking;
		getPasswordBtn.setEnabled(canGetCode);
		getPasswordBtn.setTextColor(getContext().getResources().getColor(canGetCode ? R.color.title_color : R.color.weak_text_color));
		// Login needs both fields to be non-empty and no login in flight, which stops a second tap
		// from sending twice.
		loginBtn.setEnabled(!isLoggingIn && mobile.length() > 0 && password.length() > 0);
	}

	private void login(String mobileStr, String code) {
		// The SMS code travels in the body's signKey field.
		CheckVerifyPost data = new CheckVerifyPost();
		data.loginMobile = mobileStr;
		data.signKey = code;
		data.deviceId = GarmeVexApp.getInstance().deviceid;
		isLoggingIn = true;
		updateButtons();
		AsyncTaskExecutor.executeAsyncTask(new PostTask<LoginRS>(APIConstant.LOGIN_URL, data, LoginRS.class) {
			@Override
			protected void onPostExecute(LoginRS rs) {
				isLoggingIn = false;
				updateButtons();
				if (rs == null) {
					new GarmeVexToast(getContext()).showNetErrorToast();
					return;
				}
				// Success needs both status 200 and a result. The delegate is called for failures
				// too, with false and the current user as it stands.
				boolean success = rs.code == 200 && rs.result != null;
				if (success) {
					User.currentUser().login(rs);
					SAFUtil.hideSoftInputFromWindow(getContext(), mobile);
					SAFUtil.hideSoftInputFromWindow(getContext(), password);
				}
				if (loginDelegate != null) {
					loginDelegate.loginResult(User.currentUser(), rs, success);
				}
			}
		}, new String[0]);
	}

	private void showMessage(int resId) {
		// A single button that just closes the message.
		LightDialog.create(getContext(), getContext().getString(R.string.app_name), getContext().getString(resId))
				.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Posts body to url, signed with the MD5 of the same body, and parses the reply as type. The
	 * result is null when the request or the parse fails.
	 */
	private static class PostTask<T> extends AsyncTask<String, String[], T> {
		private String url;
		private Object body;
		private Class<T> type;

		PostTask(String url, Object body, Class<T> type) {
			this.url = url;
			this.body = body;
			this.type = type;
		}

		@Override
		protected T doInBackground(String... params) {
			// A one-element array lets the anonymous callback hand its parsed reply out; when the
			// callback never sets it, null is returned.
			final Object[] reply = new Object[1];
			try {
				UrlBuilder builder = AppUtil.getUrlBuilder(new UrlBuilder(url));
				// The signKey query parameter is the URL-encoded MD5 of the body's JSON, made from
				// the same object that is sent as the entity.
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(body)));
				final HttpJsonPost client = new HttpJsonPost();
				client.makeHTTPRequest(builder.buildUrl(), null, client.objToEntity(body), new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream response) {
						try {
							reply[0] = client.parseAs(type, response);
						} catch (Exception e) {
							// A parse failure is printed and leaves the reply null, as does an
							// IOException from the request.
							e.printStackTrace();
						}
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
			return type.cast(reply[0]);
		}
	}
}
