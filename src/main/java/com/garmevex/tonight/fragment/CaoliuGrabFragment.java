/*
 * Menu screen with a title bar and a WebView that opens the page at app.caoliuhost. Tapping the
 * title toggles the side menu through the shared event bus.
 */
package com.garmevex.tonight.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;

/**
 * 草榴抢码: menu screen showing the grab-code page at app.caoliuhost.
 */
public class CaoliuGrabFragment extends BaseMenuFragment {

	private TextView titleView;
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_caoliu_grab, container, false);
		titleView = (TextView) v.findViewById(R.id.title);
		webView = (WebView) v.findViewById(R.id.webview);

		titleView.setText("草榴抢码");
		// Gives the title the left navigation drawable that the other menu screens use.
		updateLeftNaviDrawable(titleView);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fragment does not open the menu itself; whoever listens for MenuToggleEvent
				// does.
				eventBus.post(new MenuToggleEvent());
			}
		});

		// JavaScript stays on for every page this view loads, including ones reached by links.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView web, String url) {
				// Links stay inside this page.
				web.loadUrl(url);
				// Returning true after loadUrl keeps navigation in this WebView and stops the
				// system from handing the link to another app.
				return true;
			}
		});
		// Loaded once per onCreateView, so a recreated view starts again from this page.
		webView.loadUrl(app.caoliuhost);
		return v;
	}
}
