/*
 * Checks the notification centre against messages the test adds to the backend: which screen each
 * kind opens and with what extras, read status sent back, deletion with confirmation, reload on
 * return and the loading dialog. Messages are added with NoticeSteps.message and found in the list
 * by content, since rows are ordered newest first and shift as messages change. The backend's
 * status values are watched as they change: "1" before reading, "2" once read, "3" once deleted.
 * Two tests hold the lock on the backend's State to keep a reply pending while they check the
 * screen in between.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.garmevex.tonight.activities.CashBackDetailActivity;
import com.garmevex.tonight.activities.CouponDetailActivity;
import com.garmevex.tonight.activities.GetCouponActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.activities.WebSiteActivity;
import com.garmevex.tonight.domain.CashBackResponse;
import com.garmevex.tonight.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The notification centre (jobs K1, K2): messages from the backend, opened, read and deleted. */
@RunWith(AppTestRunner.class)
public class NotificationJobsTest {

	/** Each kind of message opens its screen with its id, is marked read, and shows read on return. */
	@Test
	public void eachKindOfMessageOpensItsScreenAndIsMarkedRead() throws Exception {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13800001701"); // the first log-in brings a coupon and a coupon package message
		// Messages are added for the logged-in user id, which the centre then loads.
		String uid = User.currentUser().userId;
		// Four kinds: objType 2 with a URL, 4 with an order id, 5 and 6 with cash-back serial
		// numbers.
		NoticeSteps.message(uid, 2, "网页消息", null, "127.0.0.1:8765/help/news.html");
		NoticeSteps.message(uid, 4, "订单消息", "C9001", null);
		NoticeSteps.message(uid, 5, "返现消息", "S9001", null);
		NoticeSteps.message(uid, 6, "提现消息", "S9002", null);
		// For a user the notification centre is at menu position 5.
		ListView list = NoticeSteps.openNotificationCentre(main, 5);
		// 6 rows: the two from the log-in and the four just added.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("提现消息", NoticeSteps.text(list, 0)); // newest first

		Activity web = open(main, list, uid, "网页消息", WebSiteActivity.class);
		assertEquals("http://127.0.0.1:8765/help/news.html", web.getIntent().getStringExtra("web_site"));
		assertTrue(web.getIntent().getBooleanExtra("is_from_notification_center", false));
		// The coupon package message from the log-in; its code and amount come from the backend.
		Activity pack = open(main, list, uid, "送您50元返现券礼包，点击领取", GetCouponActivity.class);
		assertEquals("NEW2014", pack.getIntent().getStringExtra("package_code"));
		assertEquals("50", pack.getIntent().getStringExtra("push_amount"));
		// The coupon message from the log-in is the oldest, so it sits in the last row, 5.
		String ticket = NoticeSteps.text(list, 5);
		assertTrue(ticket, ticket.startsWith("您获得一张30元返现券"));
		// The detail screen gets the backend's objLinkId for that message as ticketUserCode.
		assertEquals(NoticeSteps.field(uid, ticket, "objLinkId"),
				open(main, list, uid, ticket, CouponDetailActivity.class).getIntent().getStringExtra("ticketUserCode"));
		assertEquals("C9001", open(main, list, uid, "订单消息", OrderDetailActivity.class).getIntent().getStringExtra("orderId"));
		CashBackResponse.CashBackItem cash = (CashBackResponse.CashBackItem) open(main, list, uid, "返现消息", CashBackDetailActivity.class)
				.getIntent().getSerializableExtra("cash_back_item");
		// objType 5 opens cash-back detail with type 0, objType 6 with type 1, each with its
		// serial as sn.
		assertEquals("S9001", cash.sn);
		assertEquals(0, cash.type);
		cash = (CashBackResponse.CashBackItem) open(main, list, uid, "提现消息", CashBackDetailActivity.class).getIntent().getSerializableExtra("cash_back_item");
		assertEquals("S9002", cash.sn);
		assertEquals(1, cash.type);
	}

