/*
 * Drives the hotel detail screen and the screens it leads to (booking, comments, map, share) from
 * the launcher through AppDriver. Expected values are read from the same hotel records the backend
 * serves through HotelApi, so assertions compare what is shown with what was sent. Every test
 * starts at the hotel list with startToHotelList, opens a hotel by id through openHotel, and waits
 * for each next screen with AppDriver.reach. The map helpers mapView, markers and
 * tapHotelInfoWindow dig into the map fragment's child views. AppDriver.backend() is shared across
 * tests, so any test that reroutes an endpoint, adds an order, empties a room array or registers
 * package manager entries undoes it in a finally block.
 */
package com.garmevex.tonight;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.HotelBookingActivity;
import com.garmevex.tonight.activities.HotelCommentActivity;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.HotelDetailMapActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.prefs.AppPrefs;

import cn.salesuite.saf.utils.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.HotelApi;

import static com.garmevex.tonight.HotelSteps.rooms;
import static com.garmevex.tonight.HotelSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hotel detail, its photos, comments, map and share, run from the launcher against the backend
 * stand-in; then the room-row rules the detail rests on.
 */
@RunWith(AppTestRunner.class)
public class HotelDetailJobsTest {

	/**
	 * Every test here opens this hotel; the comment test's second page of good comments depends on
	 * its count.
	 */
	private static final String HOTEL = "1001"; // 23 good comments: more than one page
	/**
	 * The endpoint the slow-detail step reroutes; it is put back to HotelApi::hotelDetails before
	 * that step ends.
	 */
	private static final String DETAIL = "/v2/content/hotelDetails.json";

	/**
	 * Finds the row whose hotel id matches in the list currently shown and opens it, so
	 * MainActivity must be in front with the list loaded.
	 */
	private static HotelDetailActivity openHotel(MainActivity main, String hotelId) {
		return HotelSteps.openHotel(main, HotelSteps.rowOf(AppDriver.hotelList(main).hotelListView, hotelId));
	}

	@Test
	public void detailShowsPhotosScoreDescriptionAndRoomsAndARoomOpensBooking() throws Exception {
		MainActivity main = AppDriver.startToHotelList();
		// Read before the screen opens, so the name, images and description compared below come
		// from the record the detail is served from.
		JSONObject h = HotelApi.hotel(AppDriver.backend(), HOTEL);

		// Back on the loading dialog of a slow detail leaves the hotel
		CountDownLatch slow = new CountDownLatch(1);
		// The handler blocks on the latch, so the detail request stays pending and the loading
		// dialog stays up until the finally releases it.
		AppDriver.backend().route(DETAIL, r -> {
			slow.await();
			return HotelApi.hotelDetails(r);
		});
		try {
			AppDriver.tapRow(AppDriver.hotelList(main).hotelListView, HotelSteps.rowOf(AppDriver.hotelList(main).hotelListView, HOTEL));
			// Reached while the request is still blocked, so the latest dialog is that screen's
			// loading dialog.
			HotelDetailActivity left = AppDriver.reach(HotelDetailActivity.class, 10000);
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// Back goes to the dialog, not the activity; the assertions then require the detail
			// screen itself to finish and MainActivity to be in front again.
			loading.onBackPressed();
			AppDriver.idle(200);
			assertTrue(left.isFinishing());
			assertEquals(main, AppDriver.settle());
		} finally {
			// The normal route is put back before the latch is released, so the blocked request
			// returns and the later openHotel is not held by the slow handler.
			AppDriver.backend().route(DETAIL, HotelApi::hotelDetails);
			slow.countDown();
		}

		// Opens the same hotel again, now answered at once by the normal route.
		HotelDetailActivity d = openHotel(main, HOTEL);
		// each screen's crash handler replaces the one before it, and its thread with it
		AppDriver.until(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("com.garmevex.tonight.")).count() == 1, 5000, "one crash handler thread");

		assertEquals(h.getString("name"), text(d, R.id.hotelName));
		// The photo pager has one page per entry in the record's images array.
		assertEquals(h.getJSONArray("images").size(), ((ViewPager) d.findViewById(R.id.image_pager)).getAdapter().getCount());
		assertEquals("三星级/舒适型", text(d, R.id.star_desc));
		assertEquals(5, ((ViewGroup) d.findViewById(R.id.comment_star)).getChildCount());
		// 26 is the sum of the three comment categories checked in the comment test: 23 good, 2
		// medium and 1 bad.
		assertEquals("26评论", text(d, R.id.comment_count));

