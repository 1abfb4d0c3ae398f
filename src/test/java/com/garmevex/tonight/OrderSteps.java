/*
 * Builds and inspects orders for the order tests. Orders are made either by posting straight to
 * the local backend's orderCreate endpoint or by driving the hotel and booking screens as a user
 * would; the backend's order records are then read and edited in place under the lock on its
 * state. Guest order numbers can be put in the device's GuestOrdersTable the way the booking
 * screen keeps them. The remaining helpers find the tonight and history lists inside the my-orders
 * pager by walking its views, read their rows, and read or tap the dialog currently shown.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.HotelBookingActivity;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.db.GuestOrdersTable;
import com.garmevex.tonight.domain.MyOrderResponse;
import com.garmevex.tonight.domain.OrderResponse;
import com.garmevex.tonight.ui.PullToRefreshListView;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import server.BackendServer;
import server.Dates;

/**
 * Steps of the order tests: orders made on the backend's own orderCreate endpoint (or through the
 * app's booking screen), the my-orders tabs, dialogs and toasts.
 */
final class OrderSteps {
	/**
	 * Holds only static steps, so it is never instantiated.
	 */
	private OrderSteps() {
	}

	/** Books one room of a rate plan for one night through the backend's orderCreate endpoint; returns the order number. */
	static String book(String hotelId, String rate, String in, String userId, String mobile) {
		return book(hotelId, rate, in, userId, mobile, new JSONObject());
	}

	/** Books as book() does, with a credit-card guarantee. */
	static String bookGuaranteed(String hotelId, String rate, String in, String userId, String mobile) {
		// Card and identity fields for a guaranteed booking; book() adds the common order fields
		// to this same object.
		JSONObject card = new JSONObject();
		card.put("bank", 1);
		card.put("creditCard", "4111111111111111");
		card.put("validityPeriod", "2099-12");
		card.put("cvv2", "123");
		card.put("userName", "张三");
		card.put("credentialsType", 1);
		card.put("credentialsNum", "110101199001011234");
		return book(hotelId, rate, in, userId, mobile, card);
	}

	/**
	 * Fills b with the order fields; the room type code is "DK_" followed by the rate code, and
	 * check-out is one day after check-in.
	 */
	private static String book(String hotelId, String rate, String in, String userId, String mobile, JSONObject b) {
		b.put("hotelId", hotelId);
		b.put("roomTypeCode", "DK_" + rate);
		b.put("priceCode", rate);
		b.put("inDateString", in);
		b.put("outDateString", Dates.addDays(in, 1));
		b.put("userId", userId);
		b.put("loginMobile", mobile);
		b.put("contactName", "张三");
		b.put("contactTel", "13800000000");
		b.put("bookRoomNum", 1);
		JSONObject reply = post("/v2/deal/orderCreate.json", b);
		// Any reply code other than 200 throws with the whole reply, so a rejected booking fails
		// the test at once.
		if (reply.getIntValue("code") != 200) {
			throw new IllegalStateException(reply.toJSONString());
		}
		return reply.getJSONObject("result").getString("cnfnum");
	}

	/** Moves an order's stay back by days, as time passing would (the backend then settles it). */
	static void age(String cnfnum, int days) {
		// order() returns the backend's own record, so these puts change the backend's data, not a
		// copy.
		JSONObject o = order(cnfnum);
		synchronized (AppDriver.backend().state) {
			for (String k : new String[] { "inDateString", "outDateString", "bookDate" }) {
				// All three dates move by the same amount; with days 2 each date becomes two days
				// earlier.
				o.put(k, Dates.addDays(o.getString(k), -days));
			}
		}
	}

	/** The backend's record of an order. */
	static JSONObject order(String cnfnum) {
		// Searched under the state's lock; the live record is returned, so changes to it reach the
		// backend.
		BackendServer s = AppDriver.backend();
		synchronized (s.state) {
			for (JSONObject o : s.state.orders) {
				if (cnfnum.equals(o.getString("cnfnum"))) {
					return o;
				}
			}
		}
		// A missing order number is a test failure, not a null.
		throw new AssertionError("no order " + cnfnum);
	}

	/** Keeps a guest's order number on the device, as the booking screen does for guests. */
	static void keepLocally(Activity a, String cnfnum) {
		// The table is opened on the activity's context and closed after the single insert.
		GuestOrdersTable t = new GuestOrdersTable(a);
		OrderResponse.OrderResult r = new OrderResponse.OrderResult();
		r.cnfnum = cnfnum;
		t.insertOrder(r, Dates.today());
		t.close();
	}

	/**
	 * Returns the table's own string form of the kept order numbers.
	 */
	static String localOrders(Activity a) {
		GuestOrdersTable t = new GuestOrdersTable(a);
		String s = t.getOrders();
		t.close();
		return s;
	}

