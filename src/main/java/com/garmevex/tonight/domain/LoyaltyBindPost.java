/*
 * Binding request body: the fields prefixed ta and my hold the same kinds of data, an id, mobile,
 * sex and sign key, for two parties, plus bzxName.
 */
package com.garmevex.tonight.domain;

public class LoyaltyBindPost {
	
public String taId; //我的被绑定人id
	
	public String taMobile; //绑定人手机

	public String taSex;  // 性别
	
	public String signKey;
	
	public String taSignKey;
	
	public String bzxName;
	
	public String myId;

	public String myMobile;

	public String mySex;


}
