// Stand-in for the AMap map SDK (com.amap.api.maps): map controls; the stand-in map draws neither
// zoom buttons nor a compass, so these settings change nothing.
package com.amap.api.maps;

public class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
