// Stand-in for the Baidu location SDK (com.baidu.location): reports the device position given by
// the system property "stub.location" ("lat,lng", default 31.2304,121.4737) on the main looper,
// once after start() and after each requestLocation(), then every scan span (>= 1000 ms) until stop().
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
			report();
		}
	};

	private final Runnable once = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};

	/**
	 * The context is ignored; the Baidu client uses it to bind to its location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(scan);
	}

	/** Returns 0 when a fix was asked for, 1 when the client is not started. */
	public int requestLocation() {
		// Unlike the SDK, this never returns 2 (no listener) or 6 (requests too frequent).
		if (!started)
			return 1;
		handler.post(once);
		return 0;
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		handler.removeCallbacks(once);
	}

	private void report() {
		if (!started)
			return;
		String[] p = System.getProperty("stub.location", "31.2304,121.4737").split(",");
		BDLocation location = new BDLocation();
		location.setLatitude(Double.parseDouble(p[0].trim()));
		location.setLongitude(Double.parseDouble(p[1].trim()));
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
			l.onReceiveLocation(location);
	}
}
