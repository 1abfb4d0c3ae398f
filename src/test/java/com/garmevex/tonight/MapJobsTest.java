/*
 * Tests of the map behind the hotel list, driven through the AMap fragment. Markers come from the
 * backend. A tap on a marker's icon opens an info window, and clicking that window opens the
 * hotel. The map's tonight-deal, filter and my-position buttons change which markers show and
 * where the camera points. Taps are raw touch events placed at the marker's screen point from the
 * map projection, and markers are read from the map fragment through ListSteps. Waits poll with
 * AppDriver.until, since markers and camera moves arrive later.
 */
package com.garmevex.tonight;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.HotelListFilterActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.domain.HotelListRS.HotelListItem;
import com.garmevex.tonight.fragment.HotelListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import static com.garmevex.tonight.ListSteps.hotels;
import static com.garmevex.tonight.ListSteps.markerTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The hotel map behind the list: markers from the backend, info windows, deals, filter, my position. */
@RunWith(AppTestRunner.class)
public class MapJobsTest {
	/**
	 * Hotels that must disappear once the map shows only tonight deals.
	 */
	private static final List<String> NOT_TONIGHT_DEALS = Arrays.asList("悦居酒店(陆家嘴店)", "枫叶快捷酒店(静安寺店)", "悦居酒店(徐家汇店)", "华庭国际酒店(人民广场店)");
	/**
	 * The only hotels allowed on the map after the five-star filter is applied to tonight deals.
	 */
	private static final List<String> FIVE_STAR_DEALS = Arrays.asList("华庭国际大酒店", "陆家嘴滨江大酒店", "世纪大道国际酒店");

	@After
	public void tearDown() {
		System.clearProperty("stub.location");
	}

	@Test
	public void mapShowsTheBackendsHotelsAndOpensOneFromItsInfoWindowThenFlipsBack() {
		MainActivity main = AppDriver.startToHotelList();
		flipToMap(main);

		Marker hotel = marker(main, "悦居酒店(人民广场店)");
		// Gives the map half a second before the projection is read for the marker's screen point.
		AppDriver.idle(500);
		View window = tapMarkerAt(main, hotel.getPosition());
		assertEquals("悦居酒店(人民广场店)", AppDriver.texts(window).get(0));
		// The second text must begin with the price and star level; anything after that is not
		// checked.
		assertTrue(AppDriver.texts(window).get(1).startsWith("￥239 | 三星级/舒适型"));
		window.performClick();
		// The detail that opens must be for hotel id 1001.
		assertEquals("1001", AppDriver.reach(HotelDetailActivity.class, 10000).getIntent().getStringExtra("hotelId"));

		AppDriver.back();
		main.findViewById(R.id.back_to_list).performClick();
		// Flipping back shows the list again and sets the map to GONE.
		AppDriver.until(() -> main.findViewById(R.id.list_fragment).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.map_fragment).getVisibility() == View.GONE, 10000, "the list");
	}

	@Test
	public void mapShowsOnlyTonightDealsFiltersWithTheListAndCentresOnMe() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		// Seeds city "1", named "上海市", at 31.2304,121.4737 before the map opens.
		ListSteps.locatedIn("1", "上海市", 31.2304, 121.4737);
		flipToMap(main);
		marker(main, "华庭国际酒店(人民广场店)");

		main.findViewById(R.id.map_lm_layout).performClick();
		// The title list must be non-empty, so an empty marker set cannot pass as disjoint.
		AppDriver.until(() -> !markerTitles(main).isEmpty() && disjoint(markerTitles(main), NOT_TONIGHT_DEALS), 20000, "tonight deals only");

		main.findViewById(R.id.map_filter_layout).performClick();
		HotelListFilterActivity filter = AppDriver.reach(HotelListFilterActivity.class, 10000);
		filter.findViewById(R.id.five_star).performClick();
		filter.findViewById(R.id.confirm_btn).performClick();
		AppDriver.settle();
		AppDriver.until(() -> !markerTitles(main).isEmpty() && FIVE_STAR_DEALS.containsAll(markerTitles(main)), 20000, "five-star deals on the map");
		// The list follows the same filter: exactly four hotels, all with starCode 5.
		AppDriver.until(() -> hotels(list).size() == 4 && allFiveStar(hotels(list)), 20000, "five-star hotels in the list");

		// The stub position is moved before the my-position button is tapped, so the camera must
		// follow the new fix.
		System.setProperty("stub.location", "31.2400,121.4900");
		main.findViewById(R.id.map_nav_layout).performClick();
		AppDriver.until(() -> near(ListSteps.map(main).getCameraPosition().target, 31.2400, 121.4900), 10000, "the map on my position");

		// my own position's window opens no hotel
		AppDriver.idle(500);
		tapMarkerAt(main, new LatLng(31.2400, 121.4900)).performClick();
		AppDriver.idle(300);
		assertSame(main, AppDriver.top());
	}

	/** Taps the marker's icon, just above its point, and gives back the info window it opens. */
	private static View tapMarkerAt(MainActivity main, LatLng position) {
		ViewGroup mapView = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// Stops at the first group that has more than one child, or whose only child is not a
		// ViewGroup.
		while (mapView.getChildCount() == 1 && mapView.getChildAt(0) instanceof ViewGroup) {
			mapView = (ViewGroup) mapView.getChildAt(0); // the map's own view inside the fragment's
		}
		Point p = ListSteps.map(main).getProjection().toScreenLocation(position);
		long t = SystemClock.uptimeMillis();
		// The tap lands three pixels above the point, on the marker's icon. Down and up are 50 ms
		// apart, at the same spot, to form a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 3, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 3, 0));
		AppDriver.idle(300);
		// The info window is taken to be the last child added to the map view.
		return mapView.getChildAt(mapView.getChildCount() - 1);
	}

	private static void flipToMap(MainActivity main) {
		main.findViewById(R.id.mapBtn).performClick();
		AppDriver.until(() -> main.findViewById(R.id.map_fragment).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.list_fragment).getVisibility() == View.GONE, 10000, "the map");
	}

	private static Marker marker(MainActivity main, String title) {
		// Waits for the title to appear first, so the loop below finds it unless the markers
		// change in between.
		AppDriver.until(() -> markerTitles(main).contains(title), 20000, "the marker of " + title);
		for (Marker m : ListSteps.hotelMarkers(main)) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		throw new AssertionError(title);
	}

	private static boolean disjoint(List<String> a, List<String> b) {
		for (String s : a) {
			if (b.contains(s)) {
				return false;
			}
		}
		return true;
	}

	private static boolean allFiveStar(List<HotelListItem> hotels) {
		for (HotelListItem h : hotels) {
			if (h.starCode != 5) {
				return false;
			}
		}
		return true;
	}

	private static boolean near(LatLng p, double lat, double lng) {
		// Each axis must be within 1e-4 degrees, about 11 m of latitude. For example, 31.24005
		// passes and 31.2402 does not.
		return Math.abs(p.latitude - lat) < 1e-4 && Math.abs(p.longitude - lng) < 1e-4;
	}
}
