/*
 * Drives the main screen's sliding menu and checks which screen each row brings up, the badges
 * filled from backend data, the Menu and Back keys, the exit dialog and a rotation. Each test
 * starts at the hotel list through AppDriver.startToHotelList, acts through AppDriver and reads
 * rows through StartUpSteps. A screen counts as shown when the fragment tagged with its MenuType
 * title is added and not hidden. The badge test writes to the backend's State under its lock
 * before the app starts, so the app's first requests already find the guest, pushes and cash
 * record.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.menu.MenuManager.MenuType;
import com.garmevex.tonight.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;
import server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sliding menu from the app's start: its rows and their screens for a guest and a user, the
 * badges filled from user info, the keys that open it and the quit it leads to.
 */
@RunWith(AppTestRunner.class)
public class MenuJobsTest {

	/**
	 * Index in this array is the list position tapped, so for a guest position 3 is the
	 * notification centre and 4 is More, positions the other tests use directly.
	 */
	private static final MenuType[] GUEST_ROWS = { MenuType.HOTEL_LIST, MenuType.MY_ORDERS, MenuType.HOTEL_HISTORY,
			MenuType.NOTIFICATION_CENTER, MenuType.MORE };
	/**
	 * After log-in, coupons and cash back are inserted after my orders, moving the notification
	 * centre to 5 and More to 6.
	 */
	private static final MenuType[] USER_ROWS = { MenuType.HOTEL_LIST, MenuType.MY_ORDERS, MenuType.MY_COUPONS,
			MenuType.CASH_BACK, MenuType.HOTEL_HISTORY, MenuType.NOTIFICATION_CENTER, MenuType.MORE };

	/** Taps every row (the list last) and checks that each shows its screen with the menu closed. */
	private static void tapEveryRow(MainActivity main, MenuType[] rows) {
		ListView menu = (ListView) main.findViewById(R.id.menuList);
		assertEquals(rows.length, menu.getAdapter().getCount());
		// With i from 1 to length and row = i % length, a 5-row menu is tapped 1, 2, 3, 4, then 0,
		// so the walk ends back on the hotel list.
		for (int i = 1; i <= rows.length; i++) {
			int row = i % rows.length;
			// The row's title is checked before tapping, so a wrong row order fails here rather
			// than as a wrong screen.
			assertEquals(rows[row].getTitle(), StartUpSteps.title(StartUpSteps.menuRow(main, row)));
			AppDriver.tapMenuRow(main, row);
			assertShown(main, rows[row]);
			assertFalse(main.getSlidingMenu().isMenuShowing());
		}
	}

