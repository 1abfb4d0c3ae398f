/*
 * Response whose result pairs two records: name, mobile, sex and id for the my-prefixed side and
 * for the ta-prefixed side, all kept as strings.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class BZXResponse extends HttpResponse {
	private static final long serialVersionUID = -4077031401462111862L;
	
	public BZXResult result;
	
	public static class BZXResult implements Serializable {
		private static final long serialVersionUID = -4077031401462111861L;

		public String taName;
			
		public String taMobile;
		
		public String mySex;
		
		public String myId;
		
		public String myMobile;
		
		public String myName;
		
		public String taId;
		
		public String taSex;
	}
	
}
