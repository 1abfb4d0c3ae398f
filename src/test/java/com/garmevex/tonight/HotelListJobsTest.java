/*
 * Tests the hotel list screen from the launcher: changing city, paging and refresh, sorting,
 * filtering and opening a hotel, with the backend turned off or edited for the failure and
 * missing-data cases. The helpers pickCity, openFilter and confirm walk through the city and
 * filter screens and settle back on MainActivity, while hotels, ids, ascending and within read the
 * items the list has loaded. Location is set with ListSteps.notLocated and locatedIn, and
 * GarmeVexApp session entries are read or removed to reach the trade-area and no-fix paths. Every
 * wait goes through AppDriver.until with a description, so a timeout names what never appeared.
 */
package com.garmevex.tonight;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.garmevex.tonight.activities.CityListActivity;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.HotelListFilterActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.HotelListRS.HotelListItem;
import com.garmevex.tonight.domain.TradeAreaData.TradeAreaItem;
import com.garmevex.tonight.domain.event.BackendFreshEvent;
import com.garmevex.tonight.fragment.HotelListFragment;
import com.garmevex.tonight.fragment.MainFragment;
import com.garmevex.tonight.ui.RangeSeekBar;
import com.garmevex.tonight.utils.EventBusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.HotelApi;

import static com.garmevex.tonight.ListSteps.hotels;
import static com.garmevex.tonight.ListSteps.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** City, hotel list, sort, filter and opening a hotel, from the launcher against the backend. */
@RunWith(AppTestRunner.class)
public class HotelListJobsTest {

	@Test
	public void changingTheCityReloadsListAreasBrandsAndMapForIt() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		MainFragment header = ListSteps.header(main);

		pickCity(header, "北京");
		// Beijing has 4 hotels whose ids start with "2"; the wait ends only once that list has
		// replaced Shanghai's.
		AppDriver.until(() -> hotels(list).size() == 4 && ids(hotels(list)).get(0).startsWith("2"), 20000, "Beijing's hotels");
		assertEquals("北京", header.cityNameText.getText().toString());
		// Trade areas are read from the session, where they appear after the city's load.
		AppDriver.until(() -> areas().size() == 5 && "王府井".equals(areaName(areas(), "201")), 20000, "Beijing's trade areas");
		LatLng centre = ListSteps.map(main).getCameraPosition().target;
		// The map centre must be within 0.01 degrees of Beijing's latitude.
		assertEquals(39.9042, centre.latitude, 0.01);

