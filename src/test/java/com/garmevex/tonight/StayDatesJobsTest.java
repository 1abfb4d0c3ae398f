package com.garmevex.tonight;

import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garmevex.tonight.activities.DateChooseActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.fragment.HotelListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import server.Dates;

import static com.garmevex.tonight.ListSteps.hotels;
import static com.garmevex.tonight.ListSteps.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Stay dates on the hotel list: the default stay from the server's clock, and choosing dates. */
@RunWith(AppTestRunner.class)
public class StayDatesJobsTest {

	@After
	public void tearDown() {
		Dates.setNow(null);
	}

	@Test
	public void chosenDatesReloadTheListFromItsFirstPageOnlyWhenTheyChange() {
		Date noon = at(12, 30);
		Dates.setNow(noon); // 12:xx, which the 12-hour parse took for 00:xx, dawn
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		assertEquals("订今晚", label(main, R.id.select_date_text1));
		assertEquals(day(noon, 0), list.dataPost.checkInDate);
		list.footView.performClick();
		AppDriver.until(() -> hotels(list).size() == 22, 20000, "the second page");

		DateChooseActivity dates = openDates(main);
		((Gallery) dates.findViewById(R.id.checkout)).setSelection(2);
		AppDriver.idle(300);
		assertEquals("入住3晚", ((Button) dates.findViewById(R.id.button)).getText().toString());
		dates.findViewById(R.id.button).performClick();
		AppDriver.settle();
		AppDriver.until(() -> day(noon, 3).equals(list.dataPost.checkOutDate) && hotels(list).size() == 15, 20000, "the list for three nights");
		AppDriver.until(() -> shortDay(noon, 3).equals(label(main, R.id.select_date_text2)), 10000, "the check-out label");
		assertEquals(shortDay(noon, 0), label(main, R.id.select_date_text1));
		list.footView.performClick();
		AppDriver.until(() -> hotels(list).size() == 22, 20000, "the second page for three nights");
		assertEquals(22, new HashSet<String>(ids(hotels(list))).size());

		ListAdapter shown = list.hotelListView.getAdapter();
		openDates(main).findViewById(R.id.button).performClick();
		AppDriver.settle();
		AppDriver.idle(1500);
		assertSame(shown, list.hotelListView.getAdapter());
	}

	@Test
	public void atDawnTheStayStartsTheNightBefore() {
		Date dawn = at(2, 30);
		Dates.setNow(dawn);
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		assertEquals("订凌晨", label(main, R.id.select_date_text1));
		assertEquals(day(dawn, -1), list.dataPost.checkInDate);
		assertEquals(day(dawn, 0), list.dataPost.checkOutDate);
		assertTrue(hotels(list).size() > 0);

		Gallery checkIn = (Gallery) openDates(main).findViewById(R.id.checkin);
		assertTrue(AppDriver.texts(checkIn.getAdapter().getView(0, null, checkIn)).contains("凌晨\n入住"));
	}

	private static DateChooseActivity openDates(MainActivity main) {
		main.findViewById(R.id.selectDateBtn).performClick();
		DateChooseActivity dates = AppDriver.reach(DateChooseActivity.class, 10000);
		AppDriver.idle(300);
		return dates;
	}

	private static String label(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Today at the given time. */
	private static Date at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	private static String day(Date d, int plus) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, plus);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static String shortDay(Date d, int plus) {
		return day(d, plus).substring(5).replace('-', '/');
	}
}
