// Stand-in for the AMap map SDK (com.amap.api.maps.model): the look of the SDK's own location
// layer, which the stand-in map never draws (the app draws its own location marker).
package com.amap.api.maps.model;

public class MyLocationStyle {

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		return this;
	}
}