		// the same city again changes nothing
		ListAdapter shown = list.hotelListView.getAdapter();
		// Picking the current city again must keep the same adapter instance, i.e. no reload.
		pickCity(header, "北京");
		AppDriver.idle(1500);
		assertSame(shown, list.hotelListView.getAdapter());
	}

	@Test
	public void listLoadsPagesUntilNoneAndRefreshesByPullAndByTimer() {
		// Counted before startup, so the end can check that the refresh timer no longer runs.
		long timersBefore = timers();
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		// The first page holds 15 hotels and shows the load-more footer.
		assertEquals(15, hotels(list).size());
		assertEquals(View.VISIBLE, list.footView.getFootViewLayout().getVisibility());

		list.footView.performClick();
		// The second page adds 7 for 22 in all, and the footer hides because no more pages remain.
		AppDriver.until(() -> hotels(list).size() == 22, 20000, "the second page");
		assertEquals(View.GONE, list.footView.getFootViewLayout().getVisibility());

		// Compared by reference: a refresh replaces the item objects even when the hotels are the
		// same.
		HotelListItem first = list.allhotels.get(0);
		ListSteps.pullDown(list.hotelListView);
		AppDriver.until(() -> list.allhotels.get(0) != first, 20000, "the pulled refresh");
		assertEquals(22, hotels(list).size());
		assertTrue(AppDriver.texts(list.hotelListView).toString().contains("最后更新"));

		// what MainFragment's timer posts every three minutes
		HotelListItem refreshed = list.allhotels.get(0);
		ListAdapter shown = list.hotelListView.getAdapter();
		EventBusManager.getInstance().post(new BackendFreshEvent());
		AppDriver.until(() -> list.allhotels.get(0) != refreshed, 20000, "the timed refresh");
		// The timed refresh updates the adapter in place instead of swapping it.
		assertSame(shown, list.hotelListView.getAdapter());
		assertEquals(22, hotels(list).size());

		// that timer runs once at a time, and not while another screen is on top
		AppDriver.tapRow(list.hotelListView, 1);
		AppDriver.reach(HotelDetailActivity.class, 10000);
		// Once the detail is in front, the timer thread count falls back to what it was before the
		// list started.
		AppDriver.until(() -> timers() == timersBefore, 5000, "no refresh timer behind the hotel");
	}

	@Test
	public void aPullOrLoadMoreThatFailsCanBeTriedAgain() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		HotelListItem first = list.allhotels.get(0);
		// With the backend down, both the pull and the load-more fail; up is called in finally so
		// a failure here cannot leave it down.
		AppDriver.backend().down();
		try {
			ListSteps.pullDown(list.hotelListView);
			AppDriver.idle(1500);
			list.footView.performClick();
			AppDriver.idle(1500);
		} finally {
			AppDriver.backend().up();
		}
		list.footView.performClick();
		AppDriver.until(() -> hotels(list).size() == 22, 20000, "the second page");
		// 22 distinct ids: the failed load-more added nothing, and the retry loaded page two once.
		assertEquals(22, new HashSet<String>(ids(hotels(list))).size());
		ListSteps.pullDown(list.hotelListView);
		AppDriver.until(() -> list.allhotels.get(0) != first, 20000, "the pulled refresh");
		assertEquals(22, hotels(list).size());
	}

	@Test
	public void aHotelWithoutCoordinatesShowsItsDistanceAsUnknown() {
		// Blanks hotel 1001's latitude in the served record; the original is put back in finally.
		JSONObject hotel = HotelApi.hotel(AppDriver.backend(), "1001");
		String lat = hotel.getString("lat");
		hotel.put("lat", "");
		try {
			MainActivity main = AppDriver.startToHotelList();
			HotelListFragment list = AppDriver.hotelList(main);
			list.footView.performClick();
			AppDriver.until(() -> hotels(list).size() == 22, 20000, "the second page");
			ListAdapter rows = list.hotelListView.getAdapter();
			int row = 0;
			// Skips adapter positions that are not HotelListItem until reaching hotel 1001.
			while (!(rows.getItem(row) instanceof HotelListItem && "1001".equals(((HotelListItem) rows.getItem(row)).hotelId))) {
				row++;
			}
			// Selecting the row lays it out, so its distance text is among the list's visible
			// texts.
			list.hotelListView.setSelection(row); // scrolled to it
			AppDriver.idle(300);
			assertTrue(AppDriver.texts(list.hotelListView).contains("距离未知"));
		} finally {
			hotel.put("lat", lat);
		}
	}

	/** The daemon java.util.Timer threads that run (MainFragment's refresh timer is one). */
	private static long timers() {
		// Matches the class by name, since java.util.TimerThread is not public.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isDaemon() && t.getClass().getName().equals("java.util.TimerThread")).count();
	}

	@Test
	public void sortsByStarAndPriceAndTappingTheActiveSortRestoresTheDefault() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		List<String> byDefault = ids(hotels(list));

		ListSteps.sortBy(main, R.id.star_layout);
		// Star order: the first hotel is five-star and the fifteenth at most three-star, still on
		// a 15-hotel page.
		AppDriver.until(() -> hotels(list).get(0).starCode == 5 && hotels(list).get(14).starCode <= 3, 20000, "star order");
		assertEquals("星级", list.sortText.getText().toString());
		assertEquals(15, hotels(list).size());

		ListSteps.sortBy(main, R.id.price_layout);
		AppDriver.until(() -> ascending(hotels(list), true), 20000, "price order");
		assertEquals("价格", list.sortText.getText().toString());

		ListSteps.sortBy(main, R.id.price_layout);
		// Tapping the active price sort again restores the default order and label.
		AppDriver.until(() -> ids(hotels(list)).equals(byDefault), 20000, "the default order");
		assertEquals("排序", list.sortText.getText().toString());
	}

	@Test
	public void distanceSortNeedsTheDeviceLocatedInTheListedCity() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);

		ListSteps.notLocated();
		ListSteps.sortBy(main, R.id.distance_layout);
		assertEquals("正在定位中，无法按距离排序", AppDriver.lastToast());

		// Located in Beijing while Shanghai is listed: the sort is refused and the label stays
		// unchanged.
		ListSteps.locatedIn("2", "北京市", 39.9042, 116.4074);
		ListSteps.sortBy(main, R.id.distance_layout);
		assertEquals("咦，您不在\"上海\"，无法排序哦", AppDriver.lastToast());
		assertEquals("排序", list.sortText.getText().toString());

		ListSteps.locatedIn("1", "上海市", 31.2304, 121.4737);
		ListSteps.sortBy(main, R.id.distance_layout);
		// Distances must ascend and the first hotel must show a distance text.
		AppDriver.until(() -> ascending(hotels(list), false) && !hotels(list).get(0).distanceDesc.isEmpty(), 20000, "distance order");
		assertEquals("距离", list.sortText.getText().toString());
	}

	@Test
	public void filtersByPriceStarTradeAreaAndBrandThenClears() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);

		HotelListFilterActivity filter = openFilter(main);
		ListSteps.dragMaxPrice(filter, 0.5f); // up to ￥300
		filter.findViewById(R.id.three_star).performClick();
		confirm(filter);
		// showsOnly compares sets, so the order of the filtered list does not matter.
		showsOnly(list, "1001", "1015", "1016", "1009");

		filter = openFilter(main);
		filter.findViewById(R.id.trade_area).performClick();
		// The trade area and brand choices are picked from the dialogs each button opens.
		ListSteps.tapRowWithText((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.trade_area_list), "人民广场");
		filter.findViewById(R.id.hotel_brand).performClick();
		ListSteps.tapRowWithText((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.hotel_brand_list), "悦居酒店");
		confirm(filter);
		showsOnly(list, "1001");
		// the map moves to the trade area
		AppDriver.until(() -> Math.abs(ListSteps.map(main).getCameraPosition().target.latitude - 31.2317) < 1e-4, 10000, "the map at 人民广场");

		filter = openFilter(main);
		// menuBtn clears every filter choice, so confirming brings back the full first page of 15.
		filter.findViewById(R.id.menuBtn).performClick();
		confirm(filter);
		AppDriver.until(() -> hotels(list).size() == 15, 20000, "the unfiltered list");
	}

	/** Price thumbs that snap onto one stop are moved apart, also on the first move in a reopened filter. */
	@Test
	public void priceThumbsNeverShareAStop() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFilterActivity filter = openFilter(main);
		ListSteps.dragMaxPrice(filter, 0.05f); // just above the lower thumb: snaps onto ￥0
		assertPrice(filter, 0, 25);
		dragMinPrice(filter, 0.2f); // below the upper thumb: snaps onto its ￥200
		assertPrice(filter, 0, 25);

		filter.findViewById(R.id.menuBtn).performClick();
		dragMinPrice(filter, 0.25f); // from ￥200
		confirm(filter);
		filter = openFilter(main);
		assertPrice(filter, 25, 100);
		ListSteps.dragMaxPrice(filter, 0.25f); // the upper thumb onto the lower one is pushed on
		assertPrice(filter, 25, 50);
	}

	/**
	 * Presses at x = 1, where the lower thumb sits, then moves to a share of the bar's width; e.g.
	 * width 400 at 0.2 releases at x = 80.
	 */
	private static void dragMinPrice(HotelListFilterActivity filter, float share) {
		RangeSeekBar<?> bar = priceBar(filter);
		ListSteps.touch(bar, MotionEvent.ACTION_DOWN, 1, 5);
		ListSteps.touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * share, 5);
		ListSteps.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * share, 5);
	}

	private static void assertPrice(HotelListFilterActivity filter, int min, int max) {
		RangeSeekBar<?> bar = priceBar(filter);
		// Compared as a "min..max" string, so a failure shows both values at once.
		assertEquals(min + ".." + max, bar.getSelectedMinValue() + ".." + bar.getSelectedMaxValue());
	}

	private static RangeSeekBar<?> priceBar(HotelListFilterActivity filter) {
		ViewGroup layout = (ViewGroup) filter.findViewById(R.id.filter_layout);
		// The price bar is the last child of filter_layout.
		return (RangeSeekBar<?>) layout.getChildAt(layout.getChildCount() - 1);
	}

	@Test
	public void distanceFilterNeedsTheDeviceLocatedInTheCityAndAFilterWithoutAFixDoesNotCrash() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);

		ListSteps.notLocated();
		HotelListFilterActivity filter = openFilter(main);
		filter.findViewById(R.id.one_km).performClick();
		assertEquals("还没有定位成功，无法按距离筛选哦", AppDriver.lastToast());
		ListSteps.locatedIn("2", "北京市", 39.9042, 116.4074);
		filter.findViewById(R.id.one_km).performClick();
		assertEquals("咦，你不在上海，无法按距离筛选哦", AppDriver.lastToast());
		ListSteps.locatedIn("1", "上海市", 31.2304, 121.4737);
		filter.findViewById(R.id.one_km).performClick();
		confirm(filter);
		// Some but fewer than 15 hotels, all with a distance of at most 1 km.
		AppDriver.until(() -> hotels(list).size() > 0 && hotels(list).size() < 15 && within(hotels(list), 1.0), 20000, "hotels within 1 km");

		// no fix known yet
		GarmeVexApp.getInstance().session.remove("gps_cur_location");
		filter = openFilter(main);
		filter.findViewById(R.id.menuBtn).performClick();
		filter.findViewById(R.id.five_star).performClick();
		confirm(filter);
		// A five-star filter confirmed with no fix must still load its four hotels instead of
		// crashing.
		showsOnly(list, "1002", "1005", "1022", "1018");
	}

	@Test
	public void tappingAHotelOpensItsDetailAndRecordsTheVisit() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		HotelListItem second = hotels(list).get(1);

		// List row 2 holds the hotel at index 1 of the loaded items, as the id check confirms.
		AppDriver.tapRow(list.hotelListView, 2);
		HotelDetailActivity detail = AppDriver.reach(HotelDetailActivity.class, 10000);
		assertEquals(second.hotelId, detail.getIntent().getStringExtra("hotelId"));
		// The visit is recorded as the newest row of the history table.
		assertEquals(second.hotelId, main.mHotelTable.getHotels().get(0).hotelId);
	}

	/** Waits until the list shows exactly these hotels. */
	private static void showsOnly(HotelListFragment list, String... ids) {
		try {
			// Wraps both sides in TreeSets, so order and duplicates are ignored.
			AppDriver.until(() -> new java.util.TreeSet<String>(ids(hotels(list))).equals(new java.util.TreeSet<String>(Arrays.asList(ids))), 20000, "hotels " + Arrays.toString(ids));
		} catch (AssertionError e) {
			// Rethrows with the ids actually shown, to tell a wrong result from a slow one.
			throw new AssertionError(e.getMessage() + ", shown: " + ids(hotels(list)));
		}
	}

	private static void pickCity(MainFragment header, String name) {
		header.cityLayout.performClick();
		CityListActivity cities = AppDriver.reach(CityListActivity.class, 10000);
		ListSteps.tapRowWithText((ListView) cities.findViewById(R.id.select_city), name);
		AppDriver.settle();
	}

	private static HotelListFilterActivity openFilter(MainActivity main) {
		main.findViewById(R.id.filterBtn).performClick();
		HotelListFilterActivity filter = AppDriver.reach(HotelListFilterActivity.class, 10000);
		AppDriver.idle(200);
		return filter;
	}

	private static void confirm(HotelListFilterActivity filter) {
		filter.findViewById(R.id.confirm_btn).performClick();
		AppDriver.settle();
	}

	@SuppressWarnings("unchecked")
	private static List<TradeAreaItem> areas() {
		// Empty until the session holds trade areas, so a waiting until keeps polling instead of
		// failing on null.
		Object a = GarmeVexApp.getInstance().session.get("trade_area_data");
		return a == null ? java.util.Collections.<TradeAreaItem> emptyList() : (List<TradeAreaItem>) a;
	}

	private static String areaName(List<TradeAreaItem> areas, String tagId) {
		for (TradeAreaItem a : areas) {
			if (tagId.equals(a.tagId)) {
				// Drops the name's first character and trims before it is compared.
				return a.tagName.substring(1).trim();
			}
		}
		return null;
	}

	private static boolean ascending(List<HotelListItem> hotels, boolean byPrice) {
		for (int i = 1; i < hotels.size(); i++) {
			HotelListItem a = hotels.get(i - 1), b = hotels.get(i);
			if (byPrice ? a.lowestPrice > b.lowestPrice : a.distance > b.distance) {
				return false;
			}
		}
		// False for zero or one hotel, so a wait cannot pass on a list that has not loaded.
		return hotels.size() > 1;
	}

	private static boolean within(List<HotelListItem> hotels, double km) {
		for (HotelListItem h : hotels) {
			if (h.distance > km) {
				return false;
			}
		}
		// An empty list passes, so the caller also requires at least one hotel.
		return true;
	}
}
