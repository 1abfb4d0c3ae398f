/*
 * Orders TradeAreaItem objects by the first character of ChineseToString.getPingYin applied to
 * tagName, upper-cased so that letter case does not split equal initials.
 */
package com.garmevex.tonight.utils;

import com.garmevex.tonight.domain.TradeAreaData;

import java.util.Comparator;

public class TradeAreaComparator implements Comparator {

	@Override
	public int compare(Object item1, Object item2) {
		int result = 0;
		char key1 = ChineseToString.getPingYin(((TradeAreaData.TradeAreaItem) item1).tagName).toUpperCase().charAt(0);
		char key2 = ChineseToString.getPingYin(((TradeAreaData.TradeAreaItem) item2).tagName).toUpperCase().charAt(0);
		if (key1 > key2)
			result = 1;
		else if (key1 == key2)
			result = 0;
		else
			result = -1;
		return result;
	}
}
