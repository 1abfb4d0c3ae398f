/*
 * Basic hotel record; price and star description are display strings, and coordinates are kept as
 * strings rather than numbers.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

/**
 * 酒店信息
 * 
 * 
 */
public class Hotel implements Serializable {

	private static final long serialVersionUID = 2449475781476722674L;
	
	public String hotelId;
	public String hotelName;

	// 例如：680.00起
	public String price;

	// 例如：准四星级 4C
	public String starDesc;

	public String longitude;
	public String latitude;
}
