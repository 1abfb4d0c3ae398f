/*
 * Covers the refusals and side rules of booking through the same BookingSteps helpers. Each test
 * asserts one of two things: that a refused attempt started no screen and left the backend's order
 * count unchanged, or that the backend's refusal reached the user as a toast or dialog.
 * startedNothing waits a second before looking, so a screen started by a late reply is still
 * caught. Tests that take the backend down restore it in a finally block, so a failed wait cannot
 * leave it down for the rest of the test.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmevex.tonight.activities.DateChooseActivity;
import com.garmevex.tonight.activities.HotelBookingActivity;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.OrderSuccessActivity;
import com.garmevex.tonight.ui.dialog.CreditCardDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import payment.PaymentService;
import server.Dates;

import static com.garmevex.tonight.BookingSteps.fill;
import static com.garmevex.tonight.BookingSteps.follow;
import static com.garmevex.tonight.BookingSteps.order;
import static com.garmevex.tonight.BookingSteps.orderId;
import static com.garmevex.tonight.BookingSteps.submit;
import static com.garmevex.tonight.BookingSteps.text;
import static com.garmevex.tonight.BookingSteps.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths booking rests on: input checks, guarantees, coupons, rooms taken. */
@RunWith(AppTestRunner.class)
public class BookingRulesTest {

	@Before
	public void begin() throws Exception {
		BookingSteps.begin();
	}

	@After
	public void end() throws Exception {
		BookingSteps.end();
	}

	private static boolean startedNothing() {
		// The idle lets any pending reply start its screen first. peekNextStartedActivity then
		// looks at the next started activity without taking it off the record.
		AppDriver.idle(1000);
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null;
	}

	@Test
	public void nameAndMobileChecksStopTheOrder() {
		HotelBookingActivity b = BookingSteps.book("1016", 2);
		int orders = BookingSteps.orderCount();
		// Each case holds a name, a mobile and the toast expected. The cases are an empty name, an
		// empty mobile, a ten-digit number, and an eleven-digit number starting with 170, which
		// the form also rejects.
		String[][] cases = { { "", "13800138000", "您要为哪位订房？请输入姓名" }, { "张三", "", "请留下手机号码以便我们联系你哦～" },
				{ "张三", "1380013800", "手机号不对，不会是山寨的吧^_^" }, { "张三", "17012345678", "手机号不对，不会是山寨的吧^_^" } };
		for (String[] c : cases) {
			fill(b, c[0], c[1]);
			b.findViewById(R.id.next).performClick();
			// Only the latest toast is compared, so each case has to raise its own toast; the case
			// itself is printed as the failure message.
			assertEquals(Arrays.toString(c), c[2], toasts().get(toasts().size() - 1));
		}
		// After all four attempts, no screen has opened and the backend holds no new order.
		assertTrue(startedNothing());
		assertEquals(orders, BookingSteps.orderCount());
	}

	@Test
	public void roomCountAtTheHotelsThresholdNeedsACard() {
		// Hotel 1002's room 2 needs no card at the first spinner position. Selecting position 1
		// reaches the hotel's threshold: the button turns to 立即担保 and the total becomes ￥2198.
		HotelBookingActivity b = BookingSteps.book("1002", 2);
		assertEquals("确认预订", text(b, R.id.next));
		((Spinner) b.findViewById(R.id.spinner)).setSelection(1);
		AppDriver.idle(300);
		assertEquals("立即担保", text(b, R.id.next));
		assertEquals("￥2198", text(b, R.id.price));
		fill(b, "张三", "13800138000");
		// Next now opens the card dialog instead of any order screen.
		b.findViewById(R.id.next).performClick();
		assertTrue(BookingSteps.cardDialog().isShowing());
		assertTrue(startedNothing());
	}

	@Test
	public void couponIsClearedWhenRoomsOrDatesChange() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13713700002");
		HotelBookingActivity b = BookingSteps.openRoom(BookingSteps.openHotel(main, "1016"), 2);
		pickFirstCoupon(b);
		((Spinner) b.findViewById(R.id.spinner)).setSelection(1);
		AppDriver.idle(300);
		assertEquals("选择返现券", text(b, R.id.coupon_content));
		assertEquals("请重新选择返现券", toasts().get(toasts().size() - 1));

