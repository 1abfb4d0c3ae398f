/*
 * Implements a phone-number login that uses an SMS verification code instead of a password. The
 * user types a mobile number and taps getPasswordBtn, which starts a 60-second countdown and a
 * GetVerifyCodeTask. The user then submits the number with a 4-digit code through LoginTask, and a
 * 200 response leads to loginSuccess, which updates app state, posts bus events and returns to
 * MainActivity. Both tasks sign their request by adding an MD5 of the request object as a signKey
 * URL parameter, and both store the parsed reply in a fragment field that their onPostExecute
 * reads. The countdown sets isTracking, and the mobile field's watcher checks it so typing cannot
 * re-enable the code button mid-countdown.
 */
package com.garmevex.tonight.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.utils.SAFUtil;
import cn.salesuite.saf.utils.StringHelper;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.CheckVerifyPost;
import com.garmevex.tonight.domain.LoginRQ;
import com.garmevex.tonight.domain.LoginRS;
import com.garmevex.tonight.domain.VerifyCodeRS;
import com.garmevex.tonight.domain.event.DisplayMenuFragmentEvent;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.domain.event.user.UserLoginEvent;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.SAutoBgButton;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;

public class CaoliuLoginFragment extends BaseMenuFragment {
    
    @InjectView(id = R.id.mobile)
    private EditText mobile;
    /**
     * Despite its name, this field holds the 4-digit SMS code: isValidVerificationCode checks it
     * and LoginTask sends it as CheckVerifyPost.signKey.
     */
    @InjectView(id = R.id.password)
    private EditText password;
    @InjectView(id = R.id.btn_reset_passwd)
    private SAutoBgButton getPasswordBtn;
    @InjectView(id = R.id.loginBtn)
    private SAutoBgButton loginBtn;
    @InjectView(id = R.id.title)
    private TextView titleView;
    /**
     * Written on LoginTask's background thread and read in its onPostExecute on the UI thread; the
     * task clears it before each request.
     */
    private LoginRS loginRS;
    /**
     * Filled by GetVerifyCodeTask's response listener and read in that task's onPostExecute.
     */
    private VerifyCodeRS verifyCodeRS;
    /**
     * A new Timer is created for each code request; onDestroy and the final tick cancel it.
     */
    private Timer timer;
    /**
     * Wall-clock milliseconds when the countdown began; each tick measures elapsed time from here
     * instead of counting ticks.
     */
    private long startTime;
    /**
     * True while the countdown is running, so the mobile watcher keeps the code button disabled.
     */
    private boolean isTracking;
    /**
     * Countdown length in seconds before another code may be requested.
     */
    private static int timerDuration = 60;
    /**
     * Ids passed to createDialog to choose the message shown.
     */
    private static final int DIALOG_WRONG_PHONE_NUMBER = 0;
    private static final int DIALOG_WRONG_VER = 1;
    private static final int DIALOG_VER_SENT = 2;
    private static final int DIALOG_VER_SEND_FAILURE = 3;
    private static final int DIALOG_BAD_VER = 4;
    private static final int DIALOG_NET_ERR = 5;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Only checks that both fields are non-empty; number format and code format are checked later,
     * when the login button is tapped.
     */
    void updateLoginButtonStatus() {
        if (mobile.length() > 0 && password.length() > 0) {
            loginBtn.setEnabled(true);
        } else {
            loginBtn.setEnabled(false);
        }
    }