	/**
	 * Checks every MenuType, not just the expected one, so a second screen left visible also
	 * fails, named in the message.
	 */
	private static void assertShown(MainActivity main, MenuType type) {
		for (MenuType t : MenuType.values()) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(t.getTitle());
			boolean shown = f != null && f.isAdded() && !f.isHidden();
			assertEquals(t + " shown", t == type, shown);
		}
	}

	@Test
	public void everyMenuRowOpensItsScreenForAGuestAndForAUser() {
		MainActivity main = AppDriver.startToHotelList();
		tapEveryRow(main, GUEST_ROWS);

		// a push notification opens the notification centre with its row marked
		AppDriver.open(new Intent(main, MainActivity.class).putExtra(MainActivity.IS_FROM_PUSH, true));
		// Gives the app time to handle the new intent and switch fragments before the checks.
		AppDriver.idle(300);
		assertShown(main, MenuType.NOTIFICATION_CENTER);
		// Only the notification centre's row is marked; More next to it is not.
		assertTrue(StartUpSteps.highlighted(main, StartUpSteps.menuRow(main, 3)));
		assertFalse(StartUpSteps.highlighted(main, StartUpSteps.menuRow(main, 4)));

		// From here the menu has the user's rows, so USER_ROWS is walked.
		AppDriver.logIn(main, "13810100001");
		tapEveryRow(main, USER_ROWS);
	}

	@Test
	public void aGuestGetsAnIdAndUserInfoFillsTheBadges() {
		BackendServer b = AppDriver.backend();
		String mobile = "13810100002", guest;
		// The state is written while holding the lock on the State object, as the other steps do
		// whenever they touch it.
		synchronized (b.state) {
			guest = b.state.nextId("G");
			// Maps this device's id to the new guest id, which the app then takes as its original
			// user id (checked below).
			b.state.devices.put(((GarmeVexApp) RuntimeEnvironment.getApplication()).deviceid, guest);
			// Two unread pushes for the guest give the "2" badge on row 3.
			b.state.pushes.add(push(b.state, guest));
			b.state.pushes.add(push(b.state, guest));
			// A cash-back record for the mobile that logs in later; its amount 88 becomes the
			// "￥88" badge on row 3, the cash-back row in USER_ROWS.
			JSONObject cash = new JSONObject();
			cash.put("sn", b.state.nextId("C"));
			cash.put("loginMobile", mobile);
			cash.put("type", 0);
			cash.put("status", 3);
			cash.put("amount", 88);
			b.state.cash.add(cash);
		}
		MainActivity main = AppDriver.startToHotelList();
		assertEquals(guest, User.currentUser().getOriginalUserId());
		// Badges arrive from requests after start, so this polls for up to 20 s.
		AppDriver.until(() -> StartUpSteps.badge(StartUpSteps.menuRow(main, 3)) != null, 20000, "the guest's badges");
		assertEquals("2", StartUpSteps.badge(StartUpSteps.menuRow(main, 3)));
		assertNull(StartUpSteps.badge(StartUpSteps.menuRow(main, 4)));

		AppDriver.logIn(main, mobile);
		AppDriver.until(() -> StartUpSteps.badge(StartUpSteps.menuRow(main, 3)) != null, 20000, "the user's badges");
		// The expected count is read from the backend after log-in rather than fixed, since it is
		// whatever the backend holds for the new user id.
		String pushes = String.valueOf(b.state.unreadPushes(User.currentUser().userId));
		assertNull("no orders", StartUpSteps.badge(StartUpSteps.menuRow(main, 1)));
		assertEquals("￥" + b.state.availableCouponSum(mobile), StartUpSteps.badge(StartUpSteps.menuRow(main, 2)));
		assertEquals("￥88", StartUpSteps.badge(StartUpSteps.menuRow(main, 3)));
		// A count of 0 shows no badge at all, so "0" is expected as null.
		assertEquals("0".equals(pushes) ? null : pushes, StartUpSteps.badge(StartUpSteps.menuRow(main, 5)));
	}

	/**
	 * Builds an unread message in the same shape and status "9" as NoticeSteps.message, with a
	 * fresh "P" id from the state.
	 */
	private static JSONObject push(State st, String userId) {
		JSONObject p = new JSONObject();
		p.put("pushId", st.nextId("P"));
		p.put("userId", userId);
		p.put("objType", 8);
		p.put("status", "9");
		p.put("title", "礼包");
		p.put("content", "送您返现券礼包");
		p.put("createTime", String.valueOf(System.currentTimeMillis()));
		return p;
	}

	@Test
	public void keysOpenTheMenuAndBackWithTheMenuOpenQuitsTheApp() {
		MainActivity main = AppDriver.startToHotelList();
		// Menu toggles the sliding menu: once opens, once closes.
		AppDriver.key(main, KeyEvent.KEYCODE_MENU);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		AppDriver.key(main, KeyEvent.KEYCODE_MENU);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// On the hotel list Back opens the menu instead of quitting.
		AppDriver.key(main, KeyEvent.KEYCODE_BACK);
		assertTrue("back on the list opens the menu", main.getSlidingMenu().isMenuShowing());
		// Position 4 is More for a guest.
		AppDriver.tapMenuRow(main, 4);
		AppDriver.key(main, KeyEvent.KEYCODE_BACK);
		assertTrue("back on another screen opens the menu", main.getSlidingMenu().isMenuShowing());

		// Back with the menu already open brings up the exit dialog.
		AppDriver.key(main, KeyEvent.KEYCODE_BACK);
		AlertDialog quit = StartUpSteps.dialog();
		assertEquals(main.getString(R.string.exitDialogMsg), StartUpSteps.message(quit));
		// Here the positive button keeps the app open and the negative one quits.
		StartUpSteps.tap(quit, AlertDialog.BUTTON_POSITIVE); // stay
		assertFalse(main.isFinishing());
		AppDriver.key(main, KeyEvent.KEYCODE_BACK);
		StartUpSteps.tap(StartUpSteps.dialog(), AlertDialog.BUTTON_NEGATIVE); // quit
		// Every activity the app keeps in activityManager must be finishing, not only the main
		// one.
		for (Activity a : ((GarmeVexApp) main.getApplication()).activityManager)
			assertTrue(a + " ends", a.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void afterARotationTheListAndMenuStillWork() {
		MainActivity before = AppDriver.startToHotelList();
		// Recreates the activity as a configuration change does; the old instance is replaced, so
		// the new one is taken from the top.
		AppDriver.controller(before).recreate();
		AppDriver.idle(500);
		MainActivity main = (MainActivity) AppDriver.top();
		assertShown(main, MenuType.HOTEL_LIST);
		AppDriver.key(main, KeyEvent.KEYCODE_MENU);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		AppDriver.tapMenuRow(main, 4);
		assertShown(main, MenuType.MORE);
	}
}
