/*
 * Order list reply: it extends HttpResponse with a list of OrderListResult rows. Each row
 * summarizes one order by its confirmation numbers, hotel, booking date, total price and status.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

public class MyOrderResponse extends HttpResponse implements Serializable{
	private static final long serialVersionUID = -3817982568159188023L;

	/**
	 * Not initialized here, so it is null unless set; check it before iterating.
	 */
	public List<OrderListResult> result;

	public static class OrderListResult implements Serializable{
		private static final long serialVersionUID = -5390887855998571056L;
		public String cnfnum;
		public String outcnfnum;
		public String hotelName;
        public String hotelId;
		public String bookDate;
		public double totalPrice;
		public String cityId;
		public String status;
		public String statusDesc;
        public String priceCode;
        public boolean isNeedSurvey;
        public String roomName;
        /**
         * rooms is text here, while OrderDetail keeps the room count as an int.
         */
        public String rooms;
	}
}
