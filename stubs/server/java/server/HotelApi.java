// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import server.BackendServer.ApiException;
import server.BackendServer.Request;

/**
 * Part 1: hotel search, autocomplete, hotel details with room plans, comments.
 * hotels.json rooms carry a stock per weekday (Sunday first) shared by the room's rate plans;
 * a plan's roomCode is room code + "_" + rate code. LMBAR/LMBAR2 are tonight-only deals (one night).
 */
public class HotelApi {
	static final String[] RATES = { "LMBAR", "LMBAR2", "BAR", "BARB" };

	static void register(BackendServer s) {
		s.route("/search/hotelList.json", HotelApi::hotelList);
		s.route("/search/autoComplete.json", HotelApi::autoComplete);
		s.route("/v2/content/hotelDetails.json", HotelApi::hotelDetails);
		s.route("/v2/comment/comments.json", HotelApi::comments);
	}

	public static List<JSONObject> hotels(BackendServer s) {
		return ContentApi.objects(s.data("hotels.json"));
	}

	public static JSONObject hotel(BackendServer s, String hotelId) {
		for (JSONObject h : hotels(s))
			if (h.getString("hotelId").equals(hotelId))
				return h;
		throw new ApiException(404, "酒店不存在：" + hotelId);
	}

	static JSONObject city(BackendServer s, String cityId) {
		JSONObject c = ((JSONObject) s.data("areas.json")).getJSONObject(cityId);
		if (c == null)
			throw new ApiException(404, "城市不存在：" + cityId);
		return c;
	}

