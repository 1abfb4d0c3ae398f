/*
 * Tests the order screens end to end: each test opens the app at the hotel list, creates orders on
 * the test backend or through the booking screens, and then opens My orders to check its tonight
 * and history tabs. OrderSteps.book stores an order on the backend directly, and OrderSteps.age
 * shifts its dates back so it becomes a past stay. Screens load asynchronously, so every check
 * that has to wait goes through AppDriver.until, with a timeout and a label naming what failed to
 * arrive. Each action on screen is checked twice: once in the views and once in the backend record
 * read back with OrderSteps.order.
 */
package com.garmevex.tonight;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.GetInvoiceActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.activities.OrderSuccessActivity;
import com.garmevex.tonight.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import server.Dates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The order jobs from the app's start: my orders, more history, the order detail from each place
 * that opens it, cancel, delete and invoice. Orders are booked through the app's booking screen or
 * on the backend's orderCreate endpoint; past stays are made by moving an order's dates back.
 */
@RunWith(AppTestRunner.class)
public class OrdersJobsTest {

	/**
	 * Hotel 1008 yields an order that is still waiting for confirmation, and hotel 1006 one that
	 * is already confirmed. The two aged orders end up on opposite tabs.
	 */
	@Test
	public void myOrdersSplitTonightFromHistoryColourStatusesAndReloadOnReturn() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13911110001");
		String uid = User.currentUser().getUserId(), m = "13911110001", today = Dates.today();
		// All four orders belong to the logged-in user and are keyed by that user's id and mobile,
		// so the list the backend returns for this user contains exactly these.
		String confirmed = OrderSteps.book("1006", "BAR", Dates.addDays(today, 1), uid, m);
		String waiting = OrderSteps.book("1008", "BAR", Dates.addDays(today, 1), uid, m);
		String lastNight = OrderSteps.book("1006", "BAR", Dates.addDays(today, 2), uid, m);
		// Check-in moves from today+2 back by 3 days to yesterday, and the order is still expected
		// on the tonight tab.
		OrderSteps.age(lastNight, 3);
		String before = OrderSteps.book("1006", "BAR", Dates.addDays(today, 3), uid, m);
		// Check-in moves from today+3 back by 5 days to two days ago, so this order goes to
		// history.
		OrderSteps.age(before, 5);

		OrderSteps.openMyOrders(main);
		// The second argument chooses the tab: false is tonight and true is history. Both tabs are
		// read from the same main screen.
		ListView tonight = OrderSteps.tab(main, false), history = OrderSteps.tab(main, true);
		// an order stays on the tonight tab until the day after its check-in day
		assertEquals(Arrays.asList(lastNight, waiting, confirmed), OrderSteps.orders(tonight));
		// The tonight list is newest booking first: lastNight was booked after waiting, and
		// waiting after confirmed. The history list has one row ahead of its orders, so its first
		// order is read at row 1 while tonight rows line up with the orders list.
		assertEquals(Arrays.asList(before), OrderSteps.orders(history));
		// The status text and its colour must agree: waiting is orange, confirmed is green and a
		// stay already checked into is weak text.
		assertEquals("待确认", OrderSteps.status(tonight, 1).getText().toString());
		assertEquals(OrderSteps.color(main, R.color.app_orange), OrderSteps.status(tonight, 1).getCurrentTextColor());
		assertEquals("已确认", OrderSteps.status(tonight, 2).getText().toString());
		assertEquals(OrderSteps.color(main, R.color.app_green), OrderSteps.status(tonight, 2).getCurrentTextColor());
		assertEquals("已入住", OrderSteps.status(history, 1).getText().toString());
		assertEquals(OrderSteps.color(main, R.color.weak_text_color), OrderSteps.status(history, 1).getCurrentTextColor());

