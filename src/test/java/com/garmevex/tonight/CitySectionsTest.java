/*
 * Launches the app to the main screen and checks the city sections, pinyin names and city order
 * that the splash screen left in GarmeVexApp's session map, built from the backend's two cities.
 */
package com.garmevex.tonight;

import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.CityListRS;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The city sections that the splash screen builds from the backend's city list. */
@RunWith(AppTestRunner.class)
public class CitySectionsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void hotCitiesComeFirstThenOneSectionPerLetter() {
		AppDriver.launch();
		AppDriver.reach(MainActivity.class, 60000);
		GarmeVexApp app = GarmeVexApp.getInstance();

		// 热 heads the hot block, then one letter per pinyin initial: B for Beijing and S for
		// Shanghai.
		assertArrayEquals(new String[] { "热", "B", "S" }, (String[]) app.session.get("city_section"));
		assertEquals(Arrays.asList("Beijing", "Shanghai"), app.session.get("city_pingyin_data"));
		List<String> names = new ArrayList<String>();
		for (CityListRS.City c : (List<CityListRS.City>) app.session.get("city_list")) {
			names.add(c.name);
		}
		// the hot block, then the sections, then the last city once more for the header row
		assertEquals(Arrays.asList("上海", "北京", "北京", "上海", "上海"), names);
	}
}
