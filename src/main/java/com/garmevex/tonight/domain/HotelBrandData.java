/*
 * Response listing hotel brands as code and name pairs, with a brandVersion string that labels the
 * returned list.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

public class HotelBrandData extends HttpResponse implements Serializable {
	private static final long serialVersionUID = -3475100457723319767L;

	public HotelBrandResult result;
	
	public static class HotelBrandResult implements Serializable {
		private static final long serialVersionUID = -1734827325175040557L;
		
		public String brandVersion;
		public List<HotelBrandItem> brandList;
		
	}//~ HotelBrandResult
	
	/**
	 * Each item is a plain code and display name pair.
	 */
	public static class HotelBrandItem implements Serializable {
		private static final long serialVersionUID = 3430882728246138987L;
		
		public String brandCode;
		public String brandName;
	}
	
}
