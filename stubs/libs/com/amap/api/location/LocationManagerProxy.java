// Stand-in for the AMap location SDK (com.amap.api.location): reports the device position given by
// the system property "stub.location" ("lat,lng", default 31.2304,121.4737) on the main looper,
// once right after requestLocationUpdates and then every minTime ms until removeUpdates/destory.
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> updates = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void requestLocationUpdates(final String provider, final long minTime, float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String[] p = System.getProperty("stub.location", "31.2304,121.4737").split(",");
				AMapLocation location = new AMapLocation(provider);
				location.setLatitude(Double.parseDouble(p[0].trim()));
				location.setLongitude(Double.parseDouble(p[1].trim()));
				location.setTime(System.currentTimeMillis());
				if (minTime > 0)
					handler.postDelayed(this, minTime);
				listener.onLocationChanged(location);
			}
		};
		updates.put(listener, r);
		handler.post(r);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable r = updates.remove(listener);
		if (r != null)
			handler.removeCallbacks(r);
	}

	public void destory() {
		for (Runnable r : updates.values())
			handler.removeCallbacks(r);
		updates.clear();
	}
}
