/*
 * Runs a phone-number login: the user types a mobile number, asks for a code to be sent to it, and
 * signs in with the number and that code typed in the password field. Text watchers keep the two
 * buttons enabled only when their inputs allow it, and requesting a code starts a 60-second
 * countdown whose ticks come from a Timer thread and are replayed on the UI thread to lock the
 * resend button. Two AsyncTasks post JSON with an MD5 sign key in the URL and leave the parsed
 * reply in a field. In onPostExecute they either show a dialog or, after a code 200 login, update
 * the current User and call the delegate.
 */
package com.garmevex.tonight.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.SAFUtil;
import cn.salesuite.saf.utils.StringHelper;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CheckVerifyPost;
import com.garmevex.tonight.domain.LoginRQ;
import com.garmevex.tonight.domain.LoginRS;
import com.garmevex.tonight.domain.VerifyCodeRS;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.SAutoBgButton;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;

public class LoginFragment extends BaseFragment {

	/**
	 * Receives the outcome of a login; the fragment calls it only with loginSucceed true, after
	 * the current User has been logged in.
	 */
	public interface LoginInterface {
		void loginResult(final User user, final LoginRS loginRS, final boolean loginSucceed);
	}
	
	@InjectView(id = R.id.mobile)
	private EditText mobile;
	@InjectView(id = R.id.password)
	private EditText password;
	@InjectView(id = R.id.btn_reset_passwd)
	private SAutoBgButton getPasswordBtn;
	@InjectView(id = R.id.loginBtn)
	private SAutoBgButton loginBtn;

	/**
	 * Set through setLoginDelegate; while it is null a successful login still updates
	 * User.currentUser(), but nothing is notified and the keyboard is not hidden.
	 */
	private LoginInterface loginDelegate;
	
	
	/**
	 * Each response field is written on the background thread by its task and read in that task's
	 * onPostExecute on the UI thread; each task clears its field before sending, so an earlier
	 * reply is never taken for the new one.
	 */
	private VerifyCodeRS verifyCodeRS;
	private LoginRS loginRS;
	
	/**
	 * Countdown length in seconds, static so every instance shares it.
	 */
	private static int timerDuration = 60;
	/**
	 * True while the countdown is running; the mobile watcher checks it so typing a number cannot
	 * re-enable the resend button mid-countdown.
	 */
	private boolean isTracking;
	
	/**
	 * Ids passed to createDialog to choose its message.
	 */
	private static final int DIALOG_WRONG_PHONE_NUMBER = 0;
	private static final int DIALOG_WRONG_VER = 1;
	private static final int DIALOG_VER_SENT = 2;
	private static final int DIALOG_VER_SEND_FAILURE = 3;
	private static final int DIALOG_BAD_VER = 4;
	private static final int DIALOG_NET_ERR = 5;
	
//		~~~~~~~~~~~~~~~~~~~ Timer Definitions ~~~~~~~~~~~~~~~~~~~~~~			
	private long startTime;
	/**
	 * Driven from startStopWatch, which creates a new Timer and resets startTime each time a code
	 * is requested.
	 */
	private Timer timer;
	
	/**
	 * Runs on the UI thread once per second. Elapsed whole seconds come from startTime by integer
	 * division: 45.7 s after the request passedTime is 45 and the label shows 15 seconds left;
	 * from 60 on, the countdown stops itself.
	 */
	private Runnable	Timer_Tick	= new Runnable() {
		public void run() {
			if (getActivity() == null) {
				return;
			}

			int passedTime = (int)((System.currentTimeMillis() - startTime)/1000);
			// At the end the Timer is cancelled and the label switches to get_again, but the
			// button is re-enabled only if a number is still entered, the same rule the mobile
			// watcher applies.
			if(passedTime >= timerDuration) {
				isTracking = false;
				timer.cancel();
				if(mobile.getText().toString().length() > 0) {
					getPasswordBtn.setEnabled(true);
					getPasswordBtn.setTextColor(getResources().getColor(R.color.title_color));
				}
				getPasswordBtn.setText(getText(R.string.get_again));
			}
			else {
				isTracking = true;
				int remindingTime = timerDuration - passedTime;
				getPasswordBtn.setEnabled(false);
				getPasswordBtn.setText(remindingTime + "秒后重新获取");
				getPasswordBtn.setTextColor(getResources().getColor(R.color.weak_text_color));
			}
	     }					
	};
	
