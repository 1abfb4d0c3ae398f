/*
 * Walks each booking path end to end through BookingSteps, which is started and ended around every
 * test. book opens a hotel's room by its position, fill and submit drive the form, and order and
 * orderId read back what the backend stored. Judging by the button texts these tests check, room 0
 * of hotel 1016 is a prepaid deal, room 1 an arrival-time choice and room 2 pay at the hotel,
 * while hotel 1005 forces a card guarantee. The backend reports w for an order awaiting payment
 * and s once it is paid. Contacts answers the device's contact queries for the contact-picking
 * test.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.ArriveTimeGuaActivity;
import com.garmevex.tonight.activities.DateChooseActivity;
import com.garmevex.tonight.activities.HotelBookingActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.activities.OrderSuccessActivity;
import com.garmevex.tonight.db.GuestOrdersTable;
import com.garmevex.tonight.ui.dialog.CreditCardDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;


import payment.PaymentService;
import server.Dates;

import static com.garmevex.tonight.BookingSteps.fill;
import static com.garmevex.tonight.BookingSteps.follow;
import static com.garmevex.tonight.BookingSteps.order;
import static com.garmevex.tonight.BookingSteps.orderId;
import static com.garmevex.tonight.BookingSteps.submit;
import static com.garmevex.tonight.BookingSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking a room (jobs.md E), each job from the launcher against the backend stand-in. */
@RunWith(AppTestRunner.class)
public class BookingJobsTest {

	@Before
	public void begin() throws Exception {
		BookingSteps.begin();
	}

	@After
	public void end() throws Exception {
		BookingSteps.end();
	}

	@Test
	public void prepaidTonightDealGoesToOrderDetailAndIsKeptForTheGuest() {
		// Room 0 is the prepaid deal. Its button reads 提交订单 and is already enabled when the screen
		// opens, because availability is confirmed on open, and no coupon button is offered.
		HotelBookingActivity b = BookingSteps.book("1016", 0);
		assertEquals("提交订单", text(b, R.id.next));
		assertTrue("availability confirmed on open", b.findViewById(R.id.next).isEnabled());
		assertEquals(View.GONE, b.findViewById(R.id.get_coupon_btn).getVisibility());
		fill(b, "张三", "13800138000");

		// submit clicks the button and returns the screen that follows. For a prepaid deal that is
		// the order detail itself, with no result screen in between.
		Activity detail = submit(b, R.id.next);

		assertTrue(detail instanceof OrderDetailActivity);
		// The order is fetched from the backend by the id the detail screen shows, so these checks
		// see what was actually sent rather than what the form displays.
		JSONObject o = order(orderId(detail));
		assertEquals("DK_LMBAR", o.getString("roomTypeCode"));
		assertEquals("张三", o.getString("guestName"));
		assertEquals("13800138000", o.getString("contactTel"));
		// The order id must also be kept on the device in GuestOrdersTable; the table is closed
		// afterwards to release its database.
		GuestOrdersTable kept = new GuestOrdersTable(detail);
		assertTrue(kept.getOrders().contains(orderId(detail)));
		kept.close();
	}

	@Test
	public void prepaidOrderIsPaidFromItsDetailOnceThePaymentServiceTakesIt() {
		HotelBookingActivity b = BookingSteps.book("1016", 0);
		fill(b, "张三", "13800138000");
		Activity d = submit(b, R.id.next);
		String id = orderId(d);
		// The pay button appears only once the detail has loaded the order, so the test waits up
		// to ten seconds instead of clicking at once.
		AppDriver.until(() -> d.findViewById(R.id.payBtn).getVisibility() == View.VISIBLE, 10000, "the pay button");

		// pay returns the channels offered. This first attempt runs while the payment service does
		// not report success, so the order stays at w and a toast says payment is unfinished.
		assertEquals(Arrays.asList("银联", "支付宝"), BookingSteps.pay(d, "支付宝"));
		AppDriver.until(() -> "支付未完成，订单仍待支付".equals(AppDriver.lastToast()), 10000, "not paid");
		assertEquals("w", order(id).getString("status"));

		// From here the payment service reports success. The second attempt therefore moves the
		// order to s, records alipay as the method, and the detail hides its pay button.
		PaymentService.setPaid(true);
		BookingSteps.pay(d, "支付宝");
		AppDriver.until(() -> "已支付".equals(text(d, R.id.status)), 10000, "the paid order");
		assertEquals("s", order(id).getString("status"));
		assertEquals("alipay", order(id).getString("payMethod"));
		assertEquals(View.GONE, d.findViewById(R.id.payBtn).getVisibility());
	}

