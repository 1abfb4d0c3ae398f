/*
 * Response whose result holds only a PushInfo with an integer push count and, unlike GetUidRS, no
 * user id.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 游客推送次数配置
 * 
 *
 */
public class GuestUserInfo extends HttpResponse implements Serializable {
	private static final long serialVersionUID = 4028094606962201111L;

	public GuestUserInfoResult result;
	
	
	public static class GuestUserInfoResult implements Serializable {
		private static final long serialVersionUID = -8308575318887331109L;
		
		public PushInfo pushInfo;
	}
	
	/**
	 * Declared again here rather than reused from GetUidRS, so the two PushInfo types are not
	 * interchangeable.
	 */
	public static class PushInfo implements Serializable {
		private static final long serialVersionUID = -3006874815384845513L;
		
		public int pushCount;
	}
}
