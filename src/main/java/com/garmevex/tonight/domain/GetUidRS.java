/*
 * Response whose result carries a user id string and a PushInfo with an integer push count.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 请求user id返回结果
 * 
 * 
 */
public class GetUidRS extends HttpResponse implements Serializable {
	private static final long serialVersionUID = 8892629971805103856L;

	public GetUidResult result;
	
	
	public static class GetUidResult implements Serializable {
		private static final long serialVersionUID = -3407389547453095077L;
		
		public String userId;
		public PushInfo pushInfo;
	}
	
	/**
	 * This PushInfo is a separate nested type from GuestUserInfo.PushInfo, though both hold only
	 * pushCount.
	 */
	public static class PushInfo implements Serializable {
		private static final long serialVersionUID = 6072839520760923742L;
		
		public int pushCount;
	}
}
