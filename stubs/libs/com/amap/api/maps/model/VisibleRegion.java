// Stand-in for the AMap map SDK (com.amap.api.maps.model): the part of the map on screen.
package com.amap.api.maps.model;

public class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