	private static JSONObject post(String path, JSONObject body) {
		try {
			// The backend listens on the local port AppDriver.PORT.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + path).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
			// The "\A" delimiter makes the scanner read the whole reply as one token.
			try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
				return JSON.parseObject(sc.useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			// Any failure, from connecting to a reply that does not parse, becomes one
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * From the hotel list: opens the hotel of a row and books its first tonight-deal room (lm) or
	 * first plain room as 李四, as a user does; the caller reaches the screen that follows.
	 */
	static void bookInApp(MainActivity main, int hotelRow, boolean lm) {
		AppDriver.tapRow(AppDriver.hotelList(main).hotelListView, hotelRow);
		final HotelDetailActivity h = AppDriver.reach(HotelDetailActivity.class, 20000);
		final ViewGroup rooms = (ViewGroup) h.findViewById(R.id.general_info_part);
		// More than one child means the room rows have loaded.
		AppDriver.until(() -> rooms.getChildCount() > 1, 20000, "the rooms");
		for (int i = 0; i < rooms.getChildCount(); i++) {
			View row = rooms.getChildAt(i);
			View third = row.findViewById(R.id.third_price);
			// Takes the first row with a third-price view whose visibility matches lm and whose
			// texts lack 担保, so guaranteed rooms are skipped; if none matches, nothing is tapped
			// and the next wait times out.
			if (third != null && (third.getVisibility() == View.VISIBLE) == lm && !AppDriver.texts(row).toString().contains("担保")) {
				row.performClick();
				break;
			}
		}
		HotelBookingActivity b = AppDriver.reach(HotelBookingActivity.class, 20000);
		// Lets the booking screen finish setting up before its fields are filled.
		AppDriver.idle(500);
		((EditText) b.findViewById(R.id.name)).setText("李四");
		((EditText) b.findViewById(R.id.mobile)).setText("13900001111");
		b.findViewById(R.id.next).performClick();
	}

	/** Opens the first hotel of the list and goes back, as a user leaving and returning to the main screen. */
	static void lookAtAHotelAndComeBack(MainActivity main) {
		AppDriver.tapMenuRow(main, 0);
		AppDriver.tapRow(AppDriver.hotelList(main).hotelListView, 1);
		AppDriver.reach(HotelDetailActivity.class, 20000);
		backToMain(main);
	}

	/** Presses Back until the main screen is on top again. */
	static void backToMain(MainActivity main) {
		// Keeps pressing Back until the main screen is on top, however many screens were opened.
		while (AppDriver.top() != main) {
			AppDriver.back();
		}
		AppDriver.idle(1000);
	}

	/** Opens 我的订单 from the sliding menu and lets it load. */
	static void openMyOrders(MainActivity main) {
		AppDriver.tapMenuRow(main, 1);
		// Waits a fixed 1.5 s rather than for a condition.
		AppDriver.idle(1500);
	}

	/** The list of the tonight tab (false) or of the history tab (true, with a header row). */
	static ListView tab(MainActivity main, boolean history) {
		// Both lists have id listView; the history one is the PullToRefreshListView, which is how
		// the two are told apart.
		ListView l = find(main.findViewById(R.id.order_pager), history);
		if (l == null) {
			throw new AssertionError("no order list");
		}
		return l;
	}

	private static ListView find(View v, boolean history) {
		if (v.getId() == R.id.listView && (v instanceof PullToRefreshListView) == history) {
			return (ListView) v;
		}
		// Depth-first walk of the view tree; the first list matching the tab wins.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((ViewGroup) v).getChildAt(i), history);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** The order numbers a tab shows, top first. */
	static List<String> orders(ListView l) {
		List<String> out = new ArrayList<String>();
		// A hidden list counts as showing no orders.
		if (l.getVisibility() != View.VISIBLE) {
			return out;
		}
		for (int i = 0; i < l.getCount(); i++) {
			Object o = l.getItemAtPosition(i);
			// Items that are not orders, such as the history tab's header row, are skipped.
			if (o instanceof MyOrderResponse.OrderListResult) {
				out.add(((MyOrderResponse.OrderListResult) o).cnfnum);
			}
		}
		return out;
	}

	/** The status cell of a tab row: its text and colour. */
	static TextView status(ListView l, int position) {
		// A fresh row view built from the adapter, so its text and colour reflect the current
		// data.
		return (TextView) l.getAdapter().getView(position, null, l).findViewById(R.id.statusDesc);
	}

	/** The empty view next to a tab's list. */
	static View empty(ListView l) {
		// The empty view is found through the list's parent, as a sibling of the list.
		return ((View) l.getParent()).findViewById(R.id.empty);
	}

	static void longPressRow(ListView l, int position) {
		// Calls the listener directly with no row view and the adapter's id for that position.
		l.getOnItemLongClickListener().onItemLongClick(l, null, position, l.getItemIdAtPosition(position));
		AppDriver.idle(100);
	}

	/** Waits for the order detail on top to show its order. */
	static OrderDetailActivity detail() {
		final OrderDetailActivity d = AppDriver.reach(OrderDetailActivity.class, 10000);
		// A non-empty order number means the detail has loaded.
		AppDriver.until(() -> ((TextView) d.findViewById(R.id.orderNum)).length() > 0, 10000, "the order detail");
		return d;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a button of the dialog on screen. */
	static void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idles so the button's effect has run before the caller checks.
		AppDriver.idle(500);
	}

	/** The texts of the dialog on screen, or "" when none shows. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Also "" when the newest dialog was already dismissed.
		return d == null || !d.isShowing() ? "" : AppDriver.texts(d.getWindow().getDecorView()).toString();
	}

	static int color(Activity a, int id) {
		// Resolves a colour resource id, for comparing with a cell's text colour.
		return a.getResources().getColor(id);
	}
}