		pickFirstCoupon(b);
		// Toasts are counted before the date change so that only new ones are searched. Otherwise
		// the 请重新选择返现券 toast left by the room change would satisfy the check on its own.
		int shown = toasts().size();
		DateChooseActivity dates = BookingSteps.openDates(b);
		((Gallery) dates.findViewById(R.id.checkout)).setSelection(1);
		AppDriver.idle(300);
		dates.findViewById(R.id.button).performClick();
		AppDriver.until(dates::isFinishing, 10000, "the room check");
		AppDriver.settle();
		assertEquals("选择返现券", text(b, R.id.coupon_content));
		assertTrue(toasts().subList(shown, toasts().size()).contains("请重新选择返现券"));
	}

	/**
	 * Opens the coupon dialog and takes its first row, asserting that the ￥30 coupon is chosen so
	 * the checks that follow start from a known choice.
	 */
	private static void pickFirstCoupon(HotelBookingActivity b) {
		b.findViewById(R.id.use_coupon).performClick();
		AppDriver.tapRow((ListView) BookingSteps.dialog().findViewById(R.id.listView), 0);
		assertEquals("已选择￥30返现券", text(b, R.id.coupon_content));
	}

	@Test
	public void cardDoneShowsOnlyWhenEveryFieldIsValidAndTheBackendRefusesABadNumber() {
		HotelBookingActivity b = BookingSteps.book("1005", 2);
		fill(b, "张三", "13800138000");
		b.findViewById(R.id.next).performClick();
		CreditCardDialog card = BookingSteps.cardDialog();
		View done = card.findViewById(R.id.done);
		// Before any fill, the bank list shows its placeholder entry.
		assertEquals("no bank chosen yet", "请选择银行 \u25BC", ((TextView) BookingSteps.bankList(card).getSelectedView()).getText().toString());

		// With bank position -1 no bank is tapped, so done stays hidden even though every other
		// field is valid. After position 0, the same fields show it.
		BookingSteps.fillCard(card, -1, "4111 1111 1111 1111", "12", "30", "123", "张三", "110101199003071234");
		assertEquals("no bank chosen", View.GONE, done.getVisibility());
		BookingSteps.fillCard(card, 0, "4111 1111 1111 1111", "12", "30", "123", "张三", "110101199003071234");
		assertEquals(View.VISIBLE, done.getVisibility());
		assertEquals("工商银行 \u25BC", ((TextView) BookingSteps.bankList(card).getSelectedView()).getText().toString());
		// Each row breaks one field while the others stay valid: a fifteen-digit card number, a
		// one-digit month, a two-digit security code, an empty holder name and a
		// seventeen-character ID number.
		String[][] bad = { { "4111 1111 1111 111", "12", "30", "123", "张三", "110101199003071234" },
				{ "4111 1111 1111 1111", "1", "30", "123", "张三", "110101199003071234" },
				{ "4111 1111 1111 1111", "12", "30", "12", "张三", "110101199003071234" },
				{ "4111 1111 1111 1111", "12", "30", "123", "", "110101199003071234" },
				{ "4111 1111 1111 1111", "12", "30", "123", "张三", "11010119900307123" } };
		for (String[] f : bad) {
			BookingSteps.fillCard(card, -1, f[0], f[1], f[2], f[3], f[4], f[5]);
			assertEquals(Arrays.toString(f), View.GONE, done.getVisibility());
		}

		int orders = BookingSteps.orderCount();
		// This number passes the form's checks but the backend refuses it. The dialog stays open,
		// no screen starts and the order count does not change.
		BookingSteps.fillCard(card, -1, "4111 1111 1111 1112", "12", "30", "123", "张三", "110101199003071234");
		done.performClick();
		AppDriver.until(() -> "信用卡卡号无效".equals(ShadowToast.getTextOfLatestToast()), 10000, "the backend's refusal");
		assertTrue(card.isShowing());
		assertTrue(startedNothing());
		assertEquals(orders, BookingSteps.orderCount());
	}

	@Test
	public void storedCardIsShownMaskedNextTimeAndStillBooks() {
		// After one guaranteed booking, going back and opening the same room again pre-fills the
		// card dialog. The second form is sent without fill, so the guest name and mobile are kept
		// from the first booking too.
		HotelBookingActivity b = BookingSteps.book("1005", 2);
		fill(b, "张三", "13800138000");
		b.findViewById(R.id.next).performClick();
		CreditCardDialog card = BookingSteps.cardDialog();
		BookingSteps.fillCard(card, 1, "4111 1111 1111 1111", "12", "30", "123", "张三", "110101 19900307 1234");
		follow(card.findViewById(R.id.done));
		HotelDetailActivity detail = (HotelDetailActivity) AppDriver.back();

		b = BookingSteps.openRoom(detail, 2);
		b.findViewById(R.id.next).performClick();
		card = BookingSteps.cardDialog();
		// The stored values come back masked in the grouping they were typed in. For example,
		// 110101 19900307 1234 shows as 110*** ******** *234, keeping the first three and last
		// three digits.
		assertEquals("411* **** **** *111", ((TextView) card.findViewById(R.id.credit_card)).getText().toString());
		assertEquals("110*** ******** *234", ((TextView) card.findViewById(R.id.id_number)).getText().toString());
		assertEquals("12", ((TextView) card.findViewById(R.id.expires_month)).getText().toString());
		assertEquals("建设银行 \u25BC", ((TextView) BookingSteps.bankList(card).getSelectedView()).getText().toString());
		((EditText) card.findViewById(R.id.secure_code)).setText("123");
		AppDriver.idle(200);
		Activity result = follow(card.findViewById(R.id.done));
		assertEquals("**** 1111", order(orderId(result)).getString("card"));
	}

	@Test
	public void arrivalTimeCardGuaranteeBooksAGuaranteedOrder() {
		BookingSteps.serverClockAt(12, 30); // before hotel 1016's hold time, 21:00
		HotelBookingActivity b = BookingSteps.book("1016", 1);
		fill(b, "张三", "13800138000");
		Activity gua = submit(b, R.id.next);
		// Tapping gua_parent on the arrival-time screen chooses the card guarantee. Done then
		// books a guaranteed order and closes that screen as well.
		gua.findViewById(R.id.gua_parent).performClick();
		CreditCardDialog card = BookingSteps.cardDialog();
		BookingSteps.fillCard(card, 0, "4111 1111 1111 1111", "12", "30", "123", "张三", "110101199003071234");

		Activity result = follow(card.findViewById(R.id.done));

		assertTrue(result instanceof OrderSuccessActivity);
		assertTrue(gua.isFinishing());
		assertTrue(order(orderId(result)).getBooleanValue("isGua"));
	}

	@Test
	public void roomTakenByAnotherGuestIsRefusedThenFoundFullOnOpen() {
		HotelBookingActivity b = BookingSteps.book("1016", 2);
		assertTrue(b.findViewById(R.id.next).isEnabled());
		fill(b, "张三", "13800138000");
		// bookOut fills hotel 1016's DK rooms for today after the form has already confirmed
		// availability. The refusal can therefore come only from the backend when the order is
		// sent.
		BookingSteps.bookOut("1016", "DK", Dates.today());

		b.findViewById(R.id.next).performClick();
		AppDriver.until(() -> toasts().contains("该房型已满房"), 10000, "the backend's refusal");
		assertTrue(startedNothing());
		assertFalse(b.isFinishing());

		// Reopening the room runs the availability check again, which now finds no room: the
		// no-room dialog appears and next stays disabled.
		HotelDetailActivity detail = (HotelDetailActivity) AppDriver.back();
		b = BookingSteps.openRoom(detail, 2);
		Dialog noRoom = BookingSteps.dialog("抱歉啦～");
		assertEquals(Arrays.asList("抱歉啦～", "该段时间房间都满啦", "更改时间", "重选酒店"), AppDriver.texts(noRoom.getWindow().getDecorView()));
		assertFalse(b.findViewById(R.id.next).isEnabled());
	}

	@Test
	public void noRoomOnNewDatesOffersOtherDatesOrAnotherHotel() {
		// Tomorrow is booked out before the form opens, so today's stay can be opened but moving
		// the check-in to tomorrow fails the room check.
		BookingSteps.bookOut("1016", "DK", Dates.addDays(Dates.today(), 1));
		HotelBookingActivity b = BookingSteps.book("1016", 2);
		DateChooseActivity dates = openDatesOnTomorrow(b);

		dates.findViewById(R.id.button).performClick();
		AlertDialog noRoom = (AlertDialog) BookingSteps.dialog("抱歉啦～");
		assertEquals(Arrays.asList("抱歉啦～", "该段时间房间都满啦", "更改时间", "重选酒店"), AppDriver.texts(noRoom.getWindow().getDecorView()));
		// The positive button keeps the user on the dates screen. The negative one leaves it, and
		// AppDriver.next moves to the screen it started, which must be the hotel list.
		noRoom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(200);
		assertFalse("更改时间 stays on the dates", dates.isFinishing());

		dates.findViewById(R.id.button).performClick();
		noRoom = (AlertDialog) BookingSteps.dialog("抱歉啦～");
		noRoom.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle(200);
		AppDriver.next();
		assertTrue("重选酒店 goes back to the hotel list", AppDriver.top() instanceof MainActivity);
	}

	/** Back while the room is being checked leaves the dates, and the check's answer shows nowhere. */
	@Test
	public void backDuringTheRoomCheckDropsItsAnswer() {
		BookingSteps.bookOut("1016", "DK", Dates.addDays(Dates.today(), 1));
		HotelBookingActivity b = BookingSteps.book("1016", 2);
		DateChooseActivity dates = openDatesOnTomorrow(b);
		dates.findViewById(R.id.button).performClick();
		// Back is pressed while the room check is still pending. After a two-second idle, the
		// latest dialog must not be the no-room one that the check's answer would otherwise raise.
		assertTrue(AppDriver.back() == b);
		AppDriver.idle(2000);
		assertFalse(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("抱歉啦～"));
	}

	/** Opens the booking's dates and picks tomorrow as the check-in. */
	private static DateChooseActivity openDatesOnTomorrow(HotelBookingActivity b) {
		DateChooseActivity dates = BookingSteps.openDates(b);
		((Gallery) dates.findViewById(R.id.checkin)).setSelection(1);
		// The idle lets the gallery's new selection reach the screen before the caller confirms.
		AppDriver.idle(300);
		return dates;
	}

	/** An arrival-time order that does not reach the backend says so, and can be sent again. */
	@Test
	public void arrivalTimeOrderThatIsNotSentSaysSo() {
		BookingSteps.serverClockAt(12, 30); // before hotel 1016's hold time, 21:00
		HotelBookingActivity b = BookingSteps.book("1016", 1);
		fill(b, "张三", "13800138000");
		Activity gua = submit(b, R.id.next);
		// The backend is taken down only once the arrival-time screen is open, so the failure hits
		// the confirm itself. After the backend is restored, the same screen's confirm books
		// successfully.
		AppDriver.backend().down();
		try {
			gua.findViewById(R.id.confirm).performClick();
			AppDriver.until(() -> toasts().contains(gua.getString(R.string.network_error)), 10000, "the network error");
		} finally {
			AppDriver.backend().up();
		}
		assertTrue(submit(gua, R.id.confirm) instanceof OrderSuccessActivity);
	}

	@Test
	public void payingAnOrderNoLongerWaitingToPayShowsTheBackendsRefusal() {
		HotelBookingActivity b = BookingSteps.book("1016", 0);
		fill(b, "张三", "13800138000");
		Activity d = submit(b, R.id.next);
		AppDriver.until(() -> d.findViewById(R.id.payBtn).getVisibility() == View.VISIBLE, 10000, "the pay button");
		// The order is cancelled in the backend behind the open detail, which still shows the pay
		// button. The payment service then reports success, yet the backend refuses the payment
		// and the status stays c.
		order(orderId(d)).put("status", "c"); // cancelled while the detail was open
		PaymentService.setPaid(true);

		BookingSteps.pay(d, "银联");

		AppDriver.until(() -> "该订单已取消，无需支付".equals(AppDriver.lastToast()), 10000, "the refusal");
		assertEquals("c", order(orderId(d)).getString("status"));
	}
}