    private void initViews(View view) {
        // 侧拉开关
        updateLeftNaviDrawable(titleView);
        // The keyboard is hidden before the menu toggles so it does not stay over the opened menu.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                eventBus.post(new MenuToggleEvent());
            }
        });

        // Both buttons start disabled because both fields start empty; the text watchers enable
        // them as the user types.
        getPasswordBtn.setEnabled(false);
        loginBtn.setEnabled(false);
        getPasswordBtn.setTextColor(getResources().getColor(R.color.weak_text_color));
        mobile.requestFocus();
        mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing "1" while no countdown runs enables the button in the title
                // colour; during a countdown, or once the field is cleared, it stays greyed out.
                if (s.length() > 0 && !isTracking) {
                    getPasswordBtn.setEnabled(true);
                    getPasswordBtn.setTextColor(getResources().getColor(R.color.title_color));
                } else {
                    getPasswordBtn.setEnabled(false);
                    getPasswordBtn.setTextColor(getResources().getColor(R.color.weak_text_color));
                }
                // Runs on every mobile change so the login button also follows this field.
                updateLoginButtonStatus();
            }
        });

        // 输入密码
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonStatus();
            }
        });

        // Showing the keyboard is posted 50 ms later rather than called directly, so it runs after
        // this setup returns and the view is in place.
        mobile.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
                keyboard.showSoftInput(mobile, 0);
            }
        }, 50);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot start parallel LoginTasks;
                // LoginTask.onPostExecute enables it again.
                loginBtn.setEnabled(false);
                String mobileStr = mobile.getText().toString();
                String passwordStr = password.getText().toString();
                if (TextUtils.isEmpty(mobileStr)) {
                    createDialog(DIALOG_WRONG_PHONE_NUMBER);
                } else if (!StringHelper.checkMobile(mobileStr)) {
                    createDialog(DIALOG_WRONG_PHONE_NUMBER);
                } else if (!isValidVerificationCode(passwordStr)) {
                    createDialog(DIALOG_WRONG_VER);
                } else {
                    // Argument order matters: LoginTask reads the number as params[0] and the code
                    // as params[1].
                    AsyncTaskExecutor.executeAsyncTask(new LoginTask(), mobileStr, passwordStr);
                }
            }
        });
        getPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("LoginView_GetKey", 1);
                String mobileStr = mobile.getText().toString();
                if (StringHelper.checkMobile(mobileStr)) {
                    LoginRQ request = new LoginRQ();
                    request.loginMobile = mobileStr;
                    request.regChannel = getResources().getString(R.string.channel_id);
                    request.useCodeParam = app.useCode;
                    request.useCodeVersionParam = app.useCodeVersion;
                    request.deviceId = app.deviceid;

                    // The countdown starts before the request, so its first tick disables the
                    // button whether or not the code is sent.
                    startStopWatch();
                    // The single null argument is never read; GetVerifyCodeTask takes its data
                    // from the LoginRQ passed to its constructor.
                    AsyncTaskExecutor.executeAsyncTask(new GetVerifyCodeTask(request),
                            new String[] { null });
                } else {
                    createDialog(DIALOG_WRONG_PHONE_NUMBER);
                }
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters of the root come from the layout alone.
        View view = inflater.inflate(R.layout.fragment_caoliu_login, null);
        // Must run before initViews, which uses the injected fields straight away.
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
        // timer itself after the user has left.
        if (timer != null) {
            timer.cancel();
        }
    }
    
    /**
     * Called only after LoginTask has passed the reply to User.currentUser().login, so the user
     * state read here for tracking is already updated.
     */
    private void loginSuccess(LoginRS loginRS) {
        hideSoftInput();
        trackEvent("trackEvent", 1);
        trackCustomVariable(VAR_PHONE_NUMBER_INDEX, User.currentUser().mobile);
        trackCustomVariable(VAR_APP_VERSION_INDEX, app.version);
        // The toast shows whatever text the server put in bTicketMsg.
        String message = loginRS.result.bTicketMsg;
        new GarmeVexToast(mContext).showToast(message);

        eventBus.post(new UserLoginEvent());

        // 登录成功保存时间
        appPrefs.setLastLogoutTime(DateHelper.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        appPrefs.save();
        // update user action to server
        AsyncTaskExecutor.executeAsyncTask(new SaveUserActionTask(),
                new String[] { null });
        // With no stored city id, MainActivity.changeUserFlag is set before MainActivity is
        // brought forward.
        if (TextUtils.isEmpty(appPrefs.getLastCityId())) {
            MainActivity.changeUserFlag = true;
        }
        // Posts the switch to the hotel list and a menu refresh before starting the activity, so
        // subscribers see the logged-in state.
        eventBus.post(new DisplayMenuFragmentEvent(MenuManager.MenuType.HOTEL_LIST));
        eventBus.post(new RefreshMenuEvent());
        Intent i = new Intent(mContext, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity and
        // brings that instance to the top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
    
    public void hideSoftInput() {
        SAFUtil.hideSoftInputFromWindow(mContext, mobile);
        SAFUtil.hideSoftInputFromWindow(mContext, password);
    }

    /**
     * The first run has no delay, so the button shows the full 60 seconds at once, and it repeats
     * every 1000 ms.
     */
    private void startStopWatch() {
        timer = new Timer();
        startTime = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            public void run() {
                TimerMethod();
            }
        }, 0, 1000);
    }

    /**
     * Runs on the Timer's own thread, so the tick is handed to the UI thread, where views may be
     * changed.
     */
    private void TimerMethod() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(Timer_Tick);
        }
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            // Whole seconds are truncated: after 15.7 s passedTime is 15, remindingTime is 45 and
            // the button reads "45秒后重新获取".
            int passedTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
            // Once 60 or more seconds have passed, the countdown ends, and the button is
            // re-enabled only when a number is still entered.
            if (passedTime >= timerDuration) {
                isTracking = false;
                timer.cancel();
                if (mobile.getText().toString().length() > 0) {
                    getPasswordBtn.setEnabled(true);
                    getPasswordBtn.setTextColor(getResources().getColor(R.color.title_color));
                }
                getPasswordBtn.setText(getText(R.string.get_again));
            } else {
                isTracking = true;
                int remindingTime = timerDuration-passedTime;
                getPasswordBtn.setEnabled(false);
                getPasswordBtn.setText(remindingTime+"秒后重新获取");
                getPasswordBtn.setTextColor(getResources().getColor(R.color.weak_text_color));
            }
        }
    };

    /**
     * Accepts exactly four digits: "1234" passes, "12a4" fails at its third character and "123"
     * fails on length.
     */
    private boolean isValidVerificationCode(String password) {
        if (password.length() == 4) {
            for (int i = 0; i < password.length(); i++) {
                if (!Character.isDigit(password.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each listed id shows a LightDialog whose single button just closes it.
     */
    private void createDialog(int id) {
        LightDialog dialog;
        // A request may finish after the fragment has left its activity; no dialog is shown then.
        if (getActivity() == null) {
            return;
        }
        switch (id) {
        case DIALOG_WRONG_PHONE_NUMBER:
            dialog = LightDialog.create(getActivity(), getString(R.string.app_name),
                    getActivity().getString(R.string.wrong_phone_number));
            dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
            break;
        case DIALOG_WRONG_VER:
            dialog = LightDialog.create(getActivity(), getString(R.string.app_name),
                    getString(R.string.wrong_verification_code));
            dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
            break;
        case DIALOG_VER_SENT:
            dialog = LightDialog.create(getActivity(), getString(R.string.app_name),
                    getString(R.string.verification_code_sent));
            dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
            break;
        case DIALOG_VER_SEND_FAILURE:
            dialog = LightDialog.create(getActivity(), getString(R.string.app_name),
                    getString(R.string.verification_code_send_failure));
            dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
            break;
        case DIALOG_BAD_VER:
            dialog = LightDialog.create(getActivity(), getString(R.string.app_name),
                    getString(R.string.bad_verification_code));
            dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
            break;
        }
    }

    /**
     * Requests an SMS code for the number in rq and shows a dialog saying whether the server
     * reports it as sent.
     */
    class GetVerifyCodeTask extends AsyncTask<String, String[], Integer> {
        private LoginRQ rq;

        public GetVerifyCodeTask(LoginRQ rq) {
            this.rq = rq;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                UrlBuilder builder = new UrlBuilder(APIConstant.GET_VERIFYCODE_URL);
                builder = AppUtil.getUrlBuilder(builder);
                // The signKey URL parameter is the MD5 of the same request object that is posted
                // as the JSON body, URI-encoded.
                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(rq)));
                String urlString = builder.buildUrl();

                final HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(rq);
                verifyCodeRS = null;
                client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(InputStream response) {
                        try {
                            // A parse failure is only logged, so verifyCodeRS stays null and the
                            // check below handles it.
                            verifyCodeRS = client.parseAs(VerifyCodeRS.class, response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The field is cleared before the request, so when no parsable response arrives
                // it is still null here, and this is turned into the -2 result.
                if (verifyCodeRS == null) {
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
            // On an I/O error no dialog appears; the countdown still runs, and the button waits
            // for it to finish.
            if (result == Constant.RESULT_SUCCESS && verifyCodeRS != null) {
                // Only a message exactly equal to "success" counts as sent; any other message
                // shows the failure dialog.
                if ("success".equals(verifyCodeRS.message)) {
                    createDialog(DIALOG_VER_SENT);
                } else {
                    createDialog(DIALOG_VER_SEND_FAILURE);
                }
            }
        }
    }

    /**
     * Checks the number and code with the server and hands a 200 reply on to loginSuccess.
     */
    class LoginTask extends AsyncTask<String, String[], Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            CheckVerifyPost data = new CheckVerifyPost();
            data.loginMobile = params[0];
            // The code the user typed is sent in the signKey field of the body, while the URL
            // signKey below is the MD5 of this whole object.
            data.signKey = params[1];
            data.deviceId = app.deviceid;

            try {
                UrlBuilder builder = new UrlBuilder(APIConstant.LOGIN_URL);
                builder = AppUtil.getUrlBuilder(builder);
                builder.parameter("signKey", Uri.encode(Md5Encrypt.getInstance().getMd5(data)));
                String urlString = builder.buildUrl();

                final HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(data);
                loginRS = null;
                client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(InputStream response) {
                        try {
                            // Only IOException is caught while parsing; a failed parse leaves
                            // loginRS null, and that is reported as an I/O error.
                            loginRS = client.parseAs(LoginRS.class, response);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (loginRS == null) {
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
            // Re-enabled on every outcome, including I/O errors, so the user can try again.
            loginBtn.setEnabled(true);
            if (result == Constant.RESULT_SUCCESS) {
                // A reply without a result object shows the bad-code dialog; a result with a code
                // other than 200 shows nothing.
                if (loginRS.result != null) {
                    if (loginRS.code == 200) {
                        User.currentUser().login(loginRS);
                        // 登录成功
                        loginSuccess(loginRS);
                    }
                } else {
                    createDialog(DIALOG_BAD_VER);
                }
            }
        }
    }

}
