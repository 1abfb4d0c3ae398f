/*
 * Holds app-wide helpers: request parameters, finding the current city from coordinates, distance,
 * click debouncing, a before-4-o'clock test on the server time and a package test. The city
 * lookups share the app session. getLocalCityFromBaidu needs "city_list" set before use, and it
 * writes "cur_cityname" and "cur_cityid". getLocalCity reads "cur_cityname" back in its fallback.
 */
package com.garmevex.tonight.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import cn.salesuite.saf.http.rest.RestClient;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.DateHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.CityListRS;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 应用公共工具类
 */
public class AppUtil {

	private static String TAG = AppUtil.class.getSimpleName();

	/**
	 * Adds useCode, useCodeVersion and clientCode to the given builder and returns that same
	 * builder. When isCaoliuApp is true, clientCode is given again with the value CAOLIU.
	 */
	public static UrlBuilder getUrlBuilder(UrlBuilder builder) {
		GarmeVexApp app = GarmeVexApp.getInstance();
		builder.parameter("useCode", app.useCode);
		builder.parameter("useCodeVersion", app.useCodeVersion);
		builder.parameter("clientCode", app.clientCode);
		// 如果是草榴则特殊处理
		if (isCaoliuApp()) {
			builder.parameter("clientCode", "CAOLIU");
		}
		return builder;
	}

	/**
	 * 获取当前城市(对应用到GPS)，失败时改用百度接口
	 */
	public static String getLocalCity(Context con, BDLocation location) {
		Geocoder geocoder = new Geocoder(con, Locale.CHINA);
		List<Address> places = null;
		// This default is kept when the geocoder returns no address, or when the second address
		// line has neither 省 nor 市.
		String tmpCity = "上海市";
		try {

			places = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (places != null && places.size() > 0) {
				String desc = places.get(0).getAddressLine(1);
				// With 省, the city is the text between 省 and the first 市, so "广东省深圳市南山区" gives
				// "深圳". With only 市, it is everything before 市, so "上海市浦东新区" gives "上海".
				if (desc.contains("省")) {
					int position = desc.indexOf("省");
					tmpCity = desc.substring(position + 1, desc.indexOf("市"));
					Log.i(TAG, "gps getCity success! " + tmpCity);
				} else if (desc.contains("市")) {
					tmpCity = desc.substring(0, desc.indexOf("市"));
					Log.i(TAG, "gps getCity success! " + tmpCity);
				} else {
					Log.i(TAG, "gps getCity failure!");
				}
			} else {
				Log.i(TAG, "gps getCity failure!");
			}
		} catch (Exception e) {
			// the fallback answers a city id and keeps the city's name in the session
			if (!TextUtils.isEmpty(getLocalCityFromBaidu(location.getLatitude() + "", location.getLongitude() + ""))) {
				tmpCity = (String) GarmeVexApp.getInstance().session.get("cur_cityname");
			}
		}
		return tmpCity;
	}

	/**
	 * 根据经纬度获取城市名
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @return 当前城市的cityId
	 */
	public static String getLocalCityFromBaidu(String latitude, String longitude) {
		GarmeVexApp app = GarmeVexApp.getInstance();
		// This stays empty, and is returned that way, when the reply body is empty or any step
		// throws.
		String cityid = "";
		String url = "http://api.map.baidu.com/geocoder?location=" + latitude + "," + longitude + "&output=json&key=YOUR_BAIDU_MAP_KEY";
		Log.i(TAG, "location=" + latitude + "," + longitude);

		try {
			RestClient client = RestClient.get(url);
			String body = client.body();
			if (!TextUtils.isEmpty(body)) {
				JSONObject json = JSON.parseObject(body);
				JSONObject result = json.getJSONObject("result");
				JSONObject addressComponent = result.getJSONObject("addressComponent");
				// The district is matched first. Only when no listed city matches it is the city
				// field used, and its id may then be null, which is still stored in the session.
				String curCity = addressComponent.getString("district");
				String temp = getCurrentCityId(curCity);
				if (temp != null) {
					cityid = temp;
					Log.i(TAG, "curCity=" + curCity);

					app.session.put("cur_cityname", curCity);
					app.session.put("cur_cityid", cityid);
				} else {
					curCity = addressComponent.getString("city");

					cityid = getCurrentCityId(curCity);
					Log.i(TAG, "curCity=" + curCity);

					app.session.put("cur_cityname", curCity);
					app.session.put("cur_cityid", cityid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cityid;
	}

	/**
	 * 根据城市名称获取该城市下的cityId
	 */
	private static String getCurrentCityId(String curCity) {
		String cityid = null;
		// Drops one trailing 市 or 县, so "杭州市" becomes "杭州". It then returns the id of the first
		// listed city whose name contains that text, or null.
		if (curCity != null && curCity.length() > 1) {
			if (curCity.endsWith("市") || curCity.endsWith("县")) {
				curCity = curCity.substring(0, curCity.length() - 1);
			}
		}
		@SuppressWarnings("unchecked")
		List<CityListRS.City> cityList = (List<CityListRS.City>) GarmeVexApp.getInstance().session.get("city_list");
		for (CityListRS.City item : cityList) {
			if (item.name.contains(curCity)) {
				cityid = item.cityId;
				break;
			}
		}
		return cityid;
	}

	/**
	 * 计算两点之间的距离
	 */
	public static float distanceBetween(double lat1, double lng1, double lat2, double lng2) {
		float results[] = new float[1];
		// results[0] receives the distance in meters.
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	private static long lastClickTime;

	/**
	 * Returns true within 1000 ms of the last call that returned false. Those true calls do not
	 * move lastClickTime, so calls at 0, 500 and 1200 ms give false, true, false.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 1000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 验证是否在夜晚4点钟之前
	 */
	public static boolean checkBeforeDawn() {
		boolean flag = true;
		// Parses session "server_date" as "yyyy-MM-dd HH:mm" and returns true only for hours 0 to
		// 3, so 02:30 gives true and 04:00 gives false.
		Date serverTime = DateHelper.parseDate(GarmeVexApp.getInstance().session.get("server_date").toString(), "yyyy-MM-dd HH:mm");
		int hour = serverTime.getHours();
		if (hour >= 4 && hour < 24) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 判断是不是草榴APP
	 */
	public static boolean isCaoliuApp() {
		return GarmeVexApp.getInstance().getPackageName().equals("com.garmevex.caoliu");
	}

}