		// an order made elsewhere shows once the user comes back from another screen
		String later = OrderSteps.book("1006", "BAR", Dates.addDays(today, 5), uid, m);
		// Opening a detail takes the user away from the main screen, so returning from it is the
		// trigger for the reload under test.
		AppDriver.tapRow(tonight, 2);
		assertEquals(confirmed, OrderSteps.text(OrderSteps.detail(), R.id.orderNum));
		// While the backend's state is locked, the backend cannot change that state. The tonight
		// list must already be cleared in the moment right after returning.
		synchronized (AppDriver.backend().state) { // while the reload is on its way, no row it dropped shows
			OrderSteps.backToMain(main);
			assertEquals(0, OrderSteps.orders(tonight).size());
		}
		// Once the lock is released the reload completes. It must bring in the order booked on the
		// backend while the detail was open.
		AppDriver.until(() -> OrderSteps.orders(tonight).contains(later), 10000, "the reload on return");
	}

	/**
	 * Order k checks in on today+1+k and is aged by 3+2k days, so it lands on today−2−k. For k = 0
	 * that is two days ago and for k = 11 it is thirteen days ago, so all twelve orders are past
	 * stays.
	 */
	@Test
	public void historyPagesMoreForAGuestAndForAUser() {
		MainActivity main = AppDriver.startToHotelList();
		// A guest has no user id of its own; orders are booked under the original id with no
		// mobile.
		String guest = User.currentUser().getOriginalUserId(), today = Dates.today();
		for (int k = 0; k < 12; k++) {
			String n = OrderSteps.book("1006", "BAR", Dates.addDays(today, 1 + k), guest, null);
			OrderSteps.age(n, 3 + 2 * k);
			// A guest's list is built from the orders kept on the device, so each order must also
			// be stored there to be listed.
			OrderSteps.keepLocally(main, n);
		}
		OrderSteps.openMyOrders(main);
		ListView history = OrderSteps.tab(main, true);
		// The history tab shows only a first page of 10 orders. The rest come through the
		// load-more footer.
		assertEquals(10, OrderSteps.orders(history).size());
		pageMore(history, 12);

		// After logging in the same history ListView is reused; the orders now come from the
		// backend for the new user rather than from the device.
		AppDriver.logIn(main, "13911110002");
		String uid = User.currentUser().getUserId();
		for (int k = 0; k < 11; k++) {
			OrderSteps.age(OrderSteps.book("1006", "BAR", Dates.addDays(today, 1 + k), uid, "13911110002"), 3 + 2 * k);
		}
		// Leaving the main screen and coming back makes the list reload for the user who just
		// logged in.
		OrderSteps.lookAtAHotelAndComeBack(main);
		OrderSteps.openMyOrders(main);
		AppDriver.until(() -> OrderSteps.orders(history).size() == 10, 10000, "the user's first page");
		pageMore(history, 11);
	}

	private static void pageMore(ListView history, int expected) {
		// The footer is always the last row, after whatever orders are already shown.
		AppDriver.tapRow(history, history.getCount() - 1); // the footer: load more
		// The expected total counts both pages together: 10 from the first page plus the
		// remainder, 2 for the guest and 1 for the user.
		AppDriver.until(() -> OrderSteps.orders(history).size() == expected, 10000, "page 2");
	}

	/**
	 * This runs as a guest: both orders are booked through the app screens and are then reached
	 * from three places — the booking flow, the success screen and the notification centre.
	 */
	@Test
	public void guestOpensOrderDetailFromBookingSuccessScreenAndNotificationCentre() {
		MainActivity main = AppDriver.startToHotelList();
		OrderSteps.openMyOrders(main);
		ListView tonight = OrderSteps.tab(main, false);
		// a guest with no order kept on the device has empty tabs
		assertEquals(View.VISIBLE, OrderSteps.empty(tonight).getVisibility());
		assertEquals(View.VISIBLE, OrderSteps.empty(OrderSteps.tab(main, true)).getVisibility());
		// Menu row 0 leads back to the hotel list, where the in-app booking starts.
		AppDriver.tapMenuRow(main, 0);

		// The first argument of bookInApp picks which choice to book. The detail then shows the
		// order as awaiting payment.
		OrderSteps.bookInApp(main, 1, true); // prepaid: the booking opens the detail
		OrderDetailActivity d = OrderSteps.detail();
		String prepaid = OrderSteps.text(d, R.id.orderNum);
		assertEquals("待支付", OrderSteps.text(d, R.id.status));
		assertEquals(View.VISIBLE, d.findViewById(R.id.cancelBtn).getVisibility()); // unpaid: may be cancelled
		OrderSteps.backToMain(main);

		OrderSteps.bookInApp(main, 2, false); // pay at hotel: the success screen's button opens it
		// A pay-at-hotel booking stops on the success screen instead of opening the detail. The
		// wait allows up to 20 s for it to appear.
		OrderSuccessActivity ok = AppDriver.reach(OrderSuccessActivity.class, 20000);
		ok.findViewById(R.id.done).performClick();
		String atHotel = OrderSteps.text(OrderSteps.detail(), R.id.orderNum);
		OrderSteps.backToMain(main);

		AppDriver.tapMenuRow(main, 3); // 通知中心
		ListView pushes = (ListView) main.getSupportFragmentManager().findFragmentByTag("通知中心").getView().findViewById(R.id.listView);
		AppDriver.until(() -> pushes.getCount() > 0, 10000, "the notifications");
		// The notification rows are rendered through the adapter and their texts read one by one
		// until a row names the prepaid order.
		int row = 0;
		while (!AppDriver.texts(pushes.getAdapter().getView(row, null, pushes)).toString().contains(prepaid)) {
			row++;
		}
		AppDriver.tapRow(pushes, row);
		assertEquals(prepaid, OrderSteps.text(OrderSteps.detail(), R.id.orderNum));
		OrderSteps.backToMain(main);

		// both orders are kept on the device and listed from there
		assertEquals(prepaid + "," + atHotel, OrderSteps.localOrders(main));
		OrderSteps.openMyOrders(main);
		// The device list keeps booking order (prepaid first), while the tab shows the newest
		// booking first.
		assertEquals(Arrays.asList(atHotel, prepaid), OrderSteps.orders(tonight));
	}

	/**
	 * The cancel button shows a warning taken from the backend's descriptions, and nothing changes
	 * on the backend until the positive button is pressed.
	 */
	@Test
	public void cancelAGuaranteedOrderWithItsWarningAndTheListFollows() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13911110003");
		// A guaranteed order checking in two days ahead stays on the tonight tab as row 0 and can
		// still be cancelled.
		String n = OrderSteps.bookGuaranteed("1006", "BAR", Dates.addDays(Dates.today(), 2), User.currentUser().getUserId(), "13911110003");
		OrderSteps.openMyOrders(main);
		ListView tonight = OrderSteps.tab(main, false);
		AppDriver.tapRow(tonight, 0);
		OrderDetailActivity d = OrderSteps.detail();
		assertEquals(View.VISIBLE, d.findViewById(R.id.cancelBtn).getVisibility());

		d.findViewById(R.id.cancelBtn).performClick();
		// The key name is read exactly as the backend's descriptions spell it.
		String warning = ((JSONObject) AppDriver.backend().data("descriptions.json")).getString("guaOrderCanelWarningMsg");
		assertTrue(OrderSteps.dialogText(), OrderSteps.dialogText().contains(warning));
		OrderSteps.dialogButton(AlertDialog.BUTTON_NEGATIVE); // 再想想
		// Declining the warning leaves the backend status at "s"; a confirmed cancel changes it to
		// "c".
		assertEquals("s", OrderSteps.order(n).getString("status"));

		d.findViewById(R.id.cancelBtn).performClick();
		OrderSteps.dialogButton(AlertDialog.BUTTON_POSITIVE); // 取消订单
		AppDriver.until(() -> "已取消".equals(OrderSteps.text(d, R.id.status)), 10000, "the cancelled detail");
		assertEquals("订单已取消", AppDriver.lastToast());
		assertEquals("c", OrderSteps.order(n).getString("status"));
		assertEquals(View.GONE, d.findViewById(R.id.cancelBtn).getVisibility());
		// Going back to the list must reload it, so row 0 shows the cancelled status without any
		// further action.
		AppDriver.back();
		AppDriver.until(() -> "已取消".equals(OrderSteps.status(tonight, 0).getText().toString()), 10000, "the list to follow");
	}

	/**
	 * For a guest, delete only removes the order from the device. For a logged-in user, the
	 * backend flags the order as deleted.
	 */
	@Test
	public void deleteAnOrderLocallyAsAGuestAndOnTheBackendWhenLoggedIn() {
		MainActivity main = AppDriver.startToHotelList();
		// Checking in three days ahead keeps the guest's order on the tonight tab, where it is
		// long-pressed.
		String local = OrderSteps.book("1006", "BAR", Dates.addDays(Dates.today(), 3), User.currentUser().getOriginalUserId(), null);
		OrderSteps.keepLocally(main, local);
		OrderSteps.openMyOrders(main);
		ListView tonight = OrderSteps.tab(main, false);
		OrderSteps.longPressRow(tonight, 0);
		assertTrue(OrderSteps.dialogText().contains("果真要删除订单?"));
		OrderSteps.dialogButton(AlertDialog.BUTTON_NEGATIVE); // 不，点错了
		assertEquals(Arrays.asList(local), OrderSteps.orders(tonight));
		OrderSteps.longPressRow(tonight, 0);
		OrderSteps.dialogButton(AlertDialog.BUTTON_POSITIVE); // 要删，你懂的
		assertEquals(0, OrderSteps.orders(tonight).size());
		// After the delete, the device's comma-joined order list holds nothing.
		assertEquals("", OrderSteps.localOrders(main));
		// The guest delete never reaches the backend, so the backend record keeps its deleted flag
		// false.
		assertFalse(OrderSteps.order(local).getBooleanValue("deleted"));

		AppDriver.logIn(main, "13911110004");
		String stayed = OrderSteps.book("1006", "BAR", Dates.addDays(Dates.today(), 1), User.currentUser().getUserId(), "13911110004");
		// Check-in at today+1 aged by 5 days lands four days ago, so the order is on history.
		OrderSteps.age(stayed, 5);
		OrderSteps.lookAtAHotelAndComeBack(main);
		OrderSteps.openMyOrders(main);
		ListView history = OrderSteps.tab(main, true);
		AppDriver.until(() -> OrderSteps.orders(history).contains(stayed), 10000, "the user's orders");
		// Row 1 is the first order on the history tab, as the row numbering above shows.
		OrderSteps.longPressRow(history, 1);
		OrderSteps.dialogButton(AlertDialog.BUTTON_POSITIVE);
		AppDriver.until(() -> OrderSteps.orders(history).isEmpty(), 10000, "the deleted order to go");
		// The backend marks the order as deleted rather than dropping it, so it can still be read
		// back here.
		assertTrue(OrderSteps.order(stayed).getBooleanValue("deleted"));
	}

	/**
	 * Only a stay that is over offers the invoice form. The form checks its fields locally before
	 * anything is sent to the backend.
	 */
	@Test
	public void requestAnInvoiceFromTheOrderDetail() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13911110005");
		String n = OrderSteps.book("1006", "BAR", Dates.addDays(Dates.today(), 1), User.currentUser().getUserId(), "13911110005");
		// Check-in at today+1 aged by 5 days gives a past stay, which shows as row 1 of history.
		OrderSteps.age(n, 5);
		OrderSteps.openMyOrders(main);
		AppDriver.tapRow(OrderSteps.tab(main, true), 1);
		OrderDetailActivity d = OrderSteps.detail();
		assertEquals(View.GONE, d.findViewById(R.id.cancelBtn).getVisibility()); // a stay that is over
		d.findViewById(R.id.invoiceBtn).performClick();
		GetInvoiceActivity inv = AppDriver.reach(GetInvoiceActivity.class, 10000);
		// The amount field shows the order's total as a whole number, turned into a string.
		assertEquals(OrderSteps.order(n).getIntValue("total") + "", OrderSteps.text(inv, R.id.invoice_amount));

		// each empty or wrong field shows its message, in order
		List<String> messages = Arrays.asList("发票抬头不能为空", "收件人姓名不能为空", "手机号不能为空", "手机号不对，不会是山寨的吧^_^",
				"手机号不对，不会是山寨的吧^_^", "地址不能为空");
		// Row i of this table goes with message i. The first three rows each leave one field
		// empty; the fourth has a ten-digit mobile and the fifth a mobile that begins with 12. The
		// last row fills all three fields validly, so the missing address is the next error
		// reported.
		String[][] fills = { { "", "张三", "13800000000" }, { "张三", "", "13800000000" }, { "张三", "张三", "" }, { "张三", "张三", "1380000000" },
				{ "张三", "张三", "12800000000" }, { "张三", "张三", "13800000000" } };
		for (int i = 0; i < fills.length; i++) {
			((EditText) inv.findViewById(R.id.invoice_title)).setText(fills[i][0]);
			((EditText) inv.findViewById(R.id.name)).setText(fills[i][1]);
			((EditText) inv.findViewById(R.id.mobile)).setText(fills[i][2]);
			// Each press is expected to stop at the first failing check, so the fields are checked
			// in a fixed order: title, name, mobile presence, mobile form, address.
			inv.findViewById(R.id.button).performClick();
			assertEquals(messages.get(i), AppDriver.lastToast());
		}
		((EditText) inv.findViewById(R.id.address)).setText("上海市黄浦区西藏中路1号");
		// With every field valid, the submit first asks for confirmation, because the invoice
		// cannot be changed once requested.
		inv.findViewById(R.id.button).performClick();
		assertTrue(OrderSteps.dialogText().contains("发票申请后内容不能修改,请确认!"));
		OrderSteps.dialogButton(AlertDialog.BUTTON_POSITIVE);
		AppDriver.until(() -> OrderSteps.dialogText().contains("提交成功"), 10000, "the success dialog");
		OrderSteps.dialogButton(AlertDialog.BUTTON_POSITIVE);
		AppDriver.settle();

		// The backend stores the request on the order as an invoice object, with the address under
		// invoiceAddr.
		assertNotNull(OrderSteps.order(n).get("invoice"));
		assertEquals("上海市黄浦区西藏中路1号", OrderSteps.order(n).getJSONObject("invoice").getString("invoiceAddr"));
		// The detail refreshes asynchronously after the invoice is requested, and then hides the
		// invoice button.
		AppDriver.until(() -> d.findViewById(R.id.invoiceBtn).getVisibility() == View.GONE, 10000, "the detail to show the invoice as requested");
	}
}
