/*
 * Plain data holder pairing an address string with an AMap coordinate.
 */
package com.garmevex.tonight.domain.event;

import com.amap.api.maps.model.LatLng;

public class AddressSearchEvent {
	
	public String address;
	
	public LatLng latlng;

}
