/*
 * User summary reply: the HttpResponse fields plus a result grouping cash, ticket, binding, order
 * and push summaries, each a small Serializable type. These nested types share their names with
 * those in LoginRS, but not all their field types. Cash amounts here are doubles and isBzx is a
 * String, so values must be converted when data moves between the two.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class UserInfo extends HttpResponse implements Serializable{
	private static final long serialVersionUID = 7517247968423214422L;
	public UserInfoResult result; 
	
	public static class UserInfoResult implements Serializable{
		private static final long serialVersionUID = -7452409065476065569L;
		public CashInfo cashInfo;
		public TicketInfo ticketInfo;
		public BzxInfo bzxInfo;
		public OrderInfo orderInfo;
		public PushInfo pushInfo;
	}
	
	public static class CashInfo implements Serializable{
		private static final long serialVersionUID = 6977510764403958690L;
		public boolean isAlreadyUsed;
		public String loginMobile;
		/**
		 * These amounts are doubles; LoginRS.CashInfo uses ints, so an explicit cast to that type
		 * drops any fraction.
		 */
		public double pullingAmount;
		public double cashBalanceSum;
		public double auditAmount;
	}
	public static class TicketInfo implements Serializable{
		private static final long serialVersionUID = 5961766481582881294L;
		public int availableMax;
		public int availableSum;
	}
	public static class BzxInfo implements Serializable{
		private static final long serialVersionUID = 5756401608982934247L;
		public String bzxDate;
		public String bzxName;
		public String isBzx;
		public String taSex;
		public String taMobile;
		public String mySex;
		
	}
	public static class OrderInfo implements Serializable{
		private static final long serialVersionUID = -3687333708368281830L;
		public int uncompleteCount;
	}
	
	public static class PushInfo implements Serializable{
		private static final long serialVersionUID = 951369139043884548L;
		/**
		 * 0 until set.
		 */
		public int pushCount;
	}
}