	@Test
	public void payAtHotelShowsTheResultScreenThenTheOrderDetail() {
		// Room 2 is paid at the hotel. Its button reads 确认预订, and submitting leads to
		// OrderSuccessActivity while the booking form finishes.
		HotelBookingActivity b = BookingSteps.book("1016", 2);
		assertEquals("确认预订", text(b, R.id.next));
		fill(b, "王五", "13600136000");

		Activity result = submit(b, R.id.next);

		assertTrue(result instanceof OrderSuccessActivity);
		assertTrue("the form is closed", b.isFinishing());
		assertEquals("订单已提交", text(result, R.id.success_title));
		assertEquals("DK_BAR", order(orderId(result)).getString("roomTypeCode"));
		// The result screen's done button opens the detail of the same order, shown by comparing
		// the order ids of both screens.
		Activity detail = submit(result, R.id.done);
		assertTrue(detail instanceof OrderDetailActivity);
		assertEquals(orderId(result), orderId(detail));
	}

	@Test
	public void forcedGuaranteeBooksWithTheCardTheBackendChecked() {
		// Hotel 1005 forces a guarantee, so next opens the card dialog instead of sending the
		// order. The dialog's bank list holds the six banks the backend returns.
		HotelBookingActivity b = BookingSteps.book("1005", 2);
		assertEquals("立即担保", text(b, R.id.next));
		fill(b, "张三", "13800138000");
		b.findViewById(R.id.next).performClick();

		CreditCardDialog card = BookingSteps.cardDialog();
		assertEquals("the backend's banks", 6, BookingSteps.bankList(card).getAdapter().getCount());
		// Bank position 1 is chosen and the ID number is typed with spaces, so grouped digits must
		// pass the form's checks. Pressing done sends the order, and follow returns the screen
		// that opens.
		BookingSteps.fillCard(card, 1, "4111 1111 1111 1111", "12", "30", "123", "张三", "110101 19900307 1234");
		Activity result = follow(card.findViewById(R.id.done));

		assertTrue(result instanceof OrderSuccessActivity);
		JSONObject o = order(orderId(result));
		assertTrue(o.getBooleanValue("isGua"));
		// The stored order keeps the card only as its last four digits behind a mask.
		assertEquals("**** 1111", o.getString("card"));
		assertEquals("订单确认后，如未能如约入住，担保金额会被酒店扣除", text(result, R.id.warrant));
	}

	@Test
	public void arrivalTimeChoiceBooksWithoutAGuaranteeBeforeTheHoldTime() {
		BookingSteps.serverClockAt(12, 30); // before hotel 1016's hold time, 21:00
		// Room 1 offers an arrival-time choice. Its button reads 下一步 and leads to
		// ArriveTimeGuaActivity, whose title shows the hold time.
		HotelBookingActivity b = BookingSteps.book("1016", 1);
		assertEquals("下一步", text(b, R.id.next));
		fill(b, "张三", "13800138000");

		Activity gua = submit(b, R.id.next);
		assertTrue(gua instanceof ArriveTimeGuaActivity);
		assertEquals("房间保留至21:00", text(gua, R.id.gua_title));
		// Confirming without choosing the guarantee books the order unguaranteed and closes the
		// booking form. The order id is kept on the device just like a prepaid order's.
		Activity result = submit(gua, R.id.confirm);

		assertTrue(result instanceof OrderSuccessActivity);
		assertTrue("the form is closed", b.isFinishing());
		JSONObject o = order(orderId(result));
		assertEquals("DK_LMBAR2", o.getString("roomTypeCode"));
		assertFalse(o.getBooleanValue("isGua"));
		assertEquals("预订成功", text(result, R.id.success_title));
		GuestOrdersTable kept = new GuestOrdersTable(result);
		assertTrue(kept.getOrders().contains(orderId(result)));
		kept.close();
	}