	/** A text message is read in place; deleting asks first; leaving the centre reads the rest. */
	@Test
	public void textIsReadInPlaceDeletingAsksFirstAndLeavingReadsTheRest() throws Exception {
		MainActivity main = AppDriver.startToHotelList();
		// The guest id arrives after start, so this waits for it before adding messages.
		AppDriver.until(() -> User.currentUser().getOriginalUserId() != null, 20000, "the guest id");
		String guest = User.currentUser().getOriginalUserId();
		String text = NoticeSteps.message(guest, 1, "文字消息", null, null);
		String gone = NoticeSteps.message(guest, 1, "要删的消息", null, null);
		String rest = NoticeSteps.message(guest, 1, "未读的消息", null, null);
		// For a guest the notification centre is at menu position 3.
		ListView list = NoticeSteps.openNotificationCentre(main, 3);
		int count = list.getAdapter().getCount();

		AppDriver.tapRow(list, NoticeSteps.rowOf(list, "文字消息"));
		// A text message opens no screen; it is only marked read in place.
		assertNull(AppDriver.next());
		assertFalse(NoticeSteps.unread(list, NoticeSteps.rowOf(list, "文字消息")));
		AppDriver.until(() -> "2".equals(NoticeSteps.status(text)), 10000, "the read status");

		// Cancelling the delete confirmation keeps the row and leaves the backend status at "1".
		longPress(list, "要删的消息").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle(500);
		assertEquals(count, list.getAdapter().getCount());
		assertEquals("1", NoticeSteps.status(gone));
		AlertDialog confirm = longPress(list, "要删的消息");
		assertEquals("果真要删除消息?", org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(300);
		assertEquals(-1, NoticeSteps.rowOf(list, "要删的消息"));
		// After confirming, the row goes at once and the backend reaches status "3".
		AppDriver.until(() -> "3".equals(NoticeSteps.status(gone)), 10000, "the deletion");

		// The third message stays unread until the centre is left for the hotel list, which marks
		// it read.
		assertEquals("1", NoticeSteps.status(rest));
		AppDriver.tapMenuRow(main, 0);
		AppDriver.until(() -> "2".equals(NoticeSteps.status(rest)), 10000, "the rest read");
	}

	/** Back from a message's screen the list reloads; while it is on its way, no row it dropped shows. */
	@Test
	public void theListReloadedOnReturnShowsNoDroppedRowMeanwhile() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.until(() -> User.currentUser().getOriginalUserId() != null, 20000, "the guest id");
		String id = NoticeSteps.message(User.currentUser().getOriginalUserId(), 4, "订单消息", "C9001", null);
		ListView list = NoticeSteps.openNotificationCentre(main, 3);
		AppDriver.tapRow(list, NoticeSteps.rowOf(list, "订单消息"));
		assertEquals(OrderDetailActivity.class, AppDriver.next().getClass());
		AppDriver.until(() -> "2".equals(NoticeSteps.status(id)), 10000, "the read status");
		// Holding the lock keeps the backend's reply waiting, so the list is checked between
		// return and reload.
		synchronized (NoticeSteps.state()) { // the backend is slow to answer the reload
			AppDriver.back();
			// While the reload is pending the list shows no rows at all.
			assertEquals(0, list.getCount());
		}
		// Once the lock is released the reload completes and the row returns.
		AppDriver.until(() -> NoticeSteps.rowOf(list, "订单消息") >= 0, 10000, "the reload");
	}

	/** Back on the loading dialog of a slow list closes it and does what Back does there: the menu opens. */
	@Test
	public void backOnTheLoadingDialogClosesItAndOpensTheMenu() {
		MainActivity main = AppDriver.startToHotelList();
		// The lock keeps the list's request waiting, so the loading dialog stays up.
		synchronized (NoticeSteps.state()) {
			AppDriver.tapMenuRow(main, 3);
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			loading.onBackPressed();
			AppDriver.idle(200);
			assertFalse(loading.isShowing());
			// Back on the dialog both closes it and opens the menu, as Back on a screen does.
			assertTrue(main.getSlidingMenu().isMenuShowing());
		}
	}

	/**
	 * Calls the long-press listener directly with the row as both position and id, then returns
	 * the dialog it opened.
	 */
	private static AlertDialog longPress(ListView list, String content) {
		int row = NoticeSteps.rowOf(list, content);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		AppDriver.idle(200);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a message's row; checks the screen it opens, the read status sent, and the row read on return. */
	private static Activity open(MainActivity main, final ListView list, String uid, final String content, Class<? extends Activity> screen) throws Exception {
		int row = NoticeSteps.rowOf(list, content);
		// The row must be unread before the tap, or the read check after return proves nothing.
		assertTrue(content, NoticeSteps.unread(list, row));
		AppDriver.tapRow(list, row);
		Activity a = AppDriver.next();
		assertEquals(screen, a.getClass());
		// The push id is looked up by user and content so its backend status can be polled.
		final String id = NoticeSteps.field(uid, content, "pushId");
		AppDriver.until(() -> "2".equals(NoticeSteps.status(id)), 10000, "the read status");
		AppDriver.back();
		// The row is looked up again after the reload, since its position may change.
		AppDriver.until(() -> NoticeSteps.rowOf(list, content) >= 0 && !NoticeSteps.unread(list, NoticeSteps.rowOf(list, content)), 10000, "the row shown read");
		return a;
	}
}
