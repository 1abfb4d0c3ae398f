/*
 * Records which of the three sort options, distance, star or price, has been clicked; the
 * constructor and clear both set every flag to false.
 */
package com.garmevex.tonight.domain;

public class HotelSort {
	public boolean clickDistance;
	public boolean clickStar;
	public boolean clickPrice;

	public HotelSort() {
		clickDistance = false;
		clickStar = false;
		clickPrice = false;
	}

	public void clear() {
		clickDistance = false;
		clickStar = false;
		clickPrice = false;
	}

}
