/*
 * Shows the registration coupon amount and, through showLoginFragment, swaps a login form into the
 * R.id.coupon container. When the login delegate reports back, the fragment stores the time, saves
 * preferences, starts SaveUserActionTask and posts refresh events for user info, backend, orders,
 * coupons and device token. It then shows the server's ticket message in a toast. Tapping the
 * title hides any open login keyboard before toggling the menu.
 */
package com.garmevex.tonight.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.DateHelper;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.domain.AddCouponResponse;
import com.garmevex.tonight.domain.CouponResponse;
import com.garmevex.tonight.domain.LoginRS;
import com.garmevex.tonight.domain.event.BackendFreshEvent;
import com.garmevex.tonight.domain.event.RefreshCouponListEvent;
import com.garmevex.tonight.domain.event.RefreshOrderListEvent;
import com.garmevex.tonight.domain.event.SaveDeviceTokenEvent;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;

import java.util.Date;

public class GetCouponFragment extends BaseMenuFragment {
	/**
	 * Keys of the extras read by the InjectExtra fields below.
	 */
	public static final String PACKAGE_CODE = "package_code";
	public static final String IS_FROM_PUSH = "is_from_push";
	public static final String PUSH_AMOUNT = "push_amount";
	@InjectExtra(key = PACKAGE_CODE)
	private String packageCode;

	@InjectExtra(key = PUSH_AMOUNT)
	private String pushAmount;

	@InjectView(id = R.id.coupon_amount)
	private TextView couponAmount;

	@InjectView(id = R.id.btn_receive)
	private TextView couponAddButton;

	@InjectView(id = R.id.title)
	private TextView titleView;

	@InjectView(id = R.id.coupon_desc)
	private TextView couponDescTextView;

	private ReceiveCouponFragment couponFragment;
	private LoginFragment loginFragment;
	private AddCouponResponse addCouponResponse;
	private CouponResponse couponResponse;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_get_coupon, container,
				false);
		Injector.injectInto(this, v);
		initViews();
		// Looked up before showLoginFragment can replace that container, so it refers to whatever
		// fragment occupies R.id.coupon when the view is created.
		couponFragment = (ReceiveCouponFragment) getFragmentManager()
				.findFragmentById(R.id.coupon);
		return v;
	}

	private void initViews() {
		titleView.setText("领取返现券");
		updateLeftNaviDrawable(titleView);
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// loginFragment is set only after showLoginFragment has run, which is why it is
				// checked for null.
				if(loginFragment != null){
					loginFragment.hideSoftInput();
				}
				eventBus.post(new MenuToggleEvent());
			}
		});
		
		// Both texts use the same app.getRegisterCoupon() value. For example, 20 gives "￥20" and a
		// description ending in "￥20".
		couponAmount.setText("￥"+app.getRegisterCoupon());
		couponDescTextView.setText("成功入住即返￥"+app.getRegisterCoupon());
	}



	public void showLoginFragment() {
		loginFragment = new LoginFragment();
		loginFragment.setLoginDelegate(new LoginFragment.LoginInterface() {

			@Override
			public void loginResult(User user, LoginRS loginRS, boolean loginSucceed) {
				trackEvent("MyTicket_GetTicket",1);
				boolean ticketGranted = loginRS.result.bTicketStatus;
				String message = loginRS.result.bTicketMsg;
				if (ticketGranted) {
					trackEvent("MyTicket_HotelListGetTicketSuccess",1);
				}
				// Stores the current time as text in the yyyy-MM-dd HH:mm:ss form, and save()
				// persists it.
				appPrefs.setLastLogoutTime(DateHelper.format(new Date(),
						"yyyy-MM-dd HH:mm:ss"));
				appPrefs.save();
				AsyncTaskExecutor.executeAsyncTask(new SaveUserActionTask(),
						new String[] {});
				
				eventBus.post(new GetUserInfoEvent(MenuManager.MenuType.MY_COUPONS));
				eventBus.post(new BackendFreshEvent());
				eventBus.post(new RefreshOrderListEvent(true));
				eventBus.post(new RefreshCouponListEvent());
				eventBus.post(new SaveDeviceTokenEvent());
				new GarmeVexToast(mContext).showToast(message);
			}
		});
		FragmentTransaction t = getFragmentManager().beginTransaction();
		t.setCustomAnimations(R.anim.slide_in_top, 0);
		t.replace(R.id.coupon, loginFragment);
		// Adding the transaction to the back stack lets Back pop the login form and restore the
		// previous content of R.id.coupon.
		t.addToBackStack(null);
		t.commit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops this fragment from receiving events once it is destroyed.
		eventBus.unregister(this);
	}
}
