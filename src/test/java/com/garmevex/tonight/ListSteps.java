/*
 * Helpers for the hotel-list, search and map tests. They read the list's hotels and ids, build raw
 * touch gestures (a pull-down and a seek-bar drag), tap a sort or dialog row, and seed or clear
 * the located city in the app session. They also read the map's markers. Two of them reach private
 * state by reflection (AppDriver's stack and the map fragment's markerList), so they depend on
 * those field names and types. The tap helpers idle AppDriver afterwards so queued UI work runs
 * before the test reads the result.
 */
package com.garmevex.tonight;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.baidu.location.BDLocation;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.garmevex.tonight.activities.HotelListFilterActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.HotelListRS.HotelListItem;
import com.garmevex.tonight.fragment.HotelListFragment;
import com.garmevex.tonight.fragment.HotelListMapFragment;
import com.garmevex.tonight.fragment.MainFragment;
import com.garmevex.tonight.ui.RangeSeekBar;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Steps on the hotel-list screen shared by the list, search and map tests. */
final class ListSteps {
	private ListSteps() {
	}

	/**
	 * Pauses and resumes an activity of the driver's task, as the system does when a screen
	 * opened over it closes again (AppDriver leaves the activities below the top one resumed).
	 */
	@SuppressWarnings("unchecked")
	static void returnTo(android.app.Activity a) {
		try {
			// The field is read with get(null), which works only because stack is static. A
			// renamed field surfaces as the IllegalStateException below.
			java.lang.reflect.Field f = AppDriver.class.getDeclaredField("stack");
			f.setAccessible(true);
			for (org.robolectric.android.controller.ActivityController<?> c : (List<org.robolectric.android.controller.ActivityController<?>>) f.get(null)) {
				if (c.get() == a) {
					// Every controller holding this activity is cycled, pause first and then
					// resume. The idle after the loop lets the work queued by resuming run.
					c.pause().resume();
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		AppDriver.idle(100);
	}

	static MainFragment header(MainActivity main) {
		// The header fragment is looked up by the tag "酒店列表". If nothing was added under that tag,
		// the lookup gives null and the cast passes the null through.
		return (MainFragment) main.getSupportFragmentManager().findFragmentByTag("酒店列表");
	}

	/** The hotels the list shows, top first. */
	static List<HotelListItem> hotels(HotelListFragment list) {
		List<HotelListItem> out = new ArrayList<HotelListItem>();
		ListAdapter a = list.hotelListView.getAdapter();
		// A list with no adapter yet gives an empty result instead of throwing. Rows that are not
		// hotels, such as a header, are left out.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof HotelListItem) {
				out.add((HotelListItem) a.getItem(i));
			}
		}
		return out;
	}

	static List<String> ids(List<HotelListItem> hotels) {
		List<String> out = new ArrayList<String>();
		for (HotelListItem h : hotels) {
			out.add(h.hotelId);
		}
		return out;
	}

	/** Pulls the list down past its refresh threshold and lets go. */
	static void pullDown(ListView list) {
		// The press starts at y=100, then moves in 40-pixel steps through 140, 180, and on to 900,
		// which is twenty moves and 800 pixels in all. It releases at 900. The drag arrives as a
		// series of moves, as a finger would send it.
		touch(list, MotionEvent.ACTION_DOWN, 0, 100);
		for (int y = 140; y <= 900; y += 40) {
			touch(list, MotionEvent.ACTION_MOVE, 0, y);
		}
		touch(list, MotionEvent.ACTION_UP, 0, 900);
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, with meta state 0.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Opens the sort popup and taps one of its rows. */
	static void sortBy(MainActivity main, int row) {
		main.findViewById(R.id.sortBtn).performClick();
		// The popup must be showing before its content view is searched. row is a view id inside
		// that content, not an index.
		AppDriver.idle(200);
		AppDriver.hotelList(main).sortPopupWindow.getContentView().findViewById(row).performClick();
		AppDriver.idle(300);
	}

	/** Drags the price bar's upper thumb from the right end to the given share of the bar. */
	static void dragMaxPrice(HotelListFilterActivity filter, float share) {
		ViewGroup layout = (ViewGroup) filter.findViewById(R.id.filter_layout);
		// The price bar is taken as the layout's last child, so it must stay last in
		// filter_layout.
		RangeSeekBar<?> bar = (RangeSeekBar<?>) layout.getChildAt(layout.getChildCount() - 1);
		float w = bar.getWidth();
		// The press lands one pixel inside the right edge, at y=5. For a 400-pixel bar and a share
		// of 0.5, the thumb is pressed at x=399, moved to x=200 and released there.
		touch(bar, MotionEvent.ACTION_DOWN, w - 1, 5);
		touch(bar, MotionEvent.ACTION_MOVE, w * share, 5);
		touch(bar, MotionEvent.ACTION_UP, w * share, 5);
	}

	/** Taps the row of a dialog list whose text is the given one. */
	static void tapRowWithText(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with getView(i, null, list), so rows off screen are checked
			// too. The position is passed as both the position and the item id.
			View row = list.getAdapter().getView(i, null, list);
			if (AppDriver.texts(row).contains(text)) {
				list.performItemClick(row, i, i);
				AppDriver.idle(100);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Where the device was located, as the location listener and the Baidu geocoder step (issue
	 * 10) leave it in the session: the fix, the located city's name and id.
	 */
	static void locatedIn(String cityId, String cityName, double lat, double lng) {
		// Writes what the location flow would leave in the session: a BDLocation holding only
		// latitude and longitude, plus the city id and name under their keys.
		BDLocation fix = new BDLocation();
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		GarmeVexApp.getInstance().session.put("gps_cur_location", fix);
		GarmeVexApp.getInstance().session.put("cur_cityid", cityId);
		GarmeVexApp.getInstance().session.put("cur_cityname", cityName);
	}

	/** No city located (yet). */
	static void notLocated() {
		// Only the city keys are removed; a stored gps_cur_location fix stays in place.
		GarmeVexApp.getInstance().session.remove("cur_cityid");
		GarmeVexApp.getInstance().session.remove("cur_cityname");
	}

	static AMap map(MainActivity main) {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The hotel markers that the map screen keeps (its markerList). */
	@SuppressWarnings("unchecked")
	static List<Marker> hotelMarkers(MainActivity main) {
		try {
			Field f = HotelListMapFragment.class.getDeclaredField("markerList");
			f.setAccessible(true);
			// The markers are returned as a copy, so later changes to the fragment's list do not
			// alter what the caller holds.
			return new ArrayList<Marker>((List<Marker>) f.get(main.getSupportFragmentManager().findFragmentById(R.id.map_fragment)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Titles of the hotel markers on the map. */
	static List<String> markerTitles(MainActivity main) {
		List<String> out = new ArrayList<String>();
		for (Marker m : hotelMarkers(main)) {
			out.add(m.getTitle());
		}
		return out;
	}
}
