/*
 * Keeps one shared set of hotel search filters: a price range, star codes, a trade area, a brand
 * and a location with a distance range. getInstance creates the object on its first call and
 * returns that same object afterwards, so every caller reads and edits the same state. clear
 * resets the price range to 0 to 100000.0, empties the star codes, sets trade area and brand to
 * null and resets the location's range.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HotelFilter implements Serializable{
	private static final long serialVersionUID = 7494580023189826727L;

	/**
	 * Null until the first getInstance call.
	 */
	private static HotelFilter instance = null;

	public PriceRange priceRange = new PriceRange();
	public List<String> starCode = new ArrayList<String>();

	public String tradeArea;
	public String hotelBrand;
	public Location location = new Location();

	/**
	 * The private constructor forces access through getInstance; these bounds match the ones
	 * PriceRange.clear restores.
	 */
	private HotelFilter() {
		priceRange.from = 0;
		priceRange.to = 100000.0;
	}

	public static HotelFilter getInstance() {
		if (instance == null) {
			instance = new HotelFilter();
		}
		return instance;
	}

	public void clear(){
		priceRange.clear();
		starCode.clear();
		tradeArea = null;
		hotelBrand = null;
		location.clear();
	}

	public static class PriceRange implements Serializable{
		private static final long serialVersionUID = 2226115644950270878L;
		public double from;
		public double to;
		public void clear(){
			from = 0;
			to = 100000.0;
		}
	}

	public static class Location implements Serializable{
		private static final long serialVersionUID = 278834713891097411L;
		public String latitude = "";
		public String longitude = "";
		public Range range = new HotelFilter.Range();
		/**
		 * Resets only the distance range; latitude and longitude keep their current values.
		 */
		public void clear(){
			range.clear();
		}
	}

	public static class Range implements Serializable{
		private static final long serialVersionUID = 2609038952777386702L;
		/**
		 * Bounds are strings and become null after clear.
		 */
		public String from;
		public String to;
		public void clear(){
			from = null;
			to = null;
		}
	}
}
