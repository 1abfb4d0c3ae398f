/*
 * Helpers for tests of the hotel detail flow. They find a hotel's row in the list by id, tap it
 * through AppDriver, and wait until the detail screen has filled in its address and comment count.
 * They then read texts and room rows from that screen. openHotel chains tapRow, reach and
 * awaitDetail, so callers get a detail activity whose content has loaded. clearStarted and
 * nextStarted share the application shadow's queue of started intents: draining it first makes the
 * next read return only what a later step started.
 */
package com.garmevex.tonight;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.domain.HotelListRS;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the hotel jobs shared by their tests: opening a hotel from the list, reading what it shows. */
final class HotelSteps {
	private HotelSteps() {
	}

	/** The list position of a hotel (the list's own rows, header included). */
	static int rowOf(ListView list, String hotelId) {
		// Every adapter position is scanned, so a header row counts toward the index. Rows that
		// are not a HotelListItem are skipped but still advance i. The test fails here instead of
		// getting -1 when no row matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof HotelListRS.HotelListItem && hotelId.equals(((HotelListRS.HotelListItem) o).hotelId)) {
				return i;
			}
		}
		throw new AssertionError("hotel " + hotelId + " is not in the list");
	}

	static String nameAt(ListView list, int row) {
		// The cast is unchecked, so the row must hold a HotelListItem; a header row would throw
		// ClassCastException.
		return ((HotelListRS.HotelListItem) list.getItemAtPosition(row)).hotelNameZh;
	}

	/** Taps a hotel in the list and waits for its detail and comments to load. */
	static HotelDetailActivity openHotel(MainActivity main, int row) {
		AppDriver.tapRow(AppDriver.hotelList(main).hotelListView, row);
		return awaitDetail(AppDriver.reach(HotelDetailActivity.class, 10000));
	}

	static HotelDetailActivity awaitDetail(final HotelDetailActivity d) {
		// The screen counts as loaded only when the address is non-empty and the comment count
		// text ends with "评论", so both loads must finish. Polls for up to 20 seconds.
		AppDriver.until(() -> text(d, R.id.address).length() > 0 && text(d, R.id.comment_count).endsWith("评论"), 20000, "the hotel detail");
		return d;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The room rows of a detail screen. */
	static List<View> rooms(HotelDetailActivity d) {
		ViewGroup g = (ViewGroup) d.findViewById(R.id.general_info_part);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < g.getChildCount(); i++) {
			out.add(g.getChildAt(i));
		}
		return out;
	}

	static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		// Invisible or gone text views read as empty, so tests compare only what is shown.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** Forgets the activities started so far (so the next one read is the one that follows). */
	static void clearStarted() {
		// Each call pops one intent, and the empty body repeats until the queue returns null.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