	//	~~~~~~~~~~~~~~~~~~~~~~~~ Life Cycle ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	public void setLoginDelegate(LoginInterface delegate) {
		loginDelegate = delegate;
	}
	
	/**
	 * Called from both text watchers; enables login only when both fields are non-empty, leaving
	 * number and code format checks to the click handler.
	 */
	void updateLoginButtonStatus() {		
		if(mobile.length() > 0 && password.length() > 0) {
			loginBtn.setEnabled(true);
		}
		else {
			loginBtn.setEnabled(false);
		}
	}
	
	private void initViews(View view) {
		
		// Both buttons start disabled and only the text watchers or the countdown change that.
		getPasswordBtn.setEnabled(false);
		loginBtn.setEnabled(false);
		getPasswordBtn.setTextColor(getResources().getColor(R.color.weak_text_color));
		
		mobile.requestFocus();
		
		mobile.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Resend stays disabled during a countdown even when a number is typed; outside
				// one, any non-empty text enables it, and the number's format is checked only on
				// click.
				if(s.length() > 0 && !isTracking) {
					getPasswordBtn.setEnabled(true);
					getPasswordBtn.setTextColor(getResources().getColor(R.color.title_color));
				}
				else {
					getPasswordBtn.setEnabled(false);
					getPasswordBtn.setTextColor(getResources().getColor(R.color.weak_text_color));
				}
				
				updateLoginButtonStatus();
			}
		});
		
		password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateLoginButtonStatus();
			}
		});
		
		// Posted with a 50 ms delay so the keyboard is requested after the view returned by
		// onCreateView is in place, with mobile already focused.
		mobile.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
				keyboard.showSoftInput(mobile,0);
			}
			
		}, 50);

		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				
				// Disabled at once so a second tap cannot start a second login; LoginTask
				// re-enables it when done, while a failed input check leaves it disabled until
				// either field changes and updateLoginButtonStatus runs.
				loginBtn.setEnabled(false);
				
				String mobileStr = mobile.getText().toString();
				String passwordStr = password.getText().toString();
					
				// Checks run in order and stop at the first failure: empty or malformed number,
				// then a code that is not exactly four digits.
				if(TextUtils.isEmpty(mobileStr)) {
					createDialog(DIALOG_WRONG_PHONE_NUMBER);
				}
				else if(StringHelper.checkMobile(mobileStr) == false) {
					createDialog(DIALOG_WRONG_PHONE_NUMBER);
				}
				else if(isValidVerificationCode(passwordStr) == false) {
					createDialog(DIALOG_WRONG_VER);
				}
				else {
					LoginTask task = new LoginTask();
					// Number and code reach LoginTask as params[0] and params[1].
					AsyncTaskExecutor.executeAsyncTask(task, new String[] { mobileStr, passwordStr });
				}
			}
		});
		
		getPasswordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("LoginView_GetKey", 1);
				String mobileStr = mobile.getText().toString();
		    	
				// Only the number is validated here; the request also carries the channel id and
				// app-wide code and device values.
				if(StringHelper.checkMobile(mobileStr) == true) {
					LoginRQ rq = new LoginRQ(); 
					rq.loginMobile = mobileStr;
					rq.regChannel = getResources().getString(R.string.channel_id);
					rq.useCodeParam = app.useCode;
					rq.useCodeVersionParam = app.useCodeVersion;
					rq.deviceId = app.deviceid;
					
					// The countdown starts before the request is sent, so it runs whether or not
					// the code is delivered.
					startStopWatch();
					
					GetVerifyCodeTask task = new GetVerifyCodeTask(rq);
					// doInBackground ignores its parameters; the request travels in the task's rq
					// field.
					AsyncTaskExecutor.executeAsyncTask(task, new String[] { null });
				}
				else {
					createDialog(DIALOG_WRONG_PHONE_NUMBER);
				}
			}
		});
	}

