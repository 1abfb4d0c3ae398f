/*
 * Tests the two push paths, chosen by the backend config flag sysinfo.isPushNotity. With the flag
 * false, the splash starts PushService, which polls the backend for messages. With it true, push
 * is left to the Getui receiver, which these tests feed intents through NoticeSteps.getui. Each
 * check reads the notification last shown through NoticeSteps.shown and resolves its tap with
 * NoticeSteps.tapShown to see which screen opens and with which extras.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.CashBackDetailActivity;
import com.garmevex.tonight.activities.CouponDetailActivity;
import com.garmevex.tonight.activities.GetCouponActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.activities.SplashScreenActivity;
import com.garmevex.tonight.activities.WebSiteActivity;
import com.garmevex.tonight.domain.CashBackResponse;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.AppPrefs;
import com.garmevex.tonight.service.PushService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push (jobs K3, K4): the local polling service, or the Getui receiver when the config says so. */
@RunWith(AppTestRunner.class)
public class PushJobsTest {

	/**
	 * Runs after every test, including failed ones, so the flag is off again for whichever test
	 * comes next.
	 */
	@After
	public void getuiOff() {
		getui(false);
	}

	/** The config's isPushNotity: true hands push to Getui, false starts the local service. */
	private static void getui(boolean on) {
		((JSONObject) AppDriver.backend().data("config.json")).getJSONObject("sysinfo").put("isPushNotity", on);
	}

	/** isPushNotity false: the splash starts PushService, whose poll shows the next message; tapping it opens the app. */
	@Test
	public void pollingServiceShowsTheNextMessageThatOpensTheApp() throws Exception {
		MainActivity main = AppDriver.startToHotelList();
		// Robolectric records service starts without running them, so the recorded intent is found
		// here and the service is built from it further down.
		Intent started = pushServiceStarted();
		assertNotNull(started);
		AppDriver.logIn(main, "13800001703"); // the first log-in queues two messages
		JSONObject next = NoticeSteps.newest(User.currentUser().userId);
		// The newest message starts at status "9" and is expected to turn to "1" once the poll has
		// delivered it.
		assertEquals("9", next.getString("status"));

		// Each startCommand call triggers one poll; the second call uses start id 2.
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		try {
			AppDriver.until(() -> NoticeSteps.shown() != null, 10000, "the notification");
			// The notification's title and text are read from the standard extras keys
			// android.title and android.text.
			assertEquals(next.getString("title"), NoticeSteps.shown().extras.getString("android.title"));
			assertEquals(next.getString("content"), NoticeSteps.shown().extras.getString("android.text"));
			AppDriver.until(() -> "1".equals(NoticeSteps.status(next.getString("pushId"))), 10000, "the message delivered");
			assertEquals(SplashScreenActivity.class.getName(), NoticeSteps.tapShown().getComponent().getClassName());

			// a poll whose reply can't be read shows nothing, not the message shown before
			String bad = NoticeSteps.message(User.currentUser().userId, 1, "坏消息", null, null);
			// The message is corrupted under the lock on the backend state, so no backend thread
			// reads the pushes list while it is being changed.
			synchronized (NoticeSteps.state()) {
				NoticeSteps.state().pushes.stream().filter(p -> bad.equals(p.getString("pushId"))).forEach(p -> p.put("objType", "不是数字"));
			}
			// Clearing first means a null afterwards proves the second poll showed nothing, rather
			// than the first notification lingering.
			NoticeSteps.clearShown();
			service.startCommand(0, 2);
			// An absence cannot be waited for, so the test idles for a fixed 3 s before checking.
			AppDriver.idle(3000);
			assertNull(NoticeSteps.shown());
		} finally {
			// Placed in a finally block so the service built here is destroyed even when an
			// assertion fails.
			service.destroy();
		}
	}

