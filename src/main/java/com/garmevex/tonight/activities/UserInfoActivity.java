/*
 * Shows the current user's mobile number and offers a logout button on an injected layout.
 * onCreate sets the layout, fills the annotated view fields, wires the click handlers, then
 * fetches preferences and the shared event bus. The bus registration made there is undone in
 * onDestroy. Logging out records tracking data, clears the user, a preference key and a session
 * entry, announces the change as a UserLoginEvent and returns to MainActivity.
 */
package com.garmevex.tonight.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.domain.event.user.UserLoginEvent;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.utils.EventBusManager;

public class UserInfoActivity extends BaseActivity {

	private AppPrefs appPrefs;
	private EventBus eventBus;
	@InjectView(id = R.id.title)
	private TextView titleView;
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;
	@InjectView(id = R.id.mobile)
	private TextView mobileView;
	@InjectView(id = R.id.btn_right)
	private Button logoutBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		// Must follow setContentView: the @InjectView fields stay null until the injector looks
		// them up in the inflated layout, and initViews dereferences them next.
		Injector.injectInto(this);
		// Running before initData is fine because appPrefs and eventBus are only read inside the
		// logout click handler, which cannot fire until onCreate returns.
		initViews();
		initData();
	}
	
	private void initViews(){
		titleView.setText("账号信息");
		mobileView.setText(User.currentUser().getMobile());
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
		
		logoutBtn.setVisibility(View.VISIBLE);
		logoutBtn.setText("注销");
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tracking calls read User.currentUser().mobile, so they come before logout is
				// called on that user.
				trackEvent("MyAccount_LogoutButton", 1);
				trackCustomVariable(VAR_PHONE_NUMBER_INDEX, User.currentUser().mobile);
				trackCustomVariable(VAR_APP_VERSION_INDEX, app.version);
				User.currentUser().logout();
				appPrefs.remove("refresh_hotel_list_time");
				appPrefs.save();
				app.session.remove("user_info");				
				eventBus.post(new UserLoginEvent(false));
				
				Intent intent = new Intent(
						UserInfoActivity.this,
						MainActivity.class);
				// CLEAR_TOP finishes any activities above an existing MainActivity in the task,
				// this one included, so the user lands back on it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
	
	private void initData(){
		appPrefs = AppPrefs.get(this);
		eventBus = EventBusManager.getInstance();
		eventBus.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}
}
