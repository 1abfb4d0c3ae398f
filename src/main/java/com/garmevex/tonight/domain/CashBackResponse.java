/*
 * Response carrying a list of records, each with serial and order numbers, numeric type and status
 * codes paired with display texts, an integer amount, a hotel name and an update time.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 请求返利结果
 * 
 * 
 */
public class CashBackResponse extends HttpResponse implements Serializable {
	private static final long serialVersionUID = 4836153769881162138L;

	public List<CashBackItem> result;

	public static class CashBackItem implements Serializable {
		private static final long serialVersionUID = -2193451414296086508L;
		public String sn;
		public String orderNum;

		public int type;
		public String typeDesc;

		public int status;
		public String statusDesc;

		public int amount;
		public String hotelName;
		public String updateTime;
	}
}
