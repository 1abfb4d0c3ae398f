package com.garmevex.tonight.utils;

import com.garmevex.tonight.domain.TradeAreaData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TradeAreaAndDawnRulesTest {

	@Test
	@SuppressWarnings("unchecked")
	public void tradeAreasAreOrderedByPinyinInitial() {
		List<TradeAreaData.TradeAreaItem> items = new ArrayList<TradeAreaData.TradeAreaItem>();
		for (String name : new String[] { "徐家汇", "人民广场", "陆家嘴", "Apple", "静安寺" }) {
			TradeAreaData.TradeAreaItem item = new TradeAreaData.TradeAreaItem();
			item.tagName = name;
			items.add(item);
		}
		Collections.sort(items, new TradeAreaComparator());
		List<String> names = new ArrayList<String>();
		for (TradeAreaData.TradeAreaItem item : items) {
			names.add(item.tagName);
		}
		assertEquals(Arrays.asList("Apple", "静安寺", "陆家嘴", "人民广场", "徐家汇"), names);
	}

	@Test
	public void dawnEndsAtFourInTheMorning() {
		assertTrue(DateUtils.isDawn(at(0, 0)));
		assertTrue(DateUtils.isDawn(at(3, 59)));
		assertFalse(DateUtils.isDawn(at(4, 0)));
		assertFalse(DateUtils.isDawn(at(12, 30)));
		assertFalse(DateUtils.isDawn(at(23, 59)));
	}

	private static Date at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 15, hour, minute, 0);
		return c.getTime();
	}
}
