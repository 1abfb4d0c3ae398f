// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import server.BackendServer.ApiException;
import server.BackendServer.Request;

/** Part 1: configuration, cities, descriptions, trade areas, brands, guest ids, user counters, logs. */
public class ContentApi {

	static void register(final BackendServer s) {
		s.route("/v2/content/sysCityList.json", ContentApi::config);
		s.route("/v2/content/cityList.json", ContentApi::cityList);
		s.route("/v2/content/description.json", r -> s.data("descriptions.json"));
		s.route("/v2/content/tradeAreaList.json", r -> cityPart(r, "areaList", "areaListVersion"));
		s.route("/v2/content/getBrandList.json", r -> cityPart(r, "brandList", "brandVersion"));
		s.route("/v2/user/logoutAction.json", ContentApi::userAction);
		s.route("/v2/common/saveClientLog.json", ContentApi::saveLog);
		s.route("/v2/user/getUid.json", ContentApi::getUid);
		s.route("/v2/user/deviceTokenSave.json", ContentApi::saveDeviceToken);
		s.route("/v2/content/userInfo.json", ContentApi::userInfo);
	}

	static String require(Request r, String name) {
		String v = r.param(name);
		if (v == null || v.trim().length() == 0)
			throw new ApiException(400, "缺少参数：" + name);
		return v.trim();
	}

	static Object config(Request r) {
		JSONObject cfg = (JSONObject) r.server.data("config.json");
		JSONObject version = cfg.getJSONObject("version").clone();
		int latest = Integer.parseInt(version.getString("versionCode"));
		int asked = r.intParam("useCodeVersion", latest);
		version.put("isUpgrade", latest > asked);
		version.put("upgradeUrl", r.url(version.getString("upgradeUrl")));
		JSONObject res = new JSONObject(new LinkedHashMap<String, Object>());
		res.put("isToday", !Dates.isDawn());
		res.put("cityListVersion", cfg.getString("cityListVersion"));
		res.put("title", cfg.getString("title"));
		res.put("sysinfo", cfg.getJSONObject("sysinfo"));
		res.put("version", version);
		return res;
	}

	/** Cities grouped by the first letter of nameEn, plus HOT when reqCityType is 1. */
	static Object cityList(Request r) {
		JSONObject res = new JSONObject(new LinkedHashMap<String, Object>());
		JSONArray hot = new JSONArray();
		if ("1".equals(r.param("reqCityType")))
			res.put("HOT", hot);
		for (char c = 'A'; c <= 'Z'; c++) {
			JSONArray letter = new JSONArray();
			for (Object o : (JSONArray) r.server.data("cities.json")) {
				JSONObject city = (JSONObject) o;
				if (Character.toUpperCase(city.getString("nameEn").charAt(0)) == c)
					letter.add(city);
			}
			if (letter.size() > 0)
				res.put(String.valueOf(c), letter);
		}
		for (Object o : (JSONArray) r.server.data("cities.json"))
			if ("1".equals(((JSONObject) o).getString("isHot")))
				hot.add(o);
		return res;
	}

	/** The city's list of areas.json (trade areas or brands) with its version. */
	static Object cityPart(Request r, String list, String version) {
		String cityId = require(r, "cityId");
		JSONObject city = ((JSONObject) r.server.data("areas.json")).getJSONObject(cityId);
		if (city == null)
			throw new ApiException(404, "城市不存在：" + cityId);
		JSONObject res = new JSONObject(new LinkedHashMap<String, Object>());
		res.put(version, city.getString("version"));
		res.put(list, city.getJSONArray(list));
		return res;
	}

	static Object userAction(Request r) {
		JSONObject a = r.body.clone();
		a.put("time", BackendServer.now());
		synchronized (r.state) {
			r.state.actions.add(a);
		}
		return null;
	}

	static Object saveLog(Request r) {
		JSONArray items = r.body.getJSONArray("logBody");
		if (items == null)
			throw new ApiException(400, "日志内容为空");
		synchronized (r.state) {
			for (Object o : items) {
				JSONObject log = ((JSONObject) o).clone();
				log.put("osVersion", r.body.getString("osVersion"));
				log.put("phoneType", r.body.getString("phoneType"));
				r.state.logs.add(log);
				System.out.println("  client log [" + log.getString("logLevel") + "] " + log.getString("logTime") + " "
						+ log.getString("logType") + ": " + log.getString("logContent"));
			}
		}
		return null;
	}

	/** One guest id per device id. */
	static Object getUid(Request r) {
		String device = require(r, "deviceId");
		String id;
		synchronized (r.state) {
			id = r.state.devices.get(device);
			if (id == null) {
				id = r.state.nextId("G");
				r.state.devices.put(device, id);
			}
		}
		JSONObject push = new JSONObject();
		push.put("pushCount", r.state.unreadPushes(id));
		JSONObject res = new JSONObject();
		res.put("userId", id);
		res.put("pushInfo", push);
		return res;
	}

	static Object saveDeviceToken(Request r) {
		String token = require(r, "deviceToken"), user = require(r, "userId");
		synchronized (r.state) {
			r.state.deviceTokens.put(user, token);
		}
		return null;
	}

	/** The counters of a user (logged-in id) or guest (guest id). */
	static Object userInfo(Request r) {
		String userId = require(r, "userId");
		State st = r.state;
		String mobile = st.mobileOf(userId);
		JSONObject cash = new JSONObject(), ticket = new JSONObject(), bzx = new JSONObject(), order = new JSONObject(), push = new JSONObject();
		cash.put("isAlreadyUsed", false);
		cash.put("loginMobile", mobile);
		cash.put("cashBalanceSum", st.cashBalance(mobile));
		cash.put("pullingAmount", st.cashPending(mobile));
		cash.put("auditAmount", 0);
		ticket.put("availableSum", st.availableCouponSum(mobile));
		bzx.put("isBzx", "0");
		order.put("uncompleteCount", st.unfinishedOrders(userId, mobile));
		push.put("pushCount", st.unreadPushes(userId));
		JSONObject res = new JSONObject(new LinkedHashMap<String, Object>());
		res.put("cashInfo", cash);
		res.put("ticketInfo", ticket);
		res.put("bzxInfo", bzx);
		res.put("orderInfo", order);
		res.put("pushInfo", push);
		return res;
	}

	static List<JSONObject> objects(Object array) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Object o : (JSONArray) array)
			l.add((JSONObject) o);
		return l;
	}
}