		// The bottom bar expands the description panel and the top bar collapses it, so both
		// states are checked in turn.
		d.findViewById(R.id.hotelDescBottom).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.hotelDescLayout).getVisibility());
		assertEquals(h.getString("desc"), text(d, R.id.simpleDesc));
		d.findViewById(R.id.hotelDescTop).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.hotelDescLayout).getVisibility());

		// Seven room rows for this hotel; the first and fourth are checked for name, prices and
		// instruction text, the second for its guarantee note.
		List<View> rooms = rooms(d);
		assertEquals(7, rooms.size());
		assertEquals("高级大床房", text(rooms.get(0), R.id.roomName));
		assertEquals("¥239", text(rooms.get(0), R.id.price));
		assertEquals("¥398", text(rooms.get(0), R.id.third_price));
		assertEquals("大床 | 免费宽带", text(rooms.get(0), R.id.instruction));
		assertEquals("20:00后需担保", text(rooms.get(1), R.id.gua_desc));
		assertEquals("大床 | 双早 | 免费宽带", text(rooms.get(3), R.id.instruction));

		// The third row is bookable; tapping it must open booking with the hotel's name as the
		// title.
		rooms.get(2).performClick();
		HotelBookingActivity booking = AppDriver.reach(HotelBookingActivity.class, 10000);
		assertEquals(h.getString("name"), text(booking, R.id.title));
	}

	@Test
	public void shareSendsNameStarPriceAndAddress() {
		MainActivity main = AppDriver.startToHotelList();
		HotelDetailActivity d = openHotel(main, HOTEL);
		// Cleared after the detail opens, so nextStarted returns the share chooser and not an
		// intent started while opening.
		HotelSteps.clearStarted();

		d.findViewById(R.id.btn_right).performClick();

		Intent chooser = HotelSteps.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must split into four fields on the pipe: name, star description, price
		// per night and address; the pipe is escaped because split takes a regular expression.
		String[] parts = shared.split("\\|");
		assertEquals(shared, 4, parts.length);
		assertEquals(text(d, R.id.hotelName), parts[0]);
		assertEquals("三星级/舒适型", parts[1]);
		assertTrue(shared, parts[2].matches("￥[1-9][0-9]*/晚")); // the lowest rate, whole yuan
		assertEquals(text(d, R.id.address), parts[3]);
	}

	@Test
	public void commentsShowTheThreeCategoriesWithCountsAndLoadTheNextPage() {
		MainActivity main = AppDriver.startToHotelList();
		HotelDetailActivity d = openHotel(main, HOTEL);

		d.findViewById(R.id.comment_parent).performClick();
		HotelCommentActivity c = AppDriver.reach(HotelCommentActivity.class, 10000);
		// Gives the comment fragments time to load, so the tab titles carry their counts.
		AppDriver.idle(300);
		ViewGroup tabs = (ViewGroup) c.findViewById(R.id.indicator);
		assertEquals("好评(23)", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("中评(2)", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("差评(1)", ((TextView) tabs.getChildAt(2)).getText().toString());

		// The good tab shows one full page of 20 comments first.
		final ListView good = commentList(c, 0);
		assertEquals(20, comments(good));
		// The last adapter position is the load-more footer, because the list's adapter is a
		// HeaderViewListAdapter that counts the footer.
		View footer = good.getAdapter().getView(good.getAdapter().getCount() - 1, null, good);
		footer.performClick();
		// The second page adds the remaining 3: 20 + 3 = 23.
		AppDriver.until(() -> comments(good) == 23, 20000, "the second page of good comments");
		assertEquals(View.GONE, ((ViewGroup) footer).getChildAt(0).getVisibility()); // no more pages

		((TextView) tabs.getChildAt(1)).performClick();
		AppDriver.idle(300);
		// The medium tab's 2 comments fit on one page, so its footer is hidden without a tap.
		ListView medium = commentList(c, 1);
		assertEquals(2, comments(medium));
		View mediumFooter = medium.getAdapter().getView(medium.getAdapter().getCount() - 1, null, medium);
		assertEquals(View.GONE, ((ViewGroup) mediumFooter).getChildAt(0).getVisibility());
	}

	/**
	 * Takes the tab's fragment from the pager's FragmentPagerAdapter; that fragment's view must
	 * already exist, or getView returns null and the lookup throws.
	 */
	private static ListView commentList(HotelCommentActivity c, int tab) {
		ViewPager pager = (ViewPager) c.findViewById(R.id.pager);
		return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.comment_list);
	}

	/**
	 * Counts comment rows only: the wrapped adapter leaves out the footer that the outer adapter
	 * includes.
	 */
	private static int comments(ListView l) {
		return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void mapShowsTheHotelMeAndTransitCopiesTheAddressAndOpensAMapsApp() {
		MainActivity main = AppDriver.startToHotelList();
		JSONObject h = HotelApi.hotel(AppDriver.backend(), HOTEL);
		// The hotel and "me" are always on the map, so each count below is two plus the stops of
		// the transit kind selected.
		HotelDetailMapActivity m = openMap(main);
		ViewGroup map = mapView(m);
		assertTrue(m.busDestinations.size() > 0);
		assertEquals(2 + m.busDestinations.size(), markers(map)); // the hotel, me, the bus stops
		// Metro and then flights each replace the previous stops, which the counts track through
		// the matching destination lists.
		m.findViewById(R.id.metro_layout).performClick();
		AppDriver.idle(200);
		assertEquals(2 + m.metroDestinations.size(), markers(map));
		m.findViewById(R.id.fly_layout).performClick();
		AppDriver.idle(200);
		assertEquals(2 + m.flyDestinations.size(), markers(map));

		m.findViewById(R.id.copy_btn).performClick();
		ClipboardManager cb = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text must equal the record's address, followed by the confirmation toast.
		assertEquals(h.getString("addr"), cb.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("地址已复制", AppDriver.lastToast());

		HotelSteps.clearStarted();
		// Cleared first, so the intent read next is the one fired by the info window tap.
		tapHotelInfoWindow(map, h.getString("name"));
		Intent maps = HotelSteps.nextStarted();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The geo URI puts the record's lat and lng in the query and the hotel name in parentheses
		// as the label.
		assertEquals("geo:0,0?q=" + h.getString("lat") + "," + h.getString("lng") + "(" + h.getString("name") + ")", maps.getDataString());
	}

	@Test
	public void withoutAMapsAppTheHotelOpensOnTheWebMap() {
		MainActivity main = AppDriver.startToHotelList();
		JSONObject h = HotelApi.hotel(AppDriver.backend(), HOTEL);
		HotelDetailMapActivity m = openMap(main);
		ViewGroup map = mapView(m);

		// A browser activity that handles http VIEW intents is registered so a web map URL
		// resolves while the geo intent has no handler.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		// With checkActivities on, Robolectric throws for intents no activity resolves, which
		// forces the app onto its web fallback.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		try {
			HotelSteps.clearStarted();
			tapHotelInfoWindow(map, h.getString("name"));
			Intent maps = HotelSteps.nextStarted();
			assertNotNull(maps);
			// Uri.encode turns the comma between lat and lng into %2C, so "1.5,2.5" would be sent
			// as "1.5%2C2.5".
			assertEquals("http://maps.google.com/maps?q=" + Uri.encode(h.getString("lat") + "," + h.getString("lng")) + "&z=21&cbp=1",
					maps.getDataString());
		} finally {
			// Turned off again so later tests can start intents without registered handlers.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	/** The view the map draws into (inside the support library's wrapper). */
	/** The test hotel's detail, then its map from the address row. */
	private static HotelDetailMapActivity openMap(MainActivity main) {
		// The address row opens the map; the idle lets the map draw its markers before counting.
		openHotel(main, HOTEL).findViewById(R.id.address_parent).performClick();
		HotelDetailMapActivity m = AppDriver.reach(HotelDetailMapActivity.class, 10000);
		AppDriver.idle(300);
		return m;
	}

	/**
	 * Unwraps NoSaveStateFrameLayout layers one child at a time until reaching the view whose
	 * children are the markers.
	 */
	private static ViewGroup mapView(HotelDetailMapActivity m) {
		ViewGroup v = (ViewGroup) m.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		while (v.getClass().getSimpleName().equals("NoSaveStateFrameLayout")) {
			v = (ViewGroup) v.getChildAt(0);
		}
		return v;
	}

	/**
	 * Counts only ImageView children, which this test takes to be the markers.
	 */
	private static int markers(ViewGroup map) {
		int n = 0;
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ImageView) {
				n++;
			}
		}
		return n;
	}

	/** Taps the markers until the hotel's info window opens, then taps the window. */
	private static void tapHotelInfoWindow(ViewGroup map, String hotelName) {
		// Clicks each ImageView child in turn and, after each, looks for a hotel_name view
		// anywhere under the map.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ImageView) {
				map.getChildAt(i).performClick();
				AppDriver.idle(100);
				TextView title = (TextView) map.findViewById(R.id.hotel_name);
				if (title != null && hotelName.equals(title.getText().toString())) {
					// When the title matches, the map's last child is taken to be the info window
					// just opened and is clicked.
					map.getChildAt(map.getChildCount() - 1).performClick();
					AppDriver.idle(100);
					return;
				}
			}
		}
		// Reached only when no marker opened a window titled with the hotel's name.
		throw new AssertionError("no info window for " + hotelName);
	}

	@Test
	public void roomRowsShowFullAndGuaranteeNotesOnlyBookableOnesOpenAndAHotelWithoutRoomsSaysSo() {
		MainActivity main = AppDriver.startToHotelList();
		// every room "DK" of the hotel booked up by an order of someone else
		JSONObject order = new JSONObject();
		order.put("hotelId", HOTEL);
		// The order's room type, wide date span and 99 rooms are enough to book up that room for
		// tonight and for the later stay chosen below.
		order.put("roomTypeCode", "DK_BAR");
		order.put("inDateString", "2000-01-01");
		order.put("outDateString", "2100-01-01");
		order.put("bookRoomNum", 99);
		order.put("status", "s");
		// The record's own rooms array is kept so the finally block can put it back after it is
		// replaced.
		JSONObject emptied = HotelApi.hotel(AppDriver.backend(), "1003");
		JSONArray rooms = emptied.getJSONArray("rooms");
		// The order is added and later removed under the backend state's monitor, so it never
		// leaks into other tests.
		synchronized (AppDriver.backend().state) {
			AppDriver.backend().state.orders.add(order);
		}
		try {
			HotelDetailActivity d = openHotel(main, HOTEL);
			List<View> r = rooms(d);
			assertEquals("满房", text(r.get(0), R.id.full)); // a full tonight deal
			// A full tonight deal is not clickable, while a full ordinary rate still is.
			assertFalse(r.get(0).hasOnClickListeners());
			assertEquals("今晚满房", text(r.get(2), R.id.full)); // a full ordinary rate
			assertTrue(r.get(2).hasOnClickListeners());
			assertEquals("", text(r.get(2), R.id.gua_desc)); // guarantee from 3 rooms: no note
			AppDriver.back();

			// Hotel 1005: a tonight deal with rooms left opens and carries no notes, while the
			// next two rows require a credit card guarantee.
			d = openHotel(main, "1005");
			assertEquals("", text(rooms(d).get(0), R.id.full)); // a tonight deal with rooms
			assertTrue(rooms(d).get(0).hasOnClickListeners());
			assertEquals("", text(rooms(d).get(0), R.id.gua_desc));
			assertEquals("需信用卡担保", text(rooms(d).get(1), R.id.gua_desc));
			assertEquals("需信用卡担保", text(rooms(d).get(2), R.id.gua_desc));
			AppDriver.back();

			d = openHotel(main, "1002");
			// Hotel 1002's third row shows a guarantee note that starts at two rooms.
			assertEquals("预订2间需担保", text(rooms(d).get(2), R.id.gua_desc));
			AppDriver.back();

			// Replacing the array in the live record makes the next detail request for 1003 return
			// no rooms, which shows no rows and a toast.
			emptied.put("rooms", new JSONArray());
			d = openHotel(main, "1003");
			assertEquals(0, rooms(d).size());
			assertEquals("还没开卖呢，过会儿再来看看吧", AppDriver.lastToast());
			AppDriver.back();

			// a stay chosen for a later night: a full ordinary rate is full, not "full tonight"
			AppPrefs prefs = AppPrefs.get(main);
			// The chosen stay is saved before the hotel is opened, so the detail request is made
			// for tomorrow night.
			Date tomorrow = DateHelper.addDay(new Date(), 1);
			prefs.setSelectedCheckInDate(tomorrow);
			prefs.setSelectedCheckOutDate(DateHelper.addDay(tomorrow, 1));
			prefs.save();
			d = openHotel(main, HOTEL);
			// The same booked-up ordinary rate now shows the plain full note.
			assertEquals("满房", text(rooms(d).get(2), R.id.full));
		} finally {
			// Rooms and the order are restored even when an assertion fails.
			emptied.put("rooms", rooms);
			synchronized (AppDriver.backend().state) {
				AppDriver.backend().state.orders.remove(order);
			}
		}
	}
}
