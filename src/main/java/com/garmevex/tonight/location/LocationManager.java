/*
 * Starts location updates from the Baidu location client and sends each fix to two places: an
 * analytics custom variable and the shared app session. The single instance returned by
 * getInstance builds the client on first use. It registers the inner listener, sets a five-minute
 * scan span and asks for a fix at once. Later fixes arrive through onReceiveLocation until destory
 * stops the client.
 */
package com.garmevex.tonight.location;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;

public class LocationManager {

	public LocationClient mLocationClient = null;
	/**
	 * Created during field initialization, before the constructor body runs, so it already exists
	 * when initLocationClient registers it.
	 */
	public GarmeVexLocationListenner myListener = new GarmeVexLocationListenner();
	/**
	 * In milliseconds: 5 * 60 * 1000 = 300000, the interval between automatic location requests.
	 */
	public static final int FIVE_MINUTES = 5 * 60 * 1000;
	private static LocationManager lmInstance = null;
	private GarmeVexApp app = GarmeVexApp.getInstance();
	private GoogleAnalyticsTracker tracker;

	private LocationManager() {
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is assigned before initLocationClient runs, so it is set by the time any fix
		// reaches trackCustomVariable.
		tracker.startNewSession("UA-00000000-0", 10,
				app);
		initLocationClient();
	}

	public static LocationManager getInstance() {
		if (lmInstance == null) {
			lmInstance = new LocationManager();
		}
		return lmInstance;
	}

	/* Location */
	private void initLocationClient() {
		mLocationClient = new LocationClient(app);
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setScanSpan(FIVE_MINUTES);
		option.setPriority(2);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		// start begins the periodic updates, and requestLocation asks for a fix now instead of
		// waiting one full scan span.
		mLocationClient.requestLocation();
	}

	public void destory() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	public class GarmeVexLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is skipped, so the session keeps the previous location.
			if (location != null) {
				Log.i("GarmeVexApp",
						"location.getLatitude()=" + location.getLatitude());
				Log.i("GarmeVexApp",
						"location.getLongitude()=" + location.getLongitude());
				// 用户经纬度 (自定义变量)
				trackCustomVariable(
						VAR_USER_LATITUDE_LONGITUDE_INDEX,
						new StringBuilder(String.valueOf(location.getLatitude()))
								.append(",")
								.append(location.getLongitude()).toString());
				// Each fix replaces the value stored under this key.
				app.session.put("gps_cur_location", location);
			}

		}

		@Override
		public void onReceivePoi(BDLocation poilocation) {
		}
	}

	protected static final String VAR_USER_LATITUDE_LONGITUDE = "userLatitudeLongitude";// 用户经纬度
	protected static final int VAR_USER_LATITUDE_LONGITUDE_INDEX = 5;// 用户经纬度索引号

	/*
	 * Google自定义变量：有五个可使用的自定义变量，每个可以看成一对有关联的key/value数据对
	 * 。变量必须由一个索引(1-5)，一个name(key)和相应的值(value)组成
	 */
	/**
	 * 捕获自定义变量事件
	 * 
	 * @param index
	 *            自定义变量索引号，有5个可选
	 * @param value
	 *            变量值
	 */
	public void trackCustomVariable(int index, String value) {
		// Records only when the logging resource flag is false. Only index 5 is handled; any other
		// index is ignored. Example: a fix at 39.9, 116.4 sets variable 5 to "39.9,116.4".
		if (!app.getResources().getBoolean(R.bool.logging)) {
			switch (index) {
			case VAR_USER_LATITUDE_LONGITUDE_INDEX:
				tracker.setCustomVar(index, VAR_USER_LATITUDE_LONGITUDE, value,
						1);
			default:
				break;
			}
		}
	}

}
