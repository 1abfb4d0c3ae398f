/*
 * Orders City items by the first character of nameEn alone, so cities that share an initial
 * compare equal and keep their input order under a stable sort.
 */
package com.garmevex.tonight.utils;

import com.garmevex.tonight.domain.CityListRS;

import java.util.Comparator;

public class HanziComparator implements Comparator {
	@Override
	public int compare(Object item1, Object item2) {
		int result = 0;
		char key1 = ((CityListRS.City) item1).nameEn.charAt(0);
		char key2 = ((CityListRS.City) item2).nameEn.charAt(0);
		if (key1 > key2)
			result = 1;
		else if (key1 == key2)
			result = 0;
		else
			result = -1;
		return result;
	}
}
