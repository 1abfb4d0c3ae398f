/*
 * Models the order detail reply, whose JSON shape is sketched in the comment below: the
 * HttpResponse fields plus one OrderDetail result. OrderDetail carries booking, hotel, guest,
 * payment, guarantee and cancellation data. Several fields shown as strings in that sketch, such
 * as rooms, totalPrice and breakfastNum, are typed int or double here. getOtherService turns
 * breakfastNum and isNetwork into a short label.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class OrderDetailResponse extends HttpResponse{
    /**
	 * 	"code":1,
	  "message":"",
	  "header":"",
	  "result":{
				"status":"",
				"hotelId":"",
				"hotelName":"",
				"hotelAddress":"",
				"hotelPhone":"",
				"bookDate":"2013-12-01",
				"inDate":"",
				"outDate":"",
				"cnfnum":"",
				"rooms":"",
				"totalPrice":"",
                 "status":"",
                        "statusDesc":"",

				"roomName":"",
                  "vendor":"",
				    "breakfastNum":"1",
					"roomCode":"",
				    "priceCode":"",
					"isNetwork":true,
				    "memo1":"", 
				    "orderFeedbackType":"1",
					"vendorPhone":"",
					"guestName":"",
					"contactName":"",
			        "contactPhone":"",
			        "ticketUsercode":"",
					"ticketAmt":"",
					"realUseTicketAmt":"",
					"specialWarn":""
	  },
	  "disclaimer":"",
	  "page":"",
	  "foot":""
	  
	  */
	public static final int needntAppeal = 0;
	public static final int isAppealable = 1;
	public static final int isAppealled = 2;


	private static final long serialVersionUID = 4815207818491605355L;
    /**
     * Null until set.
     */
    public OrderDetail result;
    
    public static class OrderDetail implements Serializable{
		private static final long serialVersionUID = 4815207818491605356L;
		public String status;
		public String statusDesc;
		public String hotelId;
		public String hotelName;
		public String hotelAddress;
		public String hotelPhone;
		public String bookDate;
		public String inDate;
		public String outDate;
		public String cnfnum;
		/**
		 * Number of rooms as an int, 0 unless set.
		 */
		public int rooms;
		public double totalPrice;
		public String roomName;
		public String roomCode;
		public String priceCode;
		public int isReserve;
		public boolean isNetwork;
		public int breakfastNum;
		public String chargeDesc;
		public String vendor;
		public String vendorPhone;
		public String guestName;
        public String arriveTime;
		 public String contactName;
	    public String contactPhone;
	    public boolean invoiceFlg;
		public String ticketUsercode;
		public double ticketAmt;
		public double realUseTicketAmt;
		public String cancelTime;
		public boolean isGua;
		public String resvGuaDesc; //订单担保及延单说明
		public String resvCxlDesc; //取单及不入住说明
		public String specialWarn; //特别提醒
        public int orderFeedbackType;
        public String proDesc;
        public String proContent;
        public String memo1;
        public float mileStone; //回传给后台的米数
        public boolean isNeedSurvey;
	     public String bookPersonPhone;
	     /**
	      * The coordinates are doubles here, unlike the string coordinates in
	      * HotelDetailResponse.HotelInfo.
	      */
	     public double hotelLongitude;
	     public double hotelLatitude;
		public String payMethodDesc;
	    public int payMethod;
	    public String bookSource;
        public String listPriceInfo;
        public String orderCancelTime;
        public String bookPrice;
	    /**
	     * Unlike RoomPlan.getOtherService, this method always adds a breakfast label, so its
	     * result is never empty.
	     */
	    public String getOtherService() {
	    	StringBuilder sb = new StringBuilder();
			// A count of 1 or 2 picks its own label, a count of 3 or more picks the generic
			// breakfast label, and zero or a negative count picks the no-breakfast label.
			if(breakfastNum > 0){
				if(breakfastNum == 1){
					sb.append("单早");
				}else if(breakfastNum == 2){
					sb.append("双早");
				}else{
					sb.append("早餐");
				}
			} else {
				sb.append("无早餐");
			}
			if(isNetwork){
				// The separator goes in only when text already precedes it.
				if(sb.length() > 0){
					sb.append(" | ");
				}
				sb.append("免费宽带");
			}
			// Example: breakfastNum 0 and isNetwork true give the no-breakfast label, " | ", then
			// the broadband label. breakfastNum 3 and isNetwork false give only the generic
			// breakfast label.
			return sb.toString();
		}

    }
}
