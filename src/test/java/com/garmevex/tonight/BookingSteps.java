/*
 * Drives the hotel list, the hotel detail and the booking form through Robolectric views, and
 * reads or edits the backend's State directly. begin records how many orders the backend holds,
 * and end cancels every order added since then. Call begin before a test books and end afterwards,
 * because the mark they share is one static field. openHotel, openRoom and book lead from the
 * launcher to the form, and submit, follow, pay and the dialog helpers carry on past it. order,
 * orderCount and bookOut read or add backend orders while holding the State's lock.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.DateChooseActivity;
import com.garmevex.tonight.activities.HotelBookingActivity;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.domain.HotelListRS;
import com.garmevex.tonight.ui.dialog.CreditCardDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;

import server.Dates;
import server.State;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps to and through the booking form, shared by the booking tests. Room rows follow the
 * backend's rate plans: hotel 1016 row 0 DK_LMBAR (prepaid tonight deal), 1 DK_LMBAR2 (arrival-time
 * guarantee after 21:00), 2 DK_BAR (pay at hotel, 359 a night); 1002 row 2 DK_BAR (card from 2
 * rooms); 1005 row 2 RV_BAR (card always). Each has a room every night of the week.
 */
final class BookingSteps {
	private BookingSteps() {
	}

	/**
	 * Marks where the current test's orders begin in st.orders. Being static, one value serves
	 * every test, so begin and end must pair up around each one.
	 */
	private static int ordersBefore;

	/** Before a test: the backend's orders so far. */
	static void begin() throws Exception {
		// With no backend the mark is 0, so end would start its loop at the first order.
		ordersBefore = AppDriver.backend() == null ? 0 : orderCount();
	}

	/** After a test: the rooms its orders took are given back (the orders are cancelled), and the clock is the real one again. */
	static void end() throws Exception {
		Dates.setNow(null);
		// Without a backend the loop below runs over a new State rather than dereferencing null.
		State st = AppDriver.backend() == null ? new State() : AppDriver.backend().state;
		// Every helper here that touches st.orders holds this same lock, so their reads and writes
		// of the list don't interleave.
		synchronized (st) {
			// Only orders appended since begin are touched. With 5 orders at begin and 7 now,
			// indices 5 and 6 get status "c".
			for (int i = ordersBefore; i < st.orders.size(); i++) {
				st.orders.get(i).put("status", "c");
			}
		}
	}

	/** Sets the backend's clock, which the app's stay dates and times follow, to today at h:m. */
	static void serverClockAt(int h, int m) {
		// Only hour and minute change, so the date, seconds and milliseconds stay those of the
		// call. serverClockAt(21, 30) gives today at 21:30 plus the current seconds.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		Dates.setNow(c.getTime());
	}


