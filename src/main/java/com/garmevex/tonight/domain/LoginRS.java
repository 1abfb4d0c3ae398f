/*
 * Models the login reply: it extends HttpResponse with a LoginResult that carries the user id and
 * nested summaries of cash, tickets, binding, orders and pushes. The nested types look like those
 * in UserInfo but differ in field types. Cash amounts are int here and double there, and isBzx is
 * int here and String there, so values need converting when moving between the two.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class LoginRS extends HttpResponse {

	public LoginResult result;

	public static class LoginResult implements Serializable{

		private static final long serialVersionUID = -8491420341152788216L;
		public String userId;
		public CashInfo cashInfo;
		public TicketInfo ticketInfo;
		public BzxInfo bzxInfo;
		public OrderInfo orderInfo;
		public PushInfo pushInfo;
		/**
		 * The status is a boolean, but the amount is a string.
		 */
		public boolean bTicketStatus;
		public String bTicketMount;
		public String bTicketMsg;

	}

	public static class BzxInfo implements Serializable{
		private static final long serialVersionUID = 7300529447981534488L;
		public String bzxName;
		public String bzxDate;
		/**
		 * An int here, 0 unless set.
		 */
		public int isBzx;
		public String mySex;
		public String taSex;
		public String taMobile;

	}

	public static class CashInfo implements Serializable{

		private static final long serialVersionUID = -4340912005303694809L;
		public boolean isAlreadyUsed;
		public String loginMobile;
		public int pullingAmount;
		public int cashBalanceSum;
		public int auditAmount;

	}

	public static class TicketInfo implements Serializable{
		private static final long serialVersionUID = 7221427613288955749L;
		public int availableMax;
		public int availableSum;

	}

	public static class OrderInfo implements Serializable{

		private static final long serialVersionUID = -4771770572279187385L;
		public int uncompleteCount;

	}

	public static class PushInfo implements Serializable{
		private static final long serialVersionUID = 1898205681765430238L;

		public int pushCount;

	}
}
