// Stand-in for the AMap map SDK (com.amap.api.maps): converts between map points and screen
// pixels with the Web Mercator projection (256-pixel world at zoom 0) for a given camera and size.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {

	private final double scale, cx, cy;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.width = width;
		this.height = height;
		scale = 256 * Math.pow(2, camera.zoom);
		cx = x(camera.target);
		cy = y(camera.target);
	}

	private double x(LatLng p) {
		return (p.longitude + 180) / 360 * scale;
	}

	private double y(LatLng p) {
		double s = Math.sin(Math.toRadians(p.latitude));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
	}

	public Point toScreenLocation(LatLng p) {
		return new Point((int) Math.round(x(p) - cx + width / 2.0), (int) Math.round(y(p) - cy + height / 2.0));
	}

	public LatLng fromScreenLocation(Point p) {
		double wx = cx + p.x - width / 2.0, wy = cy + p.y - height / 2.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale))));
		return new LatLng(lat, wx / scale * 360 - 180);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}
}