	/** Taps the hotel of that id in the list and waits for its room rows. */
	static HotelDetailActivity openHotel(MainActivity main, String hotelId) {
		// Rows whose item is not a HotelListRS.HotelListItem fail the instanceof check below and
		// are skipped.
		ListView list = AppDriver.hotelList(main).hotelListView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof HotelListRS.HotelListItem && hotelId.equals(((HotelListRS.HotelListItem) item).hotelId)) {
				AppDriver.tapRow(list, i);
				final HotelDetailActivity detail = AppDriver.reach(HotelDetailActivity.class, 10000);
				// Room rows arrive after the detail screen opens. Without this wait, openRoom's
				// getChildAt(row) would return null on the still-empty container.
				AppDriver.until(() -> rooms(detail).getChildCount() > 0, 20000, "the room rows");
				return detail;
			}
		}
		// Reached only when no row's hotelId equals the one asked for.
		throw new AssertionError("hotel " + hotelId + " not in the list");
	}

	/**
	 * The row index given to openRoom picks a direct child of this container.
	 */
	static LinearLayout rooms(HotelDetailActivity detail) {
		return (LinearLayout) detail.findViewById(R.id.general_info_part);
	}

	/** Taps a room row and lets the form's availability check run. */
	static HotelBookingActivity openRoom(HotelDetailActivity detail, int row) {
		rooms(detail).getChildAt(row).performClick();
		HotelBookingActivity booking = AppDriver.reach(HotelBookingActivity.class, 10000);
		AppDriver.idle(1500);
		return booking;
	}

	/** From the launcher to the booking form of a hotel's room row. */
	static HotelBookingActivity book(String hotelId, int row) {
		MainActivity main = AppDriver.startToHotelList();
		return openRoom(openHotel(main, hotelId), row);
	}

	static void fill(HotelBookingActivity b, String name, String mobile) {
		((EditText) b.findViewById(R.id.name)).setText(name);
		((EditText) b.findViewById(R.id.mobile)).setText(mobile);
	}

	/** Taps the form's button and returns the screen the app opens next. */
	static Activity submit(Activity form, int button) {
		// button is a view id on the form; a missing id makes follow throw NullPointerException.
		return follow(form.findViewById(button));
	}

	/** Taps a view and returns the screen the app opens next. */
	static Activity follow(View v) {
		// The click may start the next activity later. So the step waits until Robolectric records
		// a started activity before AppDriver.next takes it, failing after 20000 ms with "the next
		// screen".
		v.performClick();
		AppDriver.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000, "the next screen");
		return AppDriver.next();
	}

	static String text(Activity a, int id) {
		// Throws ClassCastException when the view is not a TextView, and NullPointerException when
		// the id is absent.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps 立即支付 on an order's detail and picks a method; returns the methods offered. */
	static List<String> pay(Activity detail, String method) {
		detail.findViewById(R.id.payBtn).performClick();
		// The methods are the items of the newest dialog, which must be an AlertDialog with a
		// list.
		ListView methods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < methods.getCount(); i++) {
			offered.add(String.valueOf(methods.getItemAtPosition(i)));
		}
		// The offered methods are collected before the tap, so the caller gets them whichever row
		// is picked.
		AppDriver.tapRow(methods, offered.indexOf(method));
		return offered;
	}

	/** Opens the date screen from the form's dates. */
	static DateChooseActivity openDates(HotelBookingActivity b) {
		b.findViewById(R.id.date_parent).performClick();
		return AppDriver.reach(DateChooseActivity.class, 5000);
	}

	/** The dialog on screen. */
	static Dialog dialog() {
		// An empty text is contained in every string, so the first showing dialog satisfies the
		// wait.
		return dialog("");
	}

	/** The dialog on screen once it shows that text. */
	static Dialog dialog(final String text) {
		AppDriver.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only the newest dialog is checked, and its texts are matched through the list's
			// toString.
			return d != null && d.isShowing() && AppDriver.texts(d.getWindow().getDecorView()).toString().contains(text);
		}, 10000, "a dialog " + text);
		// Fetched again, because the dialog found inside the condition is not kept.
		return ShadowDialog.getLatestDialog();
	}

	/** The credit-card dialog on screen, once its banks have come from the backend. */
	static CreditCardDialog cardDialog() {
		final CreditCardDialog d = (CreditCardDialog) dialog();
		// The banks come from the backend after the dialog shows, and the spinner has no adapter
		// until then, so picking a bank before this wait would fail.
		AppDriver.until(() -> bankList(d).getAdapter() != null, 10000, "the banks");
		return d;
	}

	static Spinner bankList(Dialog d) {
		return (Spinner) d.findViewById(R.id.bank_list);
	}

	/** Picks a bank row of the drop-down (0 = the backend's first bank), then types the fields. */
	static void fillCard(Dialog d, int bank, String card, String month, String year, String cvv, String holder, String id) {
		// A negative bank skips the choice, and only the text fields are typed.
		if (bank >= 0) {
			Spinner s = bankList(d);
			// The choice is made by clicking the row view the adapter builds for that position, so
			// any click handling on that view runs.
			s.getAdapter().getDropDownView(bank, null, s).performClick();
		}
		((EditText) d.findViewById(R.id.credit_card)).setText(card);
		((EditText) d.findViewById(R.id.expires_month)).setText(month);
		((EditText) d.findViewById(R.id.expires_year)).setText(year);
		((EditText) d.findViewById(R.id.secure_code)).setText(cvv);
		((EditText) d.findViewById(R.id.card_holder_name)).setText(holder);
		((EditText) d.findViewById(R.id.id_number)).setText(id);
		AppDriver.idle(200);
	}

	/** The backend's record of an order. */
	static JSONObject order(String cnfnum) {
		State st = AppDriver.backend().state;
		synchronized (st) {
			for (JSONObject o : st.orders) {
				// The null check keeps a null cnfnum from matching anything, so it ends in the
				// AssertionError below.
				if (cnfnum != null && cnfnum.equals(o.getString("cnfnum"))) {
					return o;
				}
			}
		}
		throw new AssertionError("no order " + cnfnum + " at the backend");
	}

	static int orderCount() {
		State st = AppDriver.backend().state;
		synchronized (st) {
			// Read under the lock like every other use of st.orders here.
			return st.orders.size();
		}
	}

	/** Another guest books every room of the hotel's room type for that night. */
	static void bookOut(String hotelId, String room, String night) {
		State st = AppDriver.backend().state;
		synchronized (st) {
			// Room "DK" becomes roomTypeCode "DK_BAR", with 99 rooms for one night, from night to
			// Dates.addDays(night, 1). The values are pasted into JSON unescaped, so they must
			// hold no quotes. Since this order is appended after begin, end cancels it too.
			st.orders.add(JSONObject.parseObject("{\"hotelId\":\"" + hotelId + "\",\"roomTypeCode\":\"" + room + "_BAR\",\"status\":\"s\","
					+ "\"bookRoomNum\":99,\"inDateString\":\"" + night + "\",\"outDateString\":\"" + server.Dates.addDays(night, 1) + "\"}"));
		}
	}

	static String orderId(Activity a) {
		Intent i = a.getIntent();
		// Null when the activity was started without an orderId extra.
		return i.getStringExtra("orderId");
	}

	/** The texts of the toasts shown so far. */
	static List<String> toasts() {
		List<String> out = new ArrayList<String>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			View v = t.getView();
			// A toast is listed only when its view holds a toast_message TextView; others are
			// skipped.
			TextView m = v == null ? null : (TextView) v.findViewById(R.id.toast_message);
			if (m != null) {
				out.add(m.getText().toString());
			}
		}
		return out;
	}
}