	/** isPushNotity true: the client id is saved and sent; a link opens the web page, a text the notification centre. */
	@Test
	public void getuiSavesTheClientIdAndItsNotificationsOpenTheApp() throws Exception {
		// The flag is turned on before launching, so the splash reads it and starts no
		// PushService.
		getui(true);
		MainActivity main = AppDriver.startToHotelList();
		assertNull(pushServiceStarted());
		// The client id is sent to the backend under the guest's original id, so the test waits
		// for that id first.
		AppDriver.until(() -> User.currentUser().getOriginalUserId() != null, 20000, "the guest id");

		NoticeSteps.getui(new Intent().putExtra("action", 10002).putExtra("clientid", "CID-1704"));
		assertEquals("CID-1704", AppPrefs.get(main).getClientId());
		// The backend keeps device tokens keyed by user id; the client id is expected to arrive
		// there under the guest id.
		AppDriver.until(() -> "CID-1704".equals(NoticeSteps.state().deviceTokens.get(User.currentUser().getOriginalUserId())), 10000, "the device token");

		NoticeSteps.getui(NoticeSteps.payload(2, null, "127.0.0.1:8765/news.html"));
		assertEquals("推送2", NoticeSteps.shown().extras.getString("android.title"));
		Activity web = AppDriver.open(NoticeSteps.tapShown());
		assertEquals(WebSiteActivity.class, web.getClass());
		assertEquals("http://127.0.0.1:8765/news.html", web.getIntent().getStringExtra("web_site"));
		AppDriver.back();
		NoticeSteps.getui(NoticeSteps.payload(2, null, "https://127.0.0.1:8765/news.html"));
		assertEquals("https://127.0.0.1:8765/news.html", NoticeSteps.tapShown().getStringExtra("web_site"));

		// A type 1 push brings back the running main screen. After it settles, the notification
		// centre fragment must be the one showing.
		NoticeSteps.getui(NoticeSteps.payload(1, null, null));
		assertEquals(main, AppDriver.open(NoticeSteps.tapShown()));
		AppDriver.idle(500);
		Fragment centre = main.getSupportFragmentManager().findFragmentByTag("通知中心");
		assertTrue(centre != null && centre.isVisible());
	}

	/**
	 * Each kind opens its screen with this push's ids (coupon and cash-back only for a logged-in user);
	 * type 7 shows nothing.
	 */
	@Test
	public void getuiNotificationsOpenTheirScreens() throws Exception {
		getui(true);
		MainActivity main = AppDriver.startToHotelList();
		// Before login, types 3 and 5 open only the main screen and carry no is_from_push extra. A
		// type 1 push opens the main screen with is_from_push set to true.
		NoticeSteps.getui(NoticeSteps.payload(3, "TU1", null));
		assertEquals(MainActivity.class.getName(), NoticeSteps.tapShown().getComponent().getClassName());
		NoticeSteps.getui(NoticeSteps.payload(5, "S1", null));
		assertEquals(MainActivity.class.getName(), NoticeSteps.tapShown().getComponent().getClassName());
		assertFalse(NoticeSteps.tapShown().hasExtra("is_from_push"));
		NoticeSteps.getui(NoticeSteps.payload(1, null, null)); // the same screen, now from a text push
		assertTrue(opened(MainActivity.class).getBooleanExtra("is_from_push", false));

		AppDriver.logIn(main, "13800001705");
		// After login, each type opens its own screen, with the id from the push as the extra.
		// Types 5 and 6 both open the cash-back detail, with item type 0 and 1 respectively.
		NoticeSteps.getui(NoticeSteps.payload(3, "TU1", null));
		assertEquals("TU1", opened(CouponDetailActivity.class).getStringExtra("ticketUserCode"));
		NoticeSteps.getui(NoticeSteps.payload(5, "S1", null));
		CashBackResponse.CashBackItem cash = (CashBackResponse.CashBackItem) opened(CashBackDetailActivity.class).getSerializableExtra("cash_back_item");
		assertEquals("S1", cash.sn);
		assertEquals(0, cash.type);
		NoticeSteps.getui(NoticeSteps.payload(6, "S2", null));
		cash = (CashBackResponse.CashBackItem) opened(CashBackDetailActivity.class).getSerializableExtra("cash_back_item");
		assertEquals("S2", cash.sn);
		assertEquals(1, cash.type);
		NoticeSteps.getui(NoticeSteps.payload(4, "C1", null));
		assertEquals("C1", opened(OrderDetailActivity.class).getStringExtra("orderId"));
		NoticeSteps.getui(NoticeSteps.payload(8, "NEW2014", null));
		Intent pack = opened(GetCouponActivity.class);
		assertEquals("NEW2014", pack.getStringExtra("package_code"));
		// The package push carries an amount, which reaches GetCouponActivity as the string "20".
		assertEquals("20", pack.getStringExtra("push_amount"));

		// Cleared so that both checks that follow can show that nothing was posted.
		NoticeSteps.clearShown();
		NoticeSteps.getui(NoticeSteps.payload(7, "X", null));
		assertNull(NoticeSteps.shown());
		// A payload whose bytes are not JSON must be dropped without showing anything.
		NoticeSteps.getui(new Intent().putExtra("action", 10001).putExtra("payload", "不是JSON".getBytes("UTF-8")));
		assertNull(NoticeSteps.shown());
	}

	/**
	 * Taps the notification shown last, asserts which screen it opens and returns the intent so
	 * its extras can be checked.
	 */
	private static Intent opened(Class<? extends Activity> screen) {
		Intent i = NoticeSteps.tapShown();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The PushService start the splash screen asked for, or null. */
	private static Intent pushServiceStarted() {
		// Each call to getNextStartedService removes that start from the recorded queue. Starts of
		// other services are therefore discarded, and a second call will not see the same
		// PushService start again.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (PushService.class.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}
}
