// Stand-in for the AMap map SDK (com.amap.api.maps.model): what a new marker looks like and where.
package com.amap.api.maps.model;

public class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** The stand-in map is flat, so perspective changes nothing. */
	public MarkerOptions perspective(boolean perspective) {
		return this;
	}

	/** The stand-in map does not let markers be dragged. */
	public MarkerOptions draggable(boolean draggable) {
		return this;
	}
}
