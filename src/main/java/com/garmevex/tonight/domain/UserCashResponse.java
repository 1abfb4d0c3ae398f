/*
 * Cash query reply: the HttpResponse fields plus a result in which every amount and the used flag
 * are strings, unlike the numeric and boolean cash fields in UserInfo and LoginRS.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class UserCashResponse extends HttpResponse implements Serializable {
	private static final long serialVersionUID = 227441627978426336L;
	
	public UserCashResult result;
	
	public static class UserCashResult implements Serializable{

		private static final long serialVersionUID = -3096878882165601670L;
		public String loginMobile;
		public String auditAmount;
		public String pullingAmount;
		public String isAlreadyUsed;
		public String canApplictaionAmount;
		
	}

}
