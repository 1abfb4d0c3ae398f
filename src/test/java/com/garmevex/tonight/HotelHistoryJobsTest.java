/*
 * Tests the recently viewed hotel list. Opening hotels from the launcher records them in
 * main.mHotelTable; the history menu screen lists them newest first, reopens one on tap, and its
 * clear button empties both the list and the table. Records are kept separately for each current
 * user, switched by login or by setOriginalUserId, so a guest and a logged-in user see different
 * lists. The last test drives HotelTable directly to check the twenty-row cap and that a hotel
 * seen again is moved rather than added twice. Tests that log in or change the user restore it in
 * finally.
 */
package com.garmevex.tonight;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.db.HotelTable;
import com.garmevex.tonight.domain.Hotel;
import com.garmevex.tonight.domain.HotelListRS;
import com.garmevex.tonight.menu.MenuManager;
import com.garmevex.tonight.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Recently viewed hotels, run from the launcher; then the table's per-user rules. */
@RunWith(AppTestRunner.class)
public class HotelHistoryJobsTest {

	private static ListView openHistory(MainActivity main) {
		// The history row sits at menu index 4 when logged in and at 2 otherwise.
		AppDriver.tapMenuRow(main, User.currentUser().isLoggedIn() ? 4 : 2);
		return (ListView) historyView(main).findViewById(R.id.listView);
	}

	private static View historyView(MainActivity main) {
		// The history fragment is found by its menu title used as the fragment tag.
		return main.getSupportFragmentManager().findFragmentByTag(MenuManager.MenuType.HOTEL_HISTORY.getTitle()).getView();
	}

	/**
	 * Builds each row through getView and reads its hotel name, in adapter order.
	 */
	private static List<String> names(ListView l) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.hotelName)).getText().toString());
		}
		return out;
	}

	@Test
	public void openedHotelsAreListedNewestFirstOpenAgainAndClear() {
		MainActivity main = AppDriver.startToHotelList();
		ListView hotels = AppDriver.hotelList(main).hotelListView;
		// Positions 1 and 2 of the hotel list are used both for the names and for the taps below.
		String first = HotelSteps.nameAt(hotels, 1), second = HotelSteps.nameAt(hotels, 2);
		HotelSteps.openHotel(main, 1);
		AppDriver.back();
		HotelSteps.openHotel(main, 2);
		AppDriver.back();
		// Reopening the first hotel moves it ahead of the second, so the expected order is first,
		// second with no duplicate.
		HotelSteps.openHotel(main, 1);
		AppDriver.back();

		ListView history = openHistory(main);
		assertEquals(Arrays.asList(first, second), names(history));
		View row = history.getAdapter().getView(1, null, history);
		// The price is formatted with no decimals, e.g. a lowestPrice of 239.0 must show as
		// "￥239".
		assertEquals("￥" + String.format("%.0f", ((HotelListRS.HotelListItem) hotels.getItemAtPosition(2)).lowestPrice),
				((TextView) row.findViewById(R.id.price)).getText().toString());

		// History row 1 is the second hotel, so its detail must open with that name.
		AppDriver.tapRow(history, 1);
		HotelDetailActivity again = HotelSteps.awaitDetail(AppDriver.reach(HotelDetailActivity.class, 10000));
		assertEquals(second, HotelSteps.text(again, R.id.hotelName));
		AppDriver.back();

		// btn_right clears the history; the check covers the list, the empty view and the table.
		historyView(main).findViewById(R.id.btn_right).performClick();
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(View.VISIBLE, historyView(main).findViewById(R.id.empty).getVisibility());
		assertEquals(0, main.mHotelTable.getHotels().size());
	}

	@Test
	public void aUserSeesOnlyTheHotelsViewedUnderTheirOwnId() {
		// Starts as a guest, so the first visit is recorded under the guest's id.
		if (User.currentUser().isLoggedIn()) {
			User.currentUser().logout();
		}
		MainActivity main = AppDriver.startToHotelList();
		ListView hotels = AppDriver.hotelList(main).hotelListView;
		String guests = HotelSteps.nameAt(hotels, 1), users = HotelSteps.nameAt(hotels, 2);
		HotelSteps.openHotel(main, 1);
		AppDriver.back();
		assertEquals(Arrays.asList(guests), names(openHistory(main)));
		// Menu row 0 goes back to the hotel list before logging in.
		AppDriver.tapMenuRow(main, 0);

		AppDriver.logIn(main, "13900001212");
		try {
			// A user who has just logged in sees none of the guest's hotels.
			assertEquals(0, names(openHistory(main)).size());
			AppDriver.tapMenuRow(main, 0);
			HotelSteps.openHotel(main, 2);
			AppDriver.back();
			assertEquals(Arrays.asList(users), names(openHistory(main)));
		} finally {
			User.currentUser().logout();
		}
	}

	@Test
	public void atMostTwentyHotelsAreKeptPerUserDroppingTheOldest() {
		// The user's id and mobile are saved and written back in finally.
		String before = User.currentUser().getOriginalUserId();
		String mobile = User.currentUser().getMobile();
		HotelTable table = new HotelTable(RuntimeEnvironment.getApplication());
		try {
			// With mobile cleared, setting originalUserId switches whose rows the table returns,
			// as the guest-b checks show.
			User.currentUser().setMobile(null);
			User.currentUser().setOriginalUserId("guest-a");
			// 21 inserts against a cap of 20: h21 comes first and h2 last, because h1, the oldest,
			// is dropped.
			for (int i = 1; i <= 21; i++) {
				table.insertHotel(hotel("h" + i));
			}
			List<Hotel> kept = table.getHotels();
			assertEquals(20, kept.size());
			assertEquals("h21", kept.get(0).hotelId);
			assertEquals("h2", kept.get(19).hotelId); // h1, the oldest, is gone

			table.insertHotel(hotel("h5")); // seen again: moves to the front, no second row
			kept = table.getHotels();
			assertEquals(20, kept.size());
			assertEquals("h5", kept.get(0).hotelId);
			// h2 stays last, because h5 was moved to the front rather than added as a 21st row.
			assertEquals("h2", kept.get(19).hotelId);

			User.currentUser().setOriginalUserId("guest-b");
			// guest-b starts empty, gets one row, and switching back shows guest-a's 20 rows
			// untouched.
			assertEquals(0, table.getHotels().size());
			table.insertHotel(hotel("h1"));
			assertEquals(1, table.getHotels().size());
			User.currentUser().setOriginalUserId("guest-a");
			assertEquals(20, table.getHotels().size());
		} finally {
			table.close();
			User.currentUser().setOriginalUserId(before);
			User.currentUser().setMobile(mobile);
		}
	}

	/**
	 * Builds a hotel with fixed fields; only the id and the name derived from it differ between
	 * rows.
	 */
	private static Hotel hotel(String id) {
		Hotel h = new Hotel();
		h.hotelId = id;
		h.hotelName = "酒店" + id;
		h.starDesc = "三星级/舒适型";
		h.latitude = "31.23";
		h.longitude = "121.47";
		h.price = "239.0";
		return h;
	}
}
