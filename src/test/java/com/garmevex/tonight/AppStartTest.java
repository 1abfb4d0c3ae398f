/*
 * Drives the app from launch to the main screen's hotel list, waits half a second, prints the
 * visible texts and saves a screenshot. It then checks that the list asked for city "1" and that
 * at least one hotel row is shown.
 */
package com.garmevex.tonight;

import android.widget.ListView;

import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.fragment.HotelListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: from the manifest's launcher to the main screen with the first city's hotels, against
 * the backend stand-in. Prints each screen reached and saves target/start.png.
 */
@RunWith(AppTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherReachesTheFirstCitysHotelList() throws Exception {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		AppDriver.idle(500);
		System.out.println("screen: MainActivity " + AppDriver.texts(main.getWindow().getDecorView()));
		AppDriver.screenshot(main, new File("target/start.png"));

		assertEquals("1", list.dataPost.cityId);
		assertTrue(hotels(list.hotelListView) > 0);
	}

	/**
	 * Counts hotel rows only: the adapter a ListView returns also covers its header and footer
	 * views, so both are subtracted. For example, 12 entries with one header and one footer leave
	 * 10 hotels.
	 */
	private static int hotels(ListView l) {
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}
}
