/*
 * Plain data holder for three strings: keywords, reference and type.
 */
package com.garmevex.tonight.domain.event;

public class AutoCompleteEvent {
	
	public String keywords;
	
	public String reference;
	
	public String type;

}
