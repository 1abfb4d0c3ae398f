// Stand-in for Baidu's web geocoder, served by the backend stand-in on this machine: see the README.
package server;

import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import server.BackendServer.ApiException;
import server.BackendServer.Request;

/**
 * The Baidu reverse geocoder (api.map.baidu.com/geocoder), reached through the test JVM's HTTP
 * proxy: the city of cities.json nearest to the location, with the district of that city's hotel
 * nearest to it (the head of its address, up to 区 or 县).
 */
public class GeoApi {

	static void register(BackendServer s) {
		s.route("/geocoder", GeoApi::geocoder);
	}

	static Object geocoder(Request r) {
		String[] ll = ContentApi.require(r, "location").split(",");
		double lat, lng;
		try {
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			throw new ApiException(400, "坐标格式错误：" + r.param("location"));
		}
		// Baidu finds the city containing the point; this stub takes the nearest cities.json city,
		// so every point gets one.
		JSONObject city = nearest(ContentApi.objects(r.server.data("cities.json")), null, lat, lng, "latitude", "longitude");
		JSONObject hotel = nearest(ContentApi.objects(r.server.data("hotels.json")), city.getString("cityId"), lat, lng, "lat", "lng");
		// Unlike Baidu, the district is cut from the nearest hotel's address, empty when none
		// matches.
		String district = "";
		if (hotel != null) {
			String addr = hotel.getString("addr");
			int end = addr.indexOf('区') >= 0 ? addr.indexOf('区') : addr.indexOf('县');
			district = end < 0 ? "" : addr.substring(0, end + 1);
		}
		JSONObject component = new JSONObject(new LinkedHashMap<String, Object>());
		component.put("city", city.getString("name") + "市");
		component.put("district", district);
		JSONObject res = new JSONObject(new LinkedHashMap<String, Object>());
		res.put("addressComponent", component);
		return res;
	}

	/** The record (of the city, when cityId is given) nearest to lat/lng; null when none. */
	private static JSONObject nearest(List<JSONObject> all, String cityId, double lat, double lng, String latKey, String lngKey) {
		JSONObject best = null;
		double bestD = Double.MAX_VALUE;
		for (JSONObject o : all) {
			if (cityId != null && !cityId.equals(o.getString("cityId")))
				continue;
			double dy = o.getDoubleValue(latKey) - lat, dx = (o.getDoubleValue(lngKey) - lng) * Math.cos(Math.toRadians(lat));
			if (dx * dx + dy * dy < bestD) {
				bestD = dx * dx + dy * dy;
				best = o;
			}
		}
		return best;
	}
}
