/*
 * Hosts the app's main screen as a sliding-menu activity. A MainFragment sits in the content area
 * and a MenuFragment list sits either behind it or inline, depending on the layout. Navigation,
 * menu refresh, menu toggling and login or logout are driven by @Subscribe handlers on the shared
 * event bus, some of which post further events. Back and menu keys open the sliding menu, and a
 * quit dialog appears once it is showing. The public static changeUserFlag is set by
 * LoginActivity. On destroy, the last city and a logout timestamp are saved to preferences and the
 * two database tables are closed.
 */
package com.garmevex.tonight.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.salesuite.saf.eventbus.Subscribe;
import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.adapter.MenuListAdapter;
import com.garmevex.tonight.app.BaseFragment;
import com.garmevex.tonight.app.BaseSlidingFragmentActivity;
import com.garmevex.tonight.db.GuestOrdersTable;
import com.garmevex.tonight.db.HotelTable;
import com.garmevex.tonight.domain.HotelFilter;
import com.garmevex.tonight.domain.event.ClearFilterEvent;
import com.garmevex.tonight.domain.event.DisplayMenuFragmentEvent;
import com.garmevex.tonight.domain.event.LogoutEvent;
import com.garmevex.tonight.domain.event.RefreshCouponListEvent;
import com.garmevex.tonight.domain.event.RefreshOrderListEvent;
import com.garmevex.tonight.domain.event.SaveDeviceTokenEvent;
import com.garmevex.tonight.domain.event.hotellist.ClearNotifyEvent;
import com.garmevex.tonight.domain.event.menu.ControllSlidingMenuEvent;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;
import com.garmevex.tonight.domain.event.menu.RefreshMenuEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.domain.event.user.UserLoginEvent;
import com.garmevex.tonight.fragment.MainFragment;
import com.garmevex.tonight.log.FileService;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.LogPrefs;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Date;

public class MainActivity extends BaseSlidingFragmentActivity {

	/**
	 * LoginActivity sets this to true when no last city id is stored; nothing in this class resets
	 * it.
	 */
	public static boolean changeUserFlag = false;

	public static final String IS_FROM_PUSH = "is_from_push";

	/**
	 * In onDestroy a non-empty selectCityId is saved as the last city ahead of currentCityId.
	 */
	public String selectCityId;

	public String currentCityId;

	public HotelFilter hotelFilter;

	private boolean isFromPush = false;

	private MenuManager menuManager;

	private MenuListAdapter menuListAdapter;

	private Fragment mContent;

	/**
	 * Copied from LogoutEvent.firstExit; when true, onDestroy skips saving the last city.
	 */
	private boolean firstExit = false;

	private FileService fileService;

	public GuestOrdersTable ordersTable;

	public HotelTable mHotelTable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHotelTable = new HotelTable(this);
		ordersTable = new GuestOrdersTable(this);
		setContentView(R.layout.activity_main);
		if (hotelFilter == null) {
			hotelFilter = HotelFilter.getInstance();
		}
		this.fileService = new FileService(this);

		// set the Behind View
		if (findViewById(R.id.menu_frame) == null) {
			// Without an inline menu_frame in activity_main, the menu goes behind the content and
			// opens by a full-screen swipe.
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			// add a dummy view
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(
					SlidingMenu.TOUCHMODE_NONE);
		}