	@Test
	public void changingDatesRechecksTheRoomAndBooksTheNewStay() {
		HotelBookingActivity b = BookingSteps.book("1016", 2);
		// openDates opens DateChooseActivity from the form. Moving the checkout gallery to
		// position 1 gives the two-night stay that the later checks expect, shown as 2晚 at ￥718.
		DateChooseActivity dates = BookingSteps.openDates(b);
		((Gallery) dates.findViewById(R.id.checkout)).setSelection(1);
		AppDriver.idle(300);
		// Confirming the dates runs a room check against the backend. The dates screen finishes
		// only once that check answers, and settle lets the form apply the new dates before they
		// are read.
		dates.findViewById(R.id.button).performClick();
		AppDriver.until(dates::isFinishing, 10000, "the room check");
		AppDriver.settle();

		assertTrue(BookingSteps.toasts().contains("有房哦"));
		assertEquals("2晚", text(b, R.id.day_count));
		assertEquals("￥718", text(b, R.id.price));
		fill(b, "张三", "13800138000");
		JSONObject o = order(orderId(submit(b, R.id.next)));
		// The stored stay must end two days after it starts, which proves the new dates reached
		// the order and not just the screen.
		assertEquals(Dates.addDays(o.getString("inDateString"), 2), o.getString("outDateString"));
	}

	/** The device's contacts: 7 with one number, 8 with two. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone lookups are recognised by their path and answered by the exact selection text
			// contact_id = 7 or contact_id = 8. Any other selection gets an empty cursor.
			if (uri.getPath().contains("phones")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "contact_id", "data1" });
				if ("contact_id = 7".equals(selection)) {
					c.addRow(new Object[] { 1, 7, "+86139-1234-5678" });
				} else if ("contact_id = 8".equals(selection)) {
					c.addRow(new Object[] { 2, 8, "13600000001" });
					c.addRow(new Object[] { 3, 8, "136-0000-0002" });
				}
				return c;
			}
			// Every other query is a contact lookup. It returns one row named 李四 that has a phone,
			// with the id taken from the last segment of the queried URI.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			c.addRow(new Object[] { uri.getLastPathSegment(), "李四", 1 });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactFillsTheMobile() {
		// The provider is registered under the contacts authority before the form opens, so the
		// picked contact's URI is resolved through it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		HotelBookingActivity b = BookingSteps.book("1016", 2);
		fill(b, "张三", "");

		b.findViewById(R.id.contacts).performClick();
		// The contacts button starts a pick for a result, and the test hands back contact 7's URI
		// itself, as the picker would.
		Intent pick = shadowOf(b).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

		// A contact with a single number fills the mobile directly, with the +86 prefix and the
		// dashes removed: +86139-1234-5678 becomes 13912345678.
		assertEquals("13912345678", text(b, R.id.mobile));

		b.findViewById(R.id.contacts).performClick();
		shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		// Contact 8 has two numbers, so the form asks which one in a list dialog. Tapping row 1
		// fills 136-0000-0002 as 13600000002.
		ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, numbers.getCount());
		AppDriver.tapRow(numbers, 1);
		assertEquals("13600000002", text(b, R.id.mobile));
	}

	@Test
	public void loggedInUserBooksWithACashBackCoupon() {
		MainActivity main = AppDriver.startToHotelList();
		// Here the room is opened after logIn rather than through book, so the form belongs to a
		// logged-in user. Its coupon list holds one coupon plus the 不使用 row.
		AppDriver.logIn(main, "13713700001");
		HotelBookingActivity b = BookingSteps.openRoom(BookingSteps.openHotel(main, "1016"), 2);
		assertEquals(View.GONE, b.findViewById(R.id.get_coupon_btn).getVisibility());

		b.findViewById(R.id.use_coupon).performClick();
		ListView coupons = (ListView) BookingSteps.dialog().findViewById(R.id.listView);
		assertEquals("the register coupon and 不使用", 2, coupons.getAdapter().getCount());
		AppDriver.tapRow(coupons, 0);
		assertEquals("已选择￥30返现券", text(b, R.id.coupon_content));
		assertEquals("返现￥30", text(b, R.id.coupon2));
		// The cash-back label opens a help popup. It is closed again before the form is filled.
		b.findViewById(R.id.coupon2).performClick();
		PopupWindow help = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(help.isShowing());
		assertTrue(AppDriver.texts(help.getContentView()).contains("返现说明"));
		help.getContentView().findViewById(R.id.close).performClick();

		fill(b, "张三", "13713700001");
		Activity result = submit(b, R.id.next);
		// The result screen receives a usingCoupon extra, and the backend's order carries the
		// coupon's user code and its amount of 30.
		assertTrue(result.getIntent().getBooleanExtra("usingCoupon", false));
		JSONObject o = order(orderId(result));
		assertNotNull(o.getString("ticketUsercode"));
		assertEquals(30, o.getIntValue("ticketAmt"));
	}
}