//	~~~~~~~~~~~~~~~~~~~~~~~ Overrides ~~~~~~~~~~~~~~~~~~~~~~~~~~
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without a parent; Injector then binds every @InjectView field from this view,
		// which must happen before initViews touches them.
		final View view = inflater.inflate(R.layout.fragment_login, null);
		Injector.injectInto(this, view);
		
		initViews(view);
		
		return view;
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ticks are skipped once the fragment has no activity, so the countdown can't cancel its
		// timer itself after the screen is gone.
		if(timer != null) {
			timer.cancel();
		}
	}
	
//	~~~~~~~~~~~~~~~~~~~~~~~ Functions ~~~~~~~~~~~~~~~~~~~~~~~
	private void loginSuccess(LoginRS loginRS) {
		
		if(loginDelegate != null) {
			hideSoftInput();
			
			loginDelegate.loginResult(User.currentUser(), loginRS, true);
		}		
	}
	
	public void hideSoftInput() {
		SAFUtil.hideSoftInputFromWindow(mContext, mobile);
		SAFUtil.hideSoftInputFromWindow(mContext, password);
	}
	
	
	/**
	 * Schedules TimerMethod with no delay and then every 1000 ms on the Timer's own thread;
	 * startTime is the reference each tick uses to count elapsed seconds.
	 */
	private void startStopWatch() {  
        timer = new Timer();  
        startTime = System.currentTimeMillis();  
        timer.schedule(new TimerTask() {  
           @Override  
             public void run() {  
        	  TimerMethod();  
             }  
        }, 0, 1000);  
   }  	
	
	/**
	 * Runs on the Timer thread. View updates are sent to the UI thread, and ticks are dropped once
	 * the fragment has no activity, including a tick already queued when it lost it.
	 */
	private void TimerMethod() {

		if(getActivity() != null) {
			getActivity().runOnUiThread(Timer_Tick);
		}
		
    }	

	/**
	 * Accepts only a code of exactly four digits: "0427" passes, "04a7" fails at index 2 and
	 * "04275" fails on length. Character.isDigit also accepts digits from other Unicode scripts.
	 */
	private boolean isValidVerificationCode(String password) {
		
		boolean ret = true;
		
		if(password.length() == 4) {
			for(int i = 0; i < password.length(); i ++) {
				char ch = password.charAt(i);
				if(!Character.isDigit(ch)) {
					ret = false;
					break;
				}
			}
		}
		else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Each dialog shows a message and a single button that cancels it. An id without a case, or a
	 * fragment with no activity, shows nothing.
	 */
	private void createDialog(int id) {
		
		LightDialog dialog;
    	
		// A request may finish after the screen has gone; there is nothing to show a dialog on.
		if(getActivity() == null) {
			return;
		}
    	switch(id) {
    	case DIALOG_WRONG_PHONE_NUMBER:
    		// Every case uses the app name as title; the cases differ only in the message string.
    		dialog = LightDialog.create(getActivity(), getString(R.string.app_name), getActivity().getString(R.string.wrong_phone_number));
    		
    		dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
    		
    		dialog.show();
    		break;
    	case DIALOG_WRONG_VER:
    		dialog = LightDialog.create(getActivity(), getString(R.string.app_name), getString(R.string.wrong_verification_code));
    		
    		dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
    		
    		dialog.show();
    		
    		break;
    	case DIALOG_VER_SENT:
    		dialog = LightDialog.create(getActivity(), getString(R.string.app_name), getString(R.string.verification_code_sent));
    		
    		dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
    		
    		dialog.show();
    		
    		break;
    	case DIALOG_VER_SEND_FAILURE:
    		dialog = LightDialog.create(getActivity(), getString(R.string.app_name), getString(R.string.verification_code_send_failure));
    		
    		dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
    		
    		dialog.show();
    		
    		break;
    	case DIALOG_BAD_VER:
    		dialog = LightDialog.create(getActivity(), getString(R.string.app_name), getString(R.string.bad_verification_code));
    		
    		dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
    		
    		dialog.show();
    		
    		break;
    	}
    }
	
	//	~~~~~~~~~~~~~~~~~~~~~~~ Network operation ~~~~~~~~~~~~~~~~~~~~~~~~~
	/**
	 * 
	 * Performs getting verify code process asynchronously
	 * 
	 */
	class GetVerifyCodeTask extends AsyncTask<String, String[], Integer> {
		/**
		 * Built on the UI thread from the form; it is both the JSON body and the input to the MD5
		 * sign key.
		 */
		private LoginRQ rq;
		public GetVerifyCodeTask(LoginRQ rq) {
			this.rq = rq;
		}
		
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				/* Build the URL */
				UrlBuilder builder = new UrlBuilder(APIConstant.GET_VERIFYCODE_URL);
				builder = AppUtil.getUrlBuilder(builder);
				
				// The sign key is the MD5 of the same request object that is sent as the body,
				// URL-encoded into the query string.
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(rq)));
				String urlString = builder.buildUrl();
				
				/* Build the POST data */
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(rq);
				
				verifyCodeRS = null;
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(InputStream response) {
						try {
							verifyCodeRS = client.parseAs(VerifyCodeRS.class, response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				});
				
				// The field is read right after makeHTTPRequest returns, so only a reply parsed by
				// then counts; no reply, or a parse error caught in the listener, leaves it null
				// and becomes RESULT_IOERROR.
				if(verifyCodeRS != null) {
					
				}
				else {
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
			
			// A server message of exactly "success" means the code was sent; any other message
			// shows the failure dialog, while RESULT_IOERROR shows nothing and the countdown keeps
			// running.
			if(result == Constant.RESULT_SUCCESS && verifyCodeRS != null) {
				if("success".equals(verifyCodeRS.message)) {
					createDialog(DIALOG_VER_SENT);
				}
				else {
					createDialog(DIALOG_VER_SEND_FAILURE);
				}
			}
		}
	}
	
	
	/**
	 * 
	 * Performs login process asynchronously
	 * 
	 */
	class LoginTask extends AsyncTask<String, String[], Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// The entered code travels in the signKey field of the body, separate from the signKey
			// query parameter computed over the whole body below.
			final CheckVerifyPost data = new CheckVerifyPost();
			data.loginMobile = params[0];
			data.signKey = params[1];
			data.deviceId = app.deviceid;
			
			try {
				/* Build the URL */
				UrlBuilder builder = new UrlBuilder(APIConstant.LOGIN_URL);
				builder = AppUtil.getUrlBuilder(builder);
				builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(data)));
				String urlString = builder.buildUrl();
				
				/* Build the POST data */
				final HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(data);
				
				loginRS = null;
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(InputStream response) {
						try {
							loginRS = client.parseAs(LoginRS.class, response);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				});
				
				// As in GetVerifyCodeTask, a null reply after the call, including an IOException
				// while parsing, is reported as RESULT_IOERROR.
				if(loginRS != null) {
					
				}
				else {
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
			
			// Re-enabled whatever the outcome, undoing the disable done on click.
			loginBtn.setEnabled(true);
			
			if(result == Constant.RESULT_SUCCESS) {
				// Three outcomes: a result with code 200 logs the user in and notifies the
				// delegate, a result with any other code does nothing more, and no result shows
				// the bad-code dialog. RESULT_IOERROR shows no dialog at all.
				if(loginRS.result != null) {
					if(loginRS.code == 200) {
						User.currentUser().login(loginRS);
						loginSuccess(loginRS);
					}
				}
				else {
					createDialog(DIALOG_BAD_VER);
				}
			}
		}
	}
}
