/*
 * Offers three ways to share one fixed promotional message: email, SMS, or any app that accepts
 * plain text. onCreate injects the views and then calls initViews. initViews gives each row a
 * click handler that builds its own intent and starts it. The title bar and the menu button only
 * finish the screen.
 */
package com.garmevex.tonight.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;

public class ShareActivity extends BaseActivity {
	@InjectView(id = R.id.title) private TextView titleView;
	@InjectView(id = R.id.share_with_email_layout) private RelativeLayout emailLayout;
	@InjectView(id = R.id.share_with_sms_layout) private RelativeLayout smsLayout;
	@InjectView(id = R.id.share_with_weibo_layout) private RelativeLayout weiboLayout;
	@InjectView(id = R.id.menuBtn) private Button menuBtn;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		Injector.injectInto(this);
		// This call must come after Injector.injectInto, because initViews calls methods on the
		// injected views.
		initViews();
		initData();

	}

	private void initViews() {
		titleView.setText("通知好友");
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		emailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mailto: address with no type lets only mail apps answer.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT, "今夜酒店特价");
				intent.putExtra(Intent.EXTRA_TEXT, "你好！\n“今夜酒店特价”上有低至5折的高星级酒店，性价比不错，你可以去看看: "+
						"http://www.sample-deals.example\n谢谢！");
				// The chooser is shown on each tap, even when the user has set a default mail app.
				startActivity(Intent.createChooser(intent, "请选择邮件客户端"));
			}
		});
		smsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with a bare sms: URI opens a messaging app with no recipient set,
				// and the "sms_body" extra fills in the message text.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("sms:"));
				intent.putExtra("sms_body", "你好！\n“今夜酒店特价”上有低至5折的高星级酒店，性价比不错，你可以去看看: "+
						"http://www.sample-deals.example\n谢谢！");
				startActivity(intent);
            }
		});
        weiboLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SEND with type text/plain matches any app that takes shared text, not
				// only the one the row's id names. The chooser lets the user pick one.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); // 纯文本
				intent.putExtra(Intent.EXTRA_SUBJECT, "今夜酒店特价");
				intent.putExtra(Intent.EXTRA_TEXT, "你好！\n“今夜酒店特价”上有低至5折的高星级酒店，性价比不错，你可以去看看: "+
						"http://www.sample-deals.example\n谢谢！");
				startActivity(Intent.createChooser(intent, "分享到"));
			}
		});
	}

	private void initData() {
	}
	
}