	static JSONObject find(JSONArray list, String key, String value) {
		for (Object o : list)
			if (value != null && value.equals(((JSONObject) o).getString(key)))
				return (JSONObject) o;
		return null;
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String kmText(double km) {
		return km < 1 ? String.format("%.0fm", km * 1000) : String.format("%.1fkm", km);
	}

	static double num(String s) {
		try {
			return s == null || s.trim().length() == 0 ? Double.NaN : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	static String starDesc(int star) {
		return star <= 2 ? "经济型" : star == 3 ? "三星级/舒适型" : star == 4 ? "四星级/高档型" : "五星级/豪华型";
	}

	/** Rooms of the room (all its rate plans) booked for one night by orders not cancelled. */
	static int booked(State st, String hotelId, String room, String night) {
		int n = 0;
		synchronized (st) {
			for (JSONObject o : st.orders) {
				String code = o.getString("roomTypeCode"), in = o.getString("inDateString"), out = o.getString("outDateString");
				if (hotelId.equals(o.getString("hotelId")) && code != null && code.startsWith(room + "_") && !"c".equals(o.getString("status"))
						&& in != null && out != null && in.compareTo(night) <= 0 && out.compareTo(night) > 0)
					n += Math.max(1, o.getIntValue("bookRoomNum"));
			}
		}
		return n;
	}

	/**
	 * The hotel's rate plans (RoomPlan fields) for a stay: prices, availability on every night,
	 * tonight-deal and dawn flags, guarantee rules.
	 */
	public static List<JSONObject> roomPlans(BackendServer s, JSONObject h, String in, String out) {
		int nights = Dates.nights(in, out);
		boolean tonight = in.equals(Dates.tonight()) && nights == 1;
		List<JSONObject> plans = new ArrayList<JSONObject>();
		for (Object ro : h.getJSONArray("rooms")) {
			JSONObject room = (JSONObject) ro;
			JSONArray stock = room.getJSONArray("stock");
			int left = Integer.MAX_VALUE;
			for (String d = in; d.compareTo(out) < 0; d = Dates.addDays(d, 1))
				left = Math.min(left, stock.getIntValue(Dates.weekday(d)) - booked(s.state, h.getString("hotelId"), room.getString("code"), d));
			JSONObject rates = room.getJSONObject("rates");
			for (String rate : RATES) {
				if (!rates.containsKey(rate))
					continue;
				boolean lm = rate.startsWith("LM");
				double price = rates.getDoubleValue(rate);
				JSONObject p = new JSONObject(new LinkedHashMap<String, Object>());
				p.put("roomCode", room.getString("code") + "_" + rate);
				p.put("priceCode", rate);
				p.put("roomName", room.getString("name"));
				p.put("bedName", room.getString("bed"));
				int breakfast = "BARB".equals(rate) ? 2 : room.getIntValue("breakfast");
				p.put("hasBreakfast", breakfast > 0);
				p.put("breakfastNum", breakfast);
				p.put("hasNet", room.getBooleanValue("net"));
				p.put("price", price);
				p.put("thirdPrice", lm ? rates.getDoubleValue("BAR") : 0);
				p.put("totalPrice", price * nights);
				p.put("showPrice", price * nights);
				p.put("saleCount", Math.max(0, left));
				p.put("status", left > 0 && (!lm || tonight));
				p.put("isLmRoom", lm);
				p.put("isDawnTime", lm && Dates.isDawn());
				p.put("isGua", false);
				p.put("chargeDesc", "LMBAR".equals(rate) ? "在线预付，房费" + (int) (price * nights) + "元" : "到店付款，房费" + (int) (price * nights) + "元");
				p.put("guaInfo", gua(h, rate));
				plans.add(p);
			}
		}
		return plans;
	}

	static JSONObject gua(JSONObject h, String rate) {
		String hold = h.getString("holdTime");
		int rooms = h.getIntValue("guaRooms");
		JSONObject g = new JSONObject(new LinkedHashMap<String, Object>());
		g.put("resvStatus", h.getBooleanValue("instant") ? "1" : "0");
		g.put("resvGuaHoldTime", hold);
		if ("LMBAR".equals(rate)) {
			g.put("isForceGua", false);
			g.put("isArriveTimeGua", false);
			g.put("isRoomCountGua", false);
			g.put("roomCount", 0);
			g.put("resvGua", "0");
			g.put("resvGuaDesc", "预付订单无需担保");
			g.put("resvCxl", "0");
			g.put("resvCxlDesc", "预付订单一经确认不可取消");
		} else {
			boolean force = h.getBooleanValue("forceGua");
			g.put("isForceGua", force);
			g.put("isArriveTimeGua", "LMBAR2".equals(rate));
			g.put("isRoomCountGua", rooms > 0);
			g.put("roomCount", rooms);
			g.put("resvGua", force ? "1" : "0");
			g.put("resvGuaDesc", force ? "需信用卡担保，未入住将扣除首晚房费" : "请于" + hold + "前到店，之后需信用卡担保" + (rooms > 0 ? "；预订" + rooms + "间及以上需担保" : ""));
			g.put("resvCxl", "1");
			g.put("resvCxlDesc", "入住当日" + hold + "前可免费取消");
		}
		return g;
	}

	/** Check-in/out of a request: the given dates, or tonight and the next day. */
	static String[] stay(String in, String out, String defaultIn) {
		if (in == null || in.length() == 0)
			in = defaultIn;
		if (out == null || out.length() == 0)
			out = Dates.addDays(in, 1);
		Dates.checkStay(in, out);
		return new String[] { in, out };
	}

	static JSONObject comments(BackendServer s, String hotelId) {
		JSONObject c = ((JSONObject) s.data("comments.json")).getJSONObject(hotelId);
		return c == null ? new JSONObject() : c;
	}

	/** [good, medium, bad, total, sum of rates]. */
	static double[] commentStats(BackendServer s, String hotelId) {
		JSONObject c = comments(s, hotelId);
		double[] r = new double[5];
		String[] cats = { "good", "medium", "bad" };
		for (int i = 0; i < 3; i++) {
			JSONArray l = c.getJSONArray(cats[i]);
			if (l == null)
				continue;
			r[i] = l.size();
			r[3] += l.size();
			for (Object o : l)
				r[4] += ((JSONObject) o).getIntValue("rate");
		}
		return r;
	}

	static Object hotelList(Request r) {
		BackendServer s = r.server;
		JSONObject b = r.body;
		String cityId = ContentApi.require(r, "cityId");
		JSONObject city = city(s, cityId);
		String[] stay = stay(b.getString("checkInDate"), b.getString("checkOutDate"), Dates.tonight());
		boolean tonight = stay[0].equals(Dates.tonight());
		// origin: a landmark or trade area from autocomplete, else the given location
		String kwType = b.getString("keywordsType"), ref = b.getString("reference"), keywords = b.getString("keywords");
		JSONObject loc = b.getJSONObject("location");
		double oLat = loc == null ? Double.NaN : num(loc.getString("latitude")), oLng = loc == null ? Double.NaN : num(loc.getString("longitude"));
		String kwArea = null, kwHotel = null;
		JSONObject anchor = null;
		if ("3".equals(kwType))
			anchor = find(city.getJSONArray("landmarks"), "id", ref);
		else if ("4".equals(kwType))
			kwArea = ref;
		else if (("1".equals(kwType) || "2".equals(kwType)) && ref != null && ref.length() > 0)
			kwHotel = ref;
		else if (keywords != null && keywords.trim().length() > 0 && (ref == null || ref.length() == 0))
			keywords = keywords.trim();
		else
			keywords = null;
		if ("3".equals(kwType) && anchor == null)
			throw new ApiException(404, "地标不存在：" + ref);
		if (kwHotel != null || kwArea != null || anchor != null)
			keywords = null;
		String tradeArea = b.getString("tradeArea");
		JSONObject area = tradeArea == null || tradeArea.length() == 0 ? null : find(city.getJSONArray("areaList"), "tagId", tradeArea);
		if (tradeArea != null && tradeArea.length() > 0 && area == null)
			throw new ApiException(404, "商圈不存在：" + tradeArea);
		String brandCode = null, brandName = b.getString("brandName");
		if (brandName != null && brandName.length() > 0) {
			JSONObject br = find(city.getJSONArray("brandList"), "brandName", brandName);
			brandCode = br == null ? "" : br.getString("brandCode");
		}
		List<String> stars = new ArrayList<String>();
		if (b.getJSONArray("starCode") != null)
			for (Object o : b.getJSONArray("starCode"))
				stars.add(String.valueOf(o));
		JSONObject priceRange = b.getJSONObject("priceRange");
		double rangeFrom = loc == null || loc.getJSONObject("range") == null ? Double.NaN : num(loc.getJSONObject("range").getString("from"));
		double rangeTo = loc == null || loc.getJSONObject("range") == null ? Double.NaN : num(loc.getJSONObject("range").getString("to"));
		boolean lmOnly = "1".equals(b.getString("type"));

		final List<JSONObject> found = new ArrayList<JSONObject>();
		boolean anyLm = false;
		for (JSONObject h : hotels(s)) {
			if (!cityId.equals(h.getString("cityId")))
				continue;
			int star = h.getIntValue("star");
			double lat = h.getDoubleValue("lat"), lng = h.getDoubleValue("lng");
			JSONObject hArea = find(city.getJSONArray("areaList"), "tagId", h.getString("area"));
			JSONObject hBrand = find(city.getJSONArray("brandList"), "brandCode", h.getString("brand"));
			// price and availability for the stay
			List<JSONObject> plans = roomPlans(s, h, stay[0], stay[1]);
			boolean lmHotel = h.getIntValue("type") != 2 && tonight;
			anyLm |= h.getIntValue("type") != 2;
			double lowest = Double.MAX_VALUE, third = 0;
			boolean hasRoom = false;
			for (int pass = 0; pass < 2 && lowest == Double.MAX_VALUE; pass++)
				for (JSONObject p : plans) {
					if (p.getBooleanValue("isLmRoom") != lmHotel || pass == 0 && !p.getBooleanValue("status"))
						continue;
					hasRoom |= p.getBooleanValue("status");
					if (p.getDoubleValue("price") < lowest) {
						lowest = p.getDoubleValue("price");
						third = p.getDoubleValue("thirdPrice");
					}
				}
			if (lowest == Double.MAX_VALUE)
				continue;
			// filters
			if (kwHotel != null && !kwHotel.equals(h.getString("hotelId")))
				continue;
			if (kwArea != null && !kwArea.equals(h.getString("area")))
				continue;
			if (keywords != null && !(h.getString("name").contains(keywords) || h.getString("addr").contains(keywords)
					|| hArea != null && hArea.getString("tagName").contains(keywords) || hBrand != null && hBrand.getString("brandName").contains(keywords)))
				continue;
			if (area != null && !tradeArea.equals(h.getString("area")))
				continue;
			if (brandCode != null && !brandCode.equals(h.getString("brand")))
				continue;
			if (stars.size() > 0 && !(stars.contains(String.valueOf(star)) || star <= 2 && stars.contains("12")))
				continue;
			if (priceRange != null && (lowest < priceRange.getDoubleValue("from") || lowest > priceRange.getDoubleValue("to")))
				continue;
			if (lmOnly && !lmHotel)
				continue;
			double dist = Double.NaN;
			String distDesc = "";
			if (anchor != null) {
				dist = km(anchor.getDoubleValue("lat"), anchor.getDoubleValue("lng"), lat, lng);
				distDesc = "距" + anchor.getString("name") + kmText(dist);
				if (dist > 5)
					continue;
			} else if (area != null) {
				dist = km(area.getDoubleValue("latitude"), area.getDoubleValue("longitude"), lat, lng);
				distDesc = "距" + area.getString("tagName") + "中心" + kmText(dist);
			}
			if (!Double.isNaN(oLat) && !Double.isNaN(oLng)) {
				double d = km(oLat, oLng, lat, lng);
				if (!Double.isNaN(rangeFrom) && d < rangeFrom || !Double.isNaN(rangeTo) && d > rangeTo)
					continue;
				if (anchor == null && area == null) {
					dist = d;
					distDesc = "距我" + kmText(d);
				}
			}
			if (Double.isNaN(dist))
				dist = km(city.getDoubleValue("latitude"), city.getDoubleValue("longitude"), lat, lng);
			double[] cs = commentStats(s, h.getString("hotelId"));
			double score = cs[3] == 0 ? 0 : cs[4] / cs[3];
			JSONObject ci = new JSONObject(new LinkedHashMap<String, Object>());
			ci.put("goodCount", (int) cs[0]);
			ci.put("mediumCount", (int) cs[1]);
			ci.put("badCount", (int) cs[2]);
			ci.put("totalCount", (int) cs[3]);
			boolean net = false, breakfast = false;
			for (JSONObject p : plans) {
				net |= p.getBooleanValue("hasNet");
				breakfast |= p.getBooleanValue("hasBreakfast");
			}
			JSONObject it = new JSONObject(new LinkedHashMap<String, Object>());
			it.put("hotelId", h.getString("hotelId"));
			it.put("hotelNameZh", h.getString("name"));
			it.put("hotelLatitude", h.getString("lat"));
			it.put("hotelLongitude", h.getString("lng"));
			it.put("starCode", star);
			it.put("starDesc", starDesc(star));
			it.put("hasFreeNet", net ? "1" : "0");
			it.put("hasFreeBreakfast", breakfast ? "1" : "0");
			it.put("positiveNum", String.format("%.1f", score));
			it.put("positiveCode", score >= 4.5 ? "3" : score >= 4 ? "2" : "1");
			it.put("distance", Math.round(dist * 100) / 100.0);
			it.put("distanceDesc", distDesc);
			it.put("lowestPrice", lowest);
			it.put("lowestThirdPrice", third);
			it.put("tradeArea", hArea == null ? "" : hArea.getString("tagName"));
			it.put("proDesc", lmHotel ? h.getString("promo") : "");
			it.put("hasRoom", hasRoom);
			it.put("commentInfo", ci);
			it.put("picture", r.url(h.getJSONArray("images").getString(0)));
			it.put("hotelType", lmHotel ? h.getIntValue("type") : 2);
			it.put("score", score);
			found.add(it);
		}
		JSONObject sort = b.getJSONObject("sort");
		Comparator<JSONObject> order;
		if (sort != null && sort.getString("distance") != null)
			order = Comparator.comparingDouble(o -> o.getDoubleValue("distance"));
		else if (sort != null && sort.getString("starCode") != null)
			order = Comparator.<JSONObject> comparingInt(o -> -o.getIntValue("starCode")).thenComparingDouble(o -> o.getDoubleValue("lowestPrice"));
		else if (sort != null && sort.getString("lowestPrice") != null)
			order = Comparator.comparingDouble(o -> o.getDoubleValue("lowestPrice"));
		else // default: bookable first, tonight deals first, then nearest
			order = Comparator.<JSONObject> comparingInt(o -> o.getBooleanValue("hasRoom") ? 0 : 1).thenComparingInt(o -> o.getIntValue("hotelType") == 2 ? 1 : 0)
					.thenComparingDouble(o -> o.getDoubleValue("distance"));
		Collections.sort(found, order);
		for (JSONObject it : found)
			it.remove("score");
		JSONObject res = new JSONObject(new LinkedHashMap<String, Object>());
		res.put("hotelList", r.page(found, b.getIntValue("pageNum"), b.getIntValue("pageSize") > 0 ? b.getIntValue("pageSize") : 15));
		res.put("hasBar", !found.isEmpty());
		res.put("hotelListType", anyLm && tonight ? "T" : "N");
		res.put("unopenText", anyLm ? "" : city.getString("name") + "今夜特价暂未开通，先看看特惠酒店吧");
		return res;
	}

	static Object autoComplete(Request r) {
		JSONObject city = city(r.server, ContentApi.require(r, "cityId"));
		String kw = r.param("keywords");
		List<JSONObject> res = new ArrayList<JSONObject>();
		if (kw == null || kw.trim().length() == 0)
			return res;
		kw = kw.trim().toLowerCase();
		String cityId = r.param("cityId");
		for (JSONObject h : hotels(r.server))
			if (cityId.equals(h.getString("cityId")) && h.getString("name").toLowerCase().contains(kw))
				res.add(item(h.getIntValue("type") == 2 ? "2" : "1", h.getString("hotelId"), h.getString("name"), h.getString("lat"), h.getString("lng")));
		for (Object o : city.getJSONArray("landmarks")) {
			JSONObject l = (JSONObject) o;
			if (l.getString("name").toLowerCase().contains(kw))
				res.add(item("3", l.getString("id"), l.getString("name"), l.getString("lat"), l.getString("lng")));
		}
		for (Object o : city.getJSONArray("areaList")) {
			JSONObject a = (JSONObject) o;
			if (a.getString("tagName").toLowerCase().contains(kw))
				res.add(item("4", a.getString("tagId"), a.getString("tagName"), a.getString("latitude"), a.getString("longitude")));
		}
		return res.size() > 10 ? new ArrayList<JSONObject>(res.subList(0, 10)) : res;
	}

	static JSONObject item(String type, String ref, String keywords, String lat, String lng) {
		JSONObject it = new JSONObject(new LinkedHashMap<String, Object>());
		it.put("type", type);
		it.put("reference", ref);
		it.put("keywords", keywords);
		it.put("latitude", lat);
		it.put("longitude", lng);
		return it;
	}

	public static Object hotelDetails(Request r) {
		BackendServer s = r.server;
		JSONObject h = hotel(s, ContentApi.require(r, "hotelId"));
		boolean allowDawn = !"false".equals(r.param("allowDawn"));
		String[] stay = stay(r.param("inDate"), r.param("outDate"), allowDawn ? Dates.tonight() : Dates.today());
		List<JSONObject> plans = roomPlans(s, h, stay[0], stay[1]);
		double lowest = Double.MAX_VALUE, any = Double.MAX_VALUE;
		for (JSONObject p : plans) {
			any = Math.min(any, p.getDoubleValue("price"));
			if (p.getBooleanValue("status"))
				lowest = Math.min(lowest, p.getDoubleValue("price"));
		}
		JSONObject info = new JSONObject(new LinkedHashMap<String, Object>());
		info.put("hotelId", h.getString("hotelId"));
		info.put("hotelName", h.getString("name"));
		info.put("hotelAddr", h.getString("addr"));
		info.put("hotelLatitude", h.getString("lat"));
		info.put("hotelLongitude", h.getString("lng"));
		info.put("starCode", h.getString("star"));
		info.put("starDesc", starDesc(h.getIntValue("star")));
		info.put("picture", r.url(h.getJSONArray("images").getString(0)));
		info.put("cityId", h.getString("cityId"));
		info.put("diamondHotel", h.getIntValue("star") == 5);
		info.put("simpleDesc", h.getString("desc"));
		info.put("lowestRate", lowest != Double.MAX_VALUE ? lowest : any != Double.MAX_VALUE ? any : 0);
		List<JSONObject> images = new ArrayList<JSONObject>(), services = new ArrayList<JSONObject>(), dest = new ArrayList<JSONObject>();
		JSONArray imgs = h.getJSONArray("images");
		for (int i = 0; i < imgs.size(); i++) {
			JSONObject im = new JSONObject(new LinkedHashMap<String, Object>());
			im.put("imageCate", i == 0 ? "外观" : "客房");
			im.put("imageUrl", r.url(imgs.getString(i)));
			im.put("source", "hotel");
			images.add(im);
		}
		for (Object o : h.getJSONArray("services")) {
			JSONObject sv = new JSONObject();
			sv.put("nameZh", o);
			services.add(sv);
		}
		double lat = h.getDoubleValue("lat"), lng = h.getDoubleValue("lng");
		for (Object o : city(s, h.getString("cityId")).getJSONArray("landmarks")) {
			JSONObject l = (JSONObject) o;
			String type = l.getString("typeId");
			double d = km(lat, lng, l.getDoubleValue("lat"), l.getDoubleValue("lng"));
			// stations and stops nearby, airports and railway stations of the city at any distance
			if (("6".equals(type) || "7".equals(type)) && d <= 2 || "4".equals(type) || "5".equals(type)) {
				JSONObject de = new JSONObject(new LinkedHashMap<String, Object>());
				de.put("typeId", type);
				de.put("nameCn", l.getString("name"));
				de.put("latitude", l.getString("lat"));
				de.put("longitude", l.getString("lng"));
				de.put("distance", kmText(d));
				de.put("addressCn", l.getString("name"));
				de.put("cityId", h.getString("cityId"));
				de.put("hotelId", h.getString("hotelId"));
				dest.add(de);
			}
		}
		JSONObject promo = new JSONObject(new LinkedHashMap<String, Object>());
		promo.put("proFlg", h.getIntValue("type") == 2 ? 0 : 1);
		promo.put("proDesc", h.getString("promo"));
		promo.put("proContent", h.getString("promo"));
		JSONObject res = new JSONObject(new LinkedHashMap<String, Object>());
		res.put("hotelInfo", info);
		res.put("hotelService", services);
		res.put("images", images);
		res.put("destinations", dest);
		res.put("roomPlans", plans);
		res.put("hotelPromotion", promo);
		res.put("hotelAppr", new ArrayList<Object>());
		res.put("businessAmenity", new ArrayList<Object>());
		return res;
	}

	/** Comments by category (200 good, 201 medium, 202 bad), 20 a page; without categoryId the first page of each. */
	static Object comments(Request r) {
		String hotelId = ContentApi.require(r, "hotelId");
		hotel(r.server, hotelId);
		JSONObject c = comments(r.server, hotelId);
		String cat = r.param("categoryId");
		int pageNum = r.intParam("pageNum", 1);
		String[] names = { "good", "medium", "bad" }, labels = { "好评", "中评", "差评" };
		JSONObject counts = new JSONObject(new LinkedHashMap<String, Object>()), lists = new JSONObject(new LinkedHashMap<String, Object>());
		double[] cs = commentStats(r.server, hotelId);
		boolean known = cat == null;
		for (int i = 0; i < 3; i++) {
			JSONObject cc = new JSONObject(new LinkedHashMap<String, Object>());
			cc.put("categoryId", 200 + i);
			cc.put("categoryName", labels[i]);
			cc.put("count", (int) cs[i]);
			counts.put(names[i], cc);
			List<JSONObject> all = c.getJSONArray(names[i]) == null ? new ArrayList<JSONObject>() : ContentApi.objects(c.getJSONArray(names[i]));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			if (cat == null || cat.equals(String.valueOf(200 + i))) {
				known = true;
				rows = cat == null ? all.subList(0, Math.min(20, all.size())) : r.page(all, pageNum, 20);
			}
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject row : rows) {
				JSONObject it = new JSONObject(new LinkedHashMap<String, Object>());
				it.put("rate", row.getIntValue("rate"));
				it.put("rateName", labels[i]);
				it.put("title", "");
				it.put("content", row.getString("content"));
				it.put("createTime", row.getString("createTime"));
				out.add(it);
			}
			lists.put(names[i], out);
		}
		if (!known)
			throw new ApiException(400, "评论类别错误：" + cat);
		JSONObject res = new JSONObject(new LinkedHashMap<String, Object>());
		res.put("totalCount", (int) cs[3]);
		res.put("totalScores", cs[3] == 0 ? 0 : Math.round(cs[4] / cs[3] * 10) / 10.0);
		res.put("categoryCountList", counts);
		res.put("categoryList", lists);
		return res;
	}
}