		// set the Above View Fragment
		if (savedInstanceState != null) {
			// Restores the content fragment stored under "mContent" by onSaveInstanceState.
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}
		// Must be set before MenuFragment builds its view, because that view reads
		// main.menuManager to build the adapter.
		menuManager = new MenuManager(getSupportFragmentManager());
		if (mContent == null) {
			mContent = new MainFragment();
		}
		// The fragment is tagged with HOTEL_LIST's title, so it can be looked up by that title. A
		// restored one is already added.
		if (!mContent.isAdded()) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, mContent, MenuManager.MenuType.HOTEL_LIST.getTitle())
					.commit();
		}
		// Uses replace, not add, so a MenuFragment restored by the system is swapped for a new one
		// rather than stacked under it.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();
		// 自定义滑动菜单
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// setIntent comes first so getIntent returns this new intent. A push intent opens the
		// notification center and refreshes the menu with index 5 when logged in, 3 otherwise.
		isFromPush = getIntent().getBooleanExtra(IS_FROM_PUSH, false);
		if (isFromPush) {
			eventBus.post(new DisplayMenuFragmentEvent(
					MenuManager.MenuType.NOTIFICATION_CENTER));
			if (User.currentUser().isLoggedIn()) {
				eventBus.post(new RefreshMenuEvent(5));
			} else {
				eventBus.post(new RefreshMenuEvent(3));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up is consumed without calling super.
		return true;
	}

	/**
	 * Back never reaches the default handler, which would finish the activity. For example, on the
	 * hotel list with the menu hidden, back opens the menu only if the session flag
	 * display_hotel_list_fragment is true. Once the menu is showing, a further back asks to quit.
	 * Menu toggles the menu, first re-enabling sliding through ControllSlidingMenuEvent when the
	 * hotel-list flag is stored as false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (menuManager.getCurType() == MenuManager.MenuType.HOTEL_LIST) {
				if (!getHelper().getSlidingMenu().isMenuShowing()) {
					// The null check guards the unboxing, which assumes the session holds a
					// Boolean under this key.
					if (app.session.get("display_hotel_list_fragment") != null
							&& (Boolean) app.session.get("display_hotel_list_fragment")) {
						getSlidingMenu().showMenu();
					}

				} else {
					confirmQuit();
				}
			} else {
				if (!getHelper().getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().showMenu();
				} else {
					confirmQuit();
				}
			}
			result = true;
			break;
		case KeyEvent.KEYCODE_MENU: {
			if (menuManager.getCurType() == MenuManager.MenuType.HOTEL_LIST) {
				if (app.session.get("display_hotel_list_fragment") != null
						&& !(Boolean) app.session
								.get("display_hotel_list_fragment")) {
					eventBus.post(new ControllSlidingMenuEvent(true));
				}

			}
			getSlidingMenu().toggle();
			result = true;
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void confirmQuit() {
		LightDialog dialog = LightDialog.create(this,
				R.string.exitDialogTitle, R.string.exitDialogMsg);
		// The negative button exits and the positive one stays, so the labels follow that mapping.
		dialog.setNegativeButton(getString(R.string.exitDialogExitTxt),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						// Other tracked activities are finished first, then this one, which closes
						// the whole app.
						backToMainActivity();
						MainActivity.this.finish();
					}
				});
		dialog.setPositiveButton(getString(R.string.exitDialogNotExitTxt),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	public void backToMainActivity() {
		// Finishes every activity in app.activityManager whose class is not exactly MainActivity,
		// leaving the caller to finish itself.
		for (Activity act : app.activityManager) {
			if (act.getClass() != MainActivity.class) {
				act.finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the tables opened in onCreate.
		mHotelTable.close();
		ordersTable.close();
		if (!firstExit) {
			// An empty or null selectCityId falls back to currentCityId, which is saved even if it
			// is null.
			if (!TextUtils.isEmpty(selectCityId)) {
				appPrefs.setLastCityId(selectCityId);
			} else {
				appPrefs.setLastCityId(currentCityId);
			}
			appPrefs.save();
		}
		// These keys are dropped on every destroy, so the next launch starts without them.
		appPrefs.remove("LAST_CHECK_IN_DATE");
		appPrefs.remove("LAST_CHECK_OUT_DATE");
		appPrefs.remove("CLIENT_ID");
		appPrefs.setLastLogoutTime(DateHelper.format(new Date(),
				"yyyy-MM-dd HH:mm:ss"));
		appPrefs.save();

		LogPrefs logPrefs = LogPrefs.get(this);
		// Buffered log lines are written to file only when the build flag in LogPrefs is set.
		if (logPrefs.getBuildFlag()) {
			Log.i(TAG, "size=" + logWrapper.getContent().size());
			fileService.persistLogs(logWrapper.getContent());
		}
	}

	/**
	 * A static nested fragment, so the system can create it again when it restores the activity.
	 * It takes the menuManager from its activity.
	 */
	@SuppressLint("ValidFragment")
	public static class MenuFragment extends BaseFragment {

		private ListView menuList;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.menu_list, container, false);
			menuList = (ListView) v.findViewById(R.id.menuList);
			MainActivity main = (MainActivity) getActivity();
			// The adapter is stored on the activity because onRefreshMenuChanged uses it. That
			// handler therefore relies on this view having been created.
			main.menuListAdapter = new MenuListAdapter(main,
					main.menuManager, eventBus);

			menuList.setAdapter(main.menuListAdapter);
			return v;
		}
	}

	@Subscribe
	public void onLogoutEvent(LogoutEvent event) {
		// Copies the event's flag, so a later logout without firstExit clears an earlier true.
		if (event.firstExit) {
			this.firstExit = true;
		} else {
			this.firstExit = false;
		}
		backToMainActivity();
		MainActivity.this.finish();
	}

	@Subscribe
	public void onDisplayMenuFragmentEvent(DisplayMenuFragmentEvent event) {
		// A null menuType is ignored, and types without a case here do nothing. HOTEL_LIST calls
		// showMainFragment instead of show.
		if (event.menuType != null) {
			switch (event.menuType) {
			case HOTEL_LIST:
				menuManager.showMainFragment();
				break;
			case GET_COUPON:
				menuManager.show(MenuManager.MenuType.GET_COUPON);
				break;
			case NOTIFICATION_CENTER:
				menuManager.show(MenuManager.MenuType.NOTIFICATION_CENTER);
				break;
			case MY_COUPONS:
				menuManager.show(MenuManager.MenuType.MY_COUPONS);
				break;
			default:
				break;
			}
		}
	}

	@Subscribe
	public void onRefreshMenuChanged(RefreshMenuEvent event) {
		// The adapter is reset before the event's index is applied, and only then are the list
		// views redrawn.
		menuListAdapter.init();
		menuListAdapter.changeState(event.index);
		menuListAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onMenuToggle(MenuToggleEvent event) {
		// Index 0 toggles the menu, 1 opens it, and any other value shows the content.
		if (event.index == 0) {
			getSlidingMenu().toggle();
		} else if (event.index == 1) {
			getSlidingMenu().showMenu();
		} else {
			getSlidingMenu().showContent();
		}
	}

	@Subscribe
	public void onControllSlidingMenuEvent(ControllSlidingMenuEvent event) {
		getSlidingMenu().setSlidingEnabled(event.flag);
	}

	@Subscribe
	public void onUserLogin(UserLoginEvent event) {
		// A true flag reloads user info, orders and coupons and saves the device token. A false
		// flag clears notifications and filters, returns to the hotel list, refreshes the menu and
		// opens it through MenuToggleEvent(1).
		if (event.flag) {
			eventBus.post(new GetUserInfoEvent());
			eventBus.post(new RefreshOrderListEvent(true));
			eventBus.post(new RefreshCouponListEvent());
			eventBus.post(new SaveDeviceTokenEvent());
		} else {
			eventBus.post(new ClearNotifyEvent());
			eventBus.post(new GetUserInfoEvent());
			eventBus.post(new ClearFilterEvent());
			eventBus.post(new RefreshOrderListEvent(true));
			eventBus.post(new DisplayMenuFragmentEvent(
					MenuManager.MenuType.HOTEL_LIST));
			eventBus.post(new RefreshMenuEvent());
			eventBus.post(new MenuToggleEvent(1));
		}
	}

}
