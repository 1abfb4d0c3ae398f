/*
 * Reply to placing an order: the HttpResponse fields plus an OrderResult with status, confirmation
 * number, mobile, price code, reservation status and guarantee flag.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class OrderResponse extends HttpResponse{
	/**
	 * {"code":1,"message":"","header":"","result":{"status":"","statusDesc":"","cnfnum":"","loginmobile":"","priceCode":""}}
	 */
	private static final long serialVersionUID = 4815207818491605354L;
    public OrderResult result;
    
    public static class OrderResult implements Serializable{

		private static final long serialVersionUID = 4815207818491605353L;
		public String status;
    	public String statusDesc;
    	public String cnfnum;
    	public String loginmobile;
    	public String priceCode;
		/**
		 * resvStatus and isGua are not in the JSON sketch above; they stay null and false unless
		 * the reply sets them.
		 */
		public String resvStatus;
        public boolean isGua;

    }
}
