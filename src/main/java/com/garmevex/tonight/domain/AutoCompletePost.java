/*
 * Request body for autocomplete lookups: a city id plus the typed keywords.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class AutoCompletePost implements Serializable {
	private static final long serialVersionUID = -4392444459247518272L;
	
	public String cityId;
	public String keywords;
}
