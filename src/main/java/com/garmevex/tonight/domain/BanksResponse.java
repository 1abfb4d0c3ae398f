/*
 * Response listing credential types and banks under one result object, each entry a numeric code
 * with a display name.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

public class BanksResponse extends HttpResponse {
	private static final long serialVersionUID = 2008003932111187083L;

	public BankResult result;
	
	
	public static class BankResult implements Serializable {
		private static final long serialVersionUID = 2008003932111187085L;
		
		public List<Credential> credentials;
		public List<Bank> banks;
	}
	
	public static class Credential implements Serializable {
		private static final long serialVersionUID = 2008003932111187088L;
		
		public int code;
		public String name;
	}
	
	public static class Bank implements Serializable {
		private static final long serialVersionUID = 2008003932111187087L;
		
		public int code;
		public String name;
		
		/**
		 * A Bank shows as its name followed by a down-arrow mark, so any view that displays it
		 * through toString reads, for a name "ABC", as "ABC ▼"; a null name prints as "null ▼".
		 */
		@Override
		public String toString() {
			return name + " ▼";
		}
	}
	
}
