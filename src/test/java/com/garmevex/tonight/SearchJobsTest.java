/*
 * Tests keyword search, which starts from the search field in the hotel list header. Touching the
 * field opens AutoCompleteActivity; its list shows suggestions for the typed text or, when the
 * field is empty, the search history. Picking a suggestion or pressing search returns to the hotel
 * list, filtered to the keyword, and clearing the keyword brings back the full list of 15 hotels.
 * The last test works on AutocompleteTable directly to check how the history is ordered and
 * capped.
 */
package com.garmevex.tonight;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garmevex.tonight.activities.AutoCompleteActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.db.AutocompleteTable;
import com.garmevex.tonight.domain.AutoCompleteRS.ResultItem;
import com.garmevex.tonight.fragment.HotelListFragment;
import com.garmevex.tonight.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garmevex.tonight.ListSteps.hotels;
import static com.garmevex.tonight.ListSteps.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Keyword search from the hotel list's header: suggestions, raw keywords, history. */
@RunWith(AppTestRunner.class)
public class SearchJobsTest {

	@Test
	public void pickingASuggestionSearchesItAndClearingTheKeywordRestoresTheList() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		MainFragment header = ListSteps.header(main);

		AutoCompleteActivity search = openSearch(header);
		ListView suggestions = type(search, "人民");
		// Typing 人民 must produce exactly four suggestions; the adapter stays null until the first
		// answer arrives.
		AppDriver.until(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 4, 20000, "the suggestions");
		ListSteps.tapRowWithText(suggestions, "悦居酒店(人民广场店)");
		AppDriver.settle();
		AppDriver.until(() -> ids(hotels(list)).equals(Arrays.asList("1001")), 20000, "the picked hotel");
		assertEquals("悦居酒店(人民广场店)", header.searchEdit.getText().toString());
		// The map is recentred on the picked hotel, and its latitude must match to within 1e-4.
		AppDriver.until(() -> Math.abs(ListSteps.map(main).getCameraPosition().target.latitude - 31.2325) < 1e-4, 10000, "the map at the hotel");

		// The delete button empties the keyword and then hides itself; the list reloads the whole
		// city.
		header.searchDelete.performClick();
		AppDriver.until(() -> hotels(list).size() == 15, 20000, "the whole list");
		assertEquals("", header.searchEdit.getText().toString());
		assertEquals(View.GONE, header.searchDelete.getVisibility());
	}

	@Test
	public void rawKeywordsAreSearchedAndKeptInAHistoryThatCanBeCleared() {
		MainActivity main = AppDriver.startToHotelList();
		HotelListFragment list = AppDriver.hotelList(main);
		MainFragment header = ListSteps.header(main);

		AutoCompleteActivity search = openSearch(header);
		type(search, "徐汇区"); // an address, no suggestion
		// Waiting 1.5 s lets the suggestion lookup finish before search is pressed. The keyword
		// names an area rather than a hotel, so the raw keyword is what gets searched.
		AppDriver.idle(1500);
		search.findViewById(R.id.searchBtn).performClick();
		AppDriver.settle();
		// The two hotels may come back in either order, so both orders are accepted.
		AppDriver.until(() -> ids(hotels(list)).equals(Arrays.asList("1011", "1012")) || ids(hotels(list)).equals(Arrays.asList("1012", "1011")), 20000, "hotels in 徐汇区");

		header.searchDelete.performClick();
		AppDriver.until(() -> hotels(list).size() == 15, 20000, "the whole list");
		search = openSearch(header);
		ListView history = (ListView) search.findViewById(R.id.listView);
		String clear = search.getString(R.string.clear_history);
		// With the field empty, the list shows the history followed by a row that clears it.
		assertEquals(Arrays.asList("徐汇区", clear), AppDriver.texts(history));
		ListSteps.tapRowWithText(history, clear);
		assertEquals(0, history.getAdapter().getCount());
		AppDriver.back();
		// After clearing, the next search screen has no adapter at all rather than an empty one.
		assertNull(((ListView) openSearch(header).findViewById(R.id.listView)).getAdapter());
	}

	@Test
	public void historyKeepsTheTenNewestAndMovesARepeatedSearchToTheTop() {
		// Eleven keywords k0 to k10 are inserted and then k5 once more. The table keeps only the
		// ten newest, so k0 drops out, and the repeated k5 moves to the top instead of appearing
		// twice.
		AutocompleteTable table = new AutocompleteTable(RuntimeEnvironment.getApplication());
		for (int i = 0; i <= 10; i++) {
			table.insertItem(item("k" + i));
		}
		table.insertItem(item("k5"));
		assertEquals(Arrays.asList("k5", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2", "k1"), keywords(table.getResultItems()));
		table.close();
	}

	private static AutoCompleteActivity openSearch(MainFragment header) {
		// The search screen opens on a touch-down event on the field at (5, 5), not on a click.
		ListSteps.touch(header.searchEdit, MotionEvent.ACTION_DOWN, 5, 5);
		AutoCompleteActivity search = AppDriver.reach(AutoCompleteActivity.class, 10000);
		AppDriver.idle(200);
		return search;
	}

	private static ListView type(AutoCompleteActivity search, String text) {
		((EditText) search.findViewById(R.id.searchEdit)).setText(text);
		return (ListView) search.findViewById(R.id.listView);
	}

	/**
	 * Builds a history entry for the table; the type is left empty.
	 */
	private static ResultItem item(String keywords) {
		ResultItem r = new ResultItem();
		r.keywords = keywords;
		r.type = "";
		return r;
	}

	private static List<String> keywords(List<ResultItem> items) {
		List<String> out = new ArrayList<String>();
		for (ResultItem r : items) {
			out.add(r.keywords);
		}
		return out;
	}
}
