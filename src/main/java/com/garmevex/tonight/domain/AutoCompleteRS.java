/*
 * Response holding a list of suggestion items, each carrying a type, a reference, the matched
 * keywords and a latitude and longitude kept as strings.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

public class AutoCompleteRS extends HttpResponse implements Serializable {
	private static final long serialVersionUID = 2008003932111187073L;
	
	public List<ResultItem> result;
	
	
	public static class ResultItem implements Serializable {
		private static final long serialVersionUID = 5567270924796606868L;
		public String type;
		public String reference;
		public String keywords;
		public String latitude;
		public String longitude;
	}
}
