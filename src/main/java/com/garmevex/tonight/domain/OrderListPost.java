/*
 * Order list request body; every field is a string, including paging, so numbers are sent as text.
 */
package com.garmevex.tonight.domain;

public class OrderListPost {
      public String chooseMonth = "0"; // 此参数为整数， 0表示全部， -1表示一个月前的数据，
      public String pageNo;
	  public String pageSize;
	  public String loginMobile;
	  //1，已预订，7，待入住，8，已入住， 9，待评价， 10，已点评，6，已取消，4，待退款，5，已退款
	  public String orderNums;
	  public String beginDate;
	  public String endDate;
	  public String userId;

}
