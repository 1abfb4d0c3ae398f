/*
 * Tests of location at start-up. A stub position set through the stub.location property must reach
 * the app session as a BDLocation and be geocoded to a city id and name. Tapping the located-city
 * row then picks that city for the hotel list. A second test points http.proxyPort at port 1 so
 * the geocoder fails while the backend still answers. It checks that the located row shows a toast
 * and keeps the city list open. The @After method restores both properties for later tests.
 */
package com.garmevex.tonight;

import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.garmevex.tonight.activities.CityListActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.fragment.HotelListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Location from the app's start: the device's position, its city from the geocoder, the located-city row. */
@RunWith(AppTestRunner.class)
public class LocationJobsTest {

	@After
	public void deviceBack() {
		// Runs after every test, including failing ones, so the proxy port always goes back to
		// AppDriver.PORT.
		System.clearProperty("stub.location");
		System.setProperty("http.proxyPort", String.valueOf(AppDriver.PORT));
	}

	@Test
	public void theDevicePositionReachesTheSessionAndItsCityIsPickedFromTheCityList() {
		System.setProperty("stub.location", "39.9135,116.4110");
		GarmeVexApp app = (GarmeVexApp) RuntimeEnvironment.getApplication();
		AppDriver.launch();
		MainActivity main = AppDriver.reach(MainActivity.class, 60000);
		CityListActivity cities = AppDriver.reach(CityListActivity.class, 30000);
		BDLocation at = (BDLocation) app.session.get("gps_cur_location");
		assertEquals(39.9135, at.getLatitude(), 1e-9);
		assertEquals(116.4110, at.getLongitude(), 1e-9);
		// The city id arrives after the fix is stored, so it is polled for up to 20 seconds
		// instead of read at once.
		AppDriver.until(() -> "2".equals(app.session.get("cur_cityid")), 20000, "the located city");
		assertEquals("北京市", app.session.get("cur_cityname"));

		// Row 0 of the city list is the located-city row.
		AppDriver.tapRow((ListView) cities.findViewById(R.id.select_city), 0);
		AppDriver.settle();
		HotelListFragment list = AppDriver.hotelList(main);
		// The adapter must exist and hold more than two rows before the list's city id is checked.
		AppDriver.until(() -> list.hotelListView.getAdapter() != null && list.hotelListView.getAdapter().getCount() > 2, 30000, "the hotel list");
		assertEquals("2", list.dataPost.cityId);
		assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("北京"));
	}

	@Test
	public void whenTheGeocoderCannotBeReachedTheLocatedRowSaysLocatingFailed() {
		System.setProperty("http.proxyPort", "1"); // the outside world is out of reach; the backend is not
		AppDriver.launch();
		AppDriver.reach(MainActivity.class, 60000);
		CityListActivity cities = AppDriver.reach(CityListActivity.class, 30000);
		// Gives the failing lookup a second to run, so a null city id reflects a failed lookup and
		// not one still pending.
		AppDriver.idle(1000);
		assertNull(((GarmeVexApp) RuntimeEnvironment.getApplication()).session.get("cur_cityid"));
		AppDriver.tapRow((ListView) cities.findViewById(R.id.select_city), 0);
		assertTrue(AppDriver.texts(ShadowToast.getLatestToast().getView()).contains("定位失败！"));
		// A failed located row leaves the city list open instead of picking a city.
		assertFalse(cities.isFinishing());
	}
}
