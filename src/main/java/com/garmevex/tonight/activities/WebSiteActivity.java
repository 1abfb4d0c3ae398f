/*
 * Shows a web page inside an in-app WebView, taking its address and title from intent extras.
 * onCreate reads the extras, and only when the network check passes does it find the views,
 * configure the WebView and start loading. The shared event bus is registered in every case and
 * unregistered in onDestroy. Leaving by the title or the back key first posts a RefreshMenuEvent
 * when the screen was opened from the notification center.
 */
package com.garmevex.tonight.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.utils.SAFUtil;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.EventBusManager;

public class WebSiteActivity extends BaseActivity {
	
	public static final String IS_FROM_NOTIFICATION_CENTER = "is_from_notification_center";
	
	private ProgressDialog dialog;
	private WebView webView;
	private TextView titleView;
	private String title;
	private boolean isFromNotificationCenter;
	private EventBus eventBus;
	public static final String WEB_SITE = "web_site"; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_site);
		title = getIntent().getStringExtra("title");
		isFromNotificationCenter = getIntent().getBooleanExtra(IS_FROM_NOTIFICATION_CENTER, false);
		// With no network the views are never looked up, so webView and titleView stay null and
		// nothing loads.
		if (!SAFUtil.checkNetworkStatus(this)) {
			new GarmeVexToast(this).showToast("当前无网络,请稍候再试!");
		}else{
			findViews();
			initViews();
			initData();
		}
		// Registered outside the branch so the unregister in onDestroy always has a matching
		// registration.
		eventBus = EventBusManager.getInstance();
		eventBus.register(this);
	}
	
	private void findViews(){
		webView = (WebView)findViewById(R.id.webview);
		titleView = (TextView) findViewById(R.id.title);
	}

	private void initViews() {
		if(title != null && title.length() > 0) titleView.setText(title);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isFromNotificationCenter){
					// Event code 5 when a user is logged in, 3 otherwise; onKeyDown makes the same
					// choice.
					if(User.currentUser().isLoggedIn())eventBus.post(new RefreshMenuEvent(5));
					else eventBus.post(new RefreshMenuEvent(3));
				}
				finish();
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideKeyEvent(final WebView webV, final KeyEvent e) {
				return false;
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Returning false lets the key event keep being dispatched after finish is
				// requested.
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					finish();
				}
				return false;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView web, final String url) {
				web.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(final WebView views, final String url) {
				// Closes the progress dialog opened in initData once a page finishes loading.
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});
	}

	private void initData() {
		String url = "";
		// A missing extras bundle or missing WEB_SITE key leaves url empty, so no dialog is shown
		// and nothing is loaded.
		if (getIntent().getExtras() != null)
			url = getIntent().getExtras().getString(WEB_SITE);
		if (!TextUtils.isEmpty(url)) {
			dialog = ProgressDialog.show(this, "请稍候", "正在加载网页...", true);
			webView.loadUrl(url);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes here without calling super.onKeyDown, after the same event posting
		// as the title click.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(isFromNotificationCenter){
				if(User.currentUser().isLoggedIn())eventBus.post(new RefreshMenuEvent(5));
				else eventBus.post(new RefreshMenuEvent(3));
			}
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// webView is null when onCreate skipped view setup for lack of network.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		eventBus.unregister(this);
	}

}
