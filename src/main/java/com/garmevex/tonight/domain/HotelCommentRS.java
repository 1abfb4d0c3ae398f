/*
 * Hotel review response: a total count and a double total score, plus review entries and
 * per-category counts, both split into good, bad and medium buckets.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HotelCommentRS extends HttpResponse implements Serializable {
	private static final long serialVersionUID = -8638245583940056345L;
	
	public HotelCommentResult result;
	
	
	public static class HotelCommentResult implements Serializable {
		private static final long serialVersionUID = 42395819253618374L;

		public int totalCount;
		public double totalScores;
		/**
		 * categoryList holds the review entries themselves, while categoryCountList holds one
		 * count record per bucket.
		 */
		public CategoryList categoryList;
		public CategoryCountList categoryCountList;
		
	}//~end HotelCommentResult
	
	
	/**
	 * Each bucket is one CategoryCountItem with an id, a name and a count.
	 */
	public static class CategoryCountList implements Serializable {
		private static final long serialVersionUID = -2675506665912536815L;
		
		public CategoryCountItem good;
		public CategoryCountItem bad;
		public CategoryCountItem medium;
	}//~end CategoryCountList
	
	
	public static class CategoryCountItem implements Serializable {
		private static final long serialVersionUID = 1541338629636341206L;
		
		public int categoryId;
		public String categoryName;
		public int count;
	}//~end CategoryCountItem
	
	
	/**
	 * The three lists start as empty ArrayLists, so a CategoryList made by its constructor can be
	 * iterated without null checks.
	 */
	public static class CategoryList implements Serializable {
		private static final long serialVersionUID = 1115660709594670190L;
		
		public List<CategoryItem> good = new ArrayList<CategoryItem>();
		public List<CategoryItem> bad = new ArrayList<CategoryItem>();
		public List<CategoryItem> medium = new ArrayList<CategoryItem>();
	}//~end CategoryList
	
	
	/**
	 * Each entry has an integer rate with its display name, a title, the review text and a
	 * creation time string.
	 */
	public static class CategoryItem implements Serializable {
		private static final long serialVersionUID = -7070243916542655339L;
		
		public int rate;
		public String rateName;
		public String title;
		public String content;
		public String createTime;
	}//~end CategoryItem
}
