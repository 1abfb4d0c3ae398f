package com.garmevex.tonight;

import android.app.Activity;
import android.widget.ListView;

import com.garmevex.tonight.activities.CityListActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.fragment.HotelListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * The start: from the manifest's launcher to the main screen with the first city's hotels, against
 * the backend stand-in. Prints each screen reached and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherReachesTheFirstCitysHotelList() throws Exception {
		Activity splash = AppDriver.launch();
		System.out.println("screen: " + splash.getClass().getSimpleName() + " " + AppDriver.texts(splash.getWindow().getDecorView()));
		MainActivity main = AppDriver.reach(MainActivity.class, 60000);
		// First use: the city list opens over the main screen; pick the first city.
		CityListActivity cities = AppDriver.reach(CityListActivity.class, 30000);
		AppDriver.tapRow((ListView) cities.findViewById(R.id.select_city), 1);
		assertTrue(cities.isFinishing());
		AppDriver.returnResult(cities, main);
		final HotelListFragment list = (HotelListFragment) main.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		AppDriver.until(() -> list.hotelListView.getAdapter() != null && hotels(list.hotelListView) > 0, 60000, "the hotel list");
		AppDriver.idle(500);
		System.out.println("screen: MainActivity " + AppDriver.texts(main.getWindow().getDecorView()));
		AppDriver.screenshot(main, new File("target/start.png"));

		assertTrue(hotels(list.hotelListView) > 0);
	}

	private static int hotels(ListView l) {
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}
}
