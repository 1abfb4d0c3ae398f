// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import server.BackendServer.ApiException;
import server.BackendServer.Request;

/**
 * Part 2: cash-back coupons (packages in coupons.json, claimed per mobile) and the cash-back account.
 * Coupon status: 0 available, 1 not yet effective, 2 expired, 3 used (by orderNum).
 * Cash records: type 0 cash-back, 1 withdrawal; status 0 pending, 2 failed, 3 done.
 */
public class CouponApi {

	static void register(BackendServer s) {
		s.route("/v2/content/ticketList.json", CouponApi::ticketList);
		s.route("/v2/promotion/ticketSave.json", CouponApi::ticketSave);
		s.route("/v2/promotion/ticketSaveAndCheck.json", CouponApi::ticketSaveAndCheck);
		s.route("/v2/content/ticketAvailableList.json", CouponApi::ticketAvailableList);
		s.route("/v2/content/ticketDetail.json", CouponApi::ticketDetail);
		s.route("/v2/content/cashUser.json", CouponApi::cashUser);
		s.route("/v2/content/cashList.json", CouponApi::cashList);
		s.route("/v2/content/cashDetail.json", CouponApi::cashDetail);
		s.route("/v2/deal/cashApply.json", CouponApi::cashApply);
	}

	/** The status a coupon has now. */
	static int status(JSONObject c) {
		String now = BackendServer.now();
		return c.getString("orderNum") != null ? 3 : now.compareTo(c.getString("startDate")) < 0 ? 1 : now.compareTo(c.getString("endDate")) > 0 ? 2 : 0;
	}

	/** Gives a coupon of the template to the mobile's owner and tells them. Call with the State locked. */
	static JSONObject give(State st, String mobile, JSONObject t, int amount, String packageCode) {
		String start = BackendServer.now(), end = Dates.addDays(Dates.today(), t.getIntValue("days")) + " 23:59:59";
		JSONObject rule = AccountApi.obj("id", 1, "ticketRulecode", "R" + t.getString("ticketCode"), "clientCode", "GARMEVEX", "useCode", "1",
				"ordamt", t.getIntValue("ordamt"), "ticketRuledesc", t.getString("ticketRuledesc"), "useFlg", 0, "startDate", start, "endDate", end);
		JSONArray rules = new JSONArray();
		rules.add(rule);
		JSONObject c = AccountApi.obj("ticketUserCode", st.nextId("TU"), "ticketCode", t.getString("ticketCode"), "ticketAmt", amount, "status", 0,
				"sysSource", "ANDROID", "userId", mobile, "ticketRules", rules, "ordamt", t.getIntValue("ordamt"), "cityId", t.getString("cityId"),
				"hotelId", t.getString("hotelId"), "priceCode", t.getString("priceCode"), "packageCode", packageCode, "startDate", start, "endDate", end);
		st.coupons.add(c);
		AccountApi.push(st, st.users.get(mobile).getString("userId"), 3, "返现券到账", "您获得一张" + amount + "元返现券，" + end.substring(0, 10) + "前有效",
				c.getString("ticketUserCode"), String.valueOf(amount));
		return c;
	}

	static void registerCoupon(BackendServer s, String mobile, int amount) {
		give(s.state, mobile, ((JSONObject) s.data("coupons.json")).getJSONObject("register"), amount, "REGISTER");
	}

	/** The coupon as the app reads it. */
	static JSONObject view(JSONObject c) {
		JSONObject v = AccountApi.obj();
		for (String k : Arrays.asList("ticketUserCode", "ticketAmt", "ticketRules", "status", "sysSource", "userId", "ticketCode"))
			v.put(k, c.get(k));
		return v;
	}

	/** Null if the mobile's coupon may pay for this order, else why not. */
	static String unusable(JSONObject c, String mobile, double ordamt, String cityId, String hotelId, String priceCode) {
		if (!c.getString("userId").equals(mobile))
			return "返现券不存在";
		if (status(c) != 0)
			return "返现券已使用或不在有效期内";
		if (ordamt < c.getIntValue("ordamt"))
			return "订单金额未满" + c.getIntValue("ordamt") + "元，不能使用该返现券";
		String city = c.getString("cityId"), hotel = c.getString("hotelId"), price = c.getString("priceCode");
		if (city != null && !city.equals(cityId) || hotel != null && !hotel.equals(hotelId) || price != null && !price.equals(priceCode))
			return "该返现券不适用于本订单";
		return null;
	}

	static Object ticketList(Request r) {
		String m = AccountApi.mobile(r, "userId");
		List<JSONObject> res = new ArrayList<JSONObject>();
		synchronized (r.state) {
			for (JSONObject c : r.state.coupons)
				if (m.equals(c.getString("userId")))
					res.add(0, view(c));
		}
		return res;
	}

	/** Claims a package once per mobile within its dates: its coupons go to the user. */
	static List<JSONObject> claim(Request r) {
		String m = AccountApi.mobile(r, "userId"), code = ContentApi.require(r, "packageCode");
		JSONObject p = null;
		for (Object o : ((JSONObject) r.server.data("coupons.json")).getJSONArray("packages"))
			if (code.equalsIgnoreCase(((JSONObject) o).getString("packageCode")))
				p = (JSONObject) o;
		if (p == null)
			throw new ApiException(404, "券码无效");
		String today = Dates.today();
		if (today.compareTo(p.getString("startDate")) < 0 || today.compareTo(p.getString("endDate")) > 0)
			throw new ApiException(400, "该活动已结束");
		List<JSONObject> res = new ArrayList<JSONObject>();
		synchronized (r.state) {
			AccountApi.user(r.state, m);
			for (JSONObject c : r.state.coupons)
				if (m.equals(c.getString("userId")) && p.getString("packageCode").equals(c.getString("packageCode")))
					throw new ApiException(400, "您已领取过该礼包");
			for (Object o : p.getJSONArray("coupons")) {
				JSONObject t = (JSONObject) o;
				res.add(give(r.state, m, t, t.getIntValue("ticketAmt"), p.getString("packageCode")));
			}
		}
		return res;
	}

	static Object ticketSave(Request r) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject c : claim(r))
			res.add(view(c));
		return res;
	}

	/** Claims a package, then answers its first coupon this order can use, or no result. */
	static Object ticketSaveAndCheck(Request r) {
		List<JSONObject> got = claim(r);
		double ordamt = AccountApi.num(r, "ordamt");
		synchronized (r.state) {
			for (JSONObject c : got)
				if (unusable(c, c.getString("userId"), ordamt, r.param("cityId"), r.param("hotelId"), r.param("priceCode")) == null)
					return view(c);
		}
		return null;
	}

	static Object ticketAvailableList(Request r) {
		String m = r.param("userId");
		double ordamt = AccountApi.num(r, "ordamt");
		List<JSONObject> res = new ArrayList<JSONObject>();
		synchronized (r.state) {
			for (JSONObject c : r.state.coupons)
				if (unusable(c, m, ordamt, r.param("cityId"), r.param("hotelId"), r.param("priceCode")) == null)
					res.add(view(c));
		}
		res.sort((a, b) -> b.getIntValue("ticketAmt") - a.getIntValue("ticketAmt"));
		return res;
	}

	static Object ticketDetail(Request r) {
		List<String> codes = Arrays.asList(ContentApi.require(r, "ticketUserCodes").split("\\s*,\\s*"));
		String m = r.param("loginMobile");
		List<JSONObject> res = new ArrayList<JSONObject>();
		synchronized (r.state) {
			for (JSONObject c : r.state.coupons)
				if (codes.contains(c.getString("ticketUserCode")) && (m == null || m.equals(c.getString("userId"))))
					res.add(view(c));
		}
		if (res.isEmpty())
			throw new ApiException(404, "返现券不存在");
		return res;
	}

	static String money(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	static Object cashUser(Request r) {
		String m = AccountApi.mobile(r, "loginMobile");
		State st = r.state;
		synchronized (st) {
			AccountApi.user(st, m);
			double pulling = 0;
			boolean used = false;
			for (JSONObject c : st.cash)
				if (m.equals(c.getString("loginMobile")) && c.getIntValue("type") == 1) {
					used = true;
					if (c.getIntValue("status") == 0)
						pulling += c.getDoubleValue("amount");
				}
			return AccountApi.obj("loginMobile", m, "auditAmount", money(st.cashPending(m)), "pullingAmount", money(pulling),
					"isAlreadyUsed", used ? "1" : "0", "canApplictaionAmount", money(st.cashBalance(m)));
		}
	}

	static JSONObject item(JSONObject c) {
		return AccountApi.obj("sn", c.getString("sn"), "orderNum", c.getString("orderNum"), "type", c.getIntValue("type"), "typeDesc", c.getString("typeDesc"),
				"status", c.getIntValue("status"), "statusDesc", c.getString("statusDesc"), "amount", (int) Math.round(c.getDoubleValue("amount")),
				"hotelName", c.getString("hotelName"), "updateTime", c.getString("updateTime"));
	}

	/** The mobile's records, newest first, of the given type and status when sent. */
	static Object cashList(Request r) {
		String m = AccountApi.mobile(r, "loginMobile"), type = r.param("type"), status = r.param("status");
		List<JSONObject> res = new ArrayList<JSONObject>();
		synchronized (r.state) {
			for (JSONObject c : r.state.cash)
				if (m.equals(c.getString("loginMobile")) && (type == null || type.equals(c.getString("type"))) && (status == null || status.equals(c.getString("status"))))
					res.add(0, item(c));
		}
		return res;
	}

	static Object cashDetail(Request r) {
		String m = r.param("loginMobile"), sn = r.param("sn"), orderNum = r.param("orderNum");
		synchronized (r.state) {
			for (JSONObject c : r.state.cash)
				if ((m == null || m.equals(c.getString("loginMobile"))) && (sn != null ? sn.equals(c.getString("sn")) : orderNum != null && orderNum.equals(c.getString("orderNum")))) {
					JSONObject d = item(c);
					d.put("amount", c.getDoubleValue("amount"));
					for (String k : Arrays.asList("applyType", "orderFeedbackType", "remark", "rechargePhoneNumber", "bankBranch", "bankCardNumber", "bankCardOwner", "alipayAccount"))
						d.put(k, c.get(k));
					return d;
				}
		}
		throw new ApiException(404, "记录不存在");
	}

	/** A withdrawal (1 bank card, 2 alipay, 3 phone recharge) of whole yuan within the balance; bank and alipay not below cashMinAmount (the app checks the minimum only there; phone credit comes in fixed 10-100 yuan amounts). */
	static Object cashApply(Request r) {
		String m = AccountApi.mobile(r, "loginMobile");
		int type = r.intParam("applyType", 0);
		double amount = AccountApi.num(r, "amount");
		double min = ((JSONObject) r.server.data("config.json")).getJSONObject("sysinfo").getDoubleValue("cashMinAmount");
		JSONObject c = AccountApi.obj("sn", null, "orderNum", null, "loginMobile", m, "type", 1, "typeDesc", "提现", "status", 0, "statusDesc", "处理中",
				"amount", amount, "applyType", type, "orderFeedbackType", 0, "updateTime", BackendServer.now());
		if (type == 1) {
			String card = ContentApi.require(r, "bankCardNumber").replace(" ", "");
			if (!card.matches("\\d{12,19}"))
				throw new ApiException(400, "银行卡号格式不正确");
			c.put("bankBranch", ContentApi.require(r, "bankBranch"));
			c.put("bankCardNumber", card);
			c.put("bankCardOwner", ContentApi.require(r, "bankCardOwner"));
			c.put("hotelName", "提现到银行卡");
		} else if (type == 2) {
			c.put("alipayAccount", ContentApi.require(r, "alipayAccount"));
			c.put("bankCardOwner", ContentApi.require(r, "userName"));
			c.put("hotelName", "提现到支付宝");
		} else if (type == 3) {
			c.put("rechargePhoneNumber", AccountApi.mobile(r, "rechargePhoneNumber"));
			c.put("hotelName", "话费充值");
		} else
			throw new ApiException(400, "提现方式错误");
		if (amount <= 0 || amount != Math.rint(amount))
			throw new ApiException(400, "提现金额须为正整数");
		if (type != 3 && amount < min)
			throw new ApiException(400, "最低提现金额不得低于" + money(min) + "元");
		synchronized (r.state) {
			AccountApi.user(r.state, m);
			if (amount > r.state.cashBalance(m))
				throw new ApiException(400, "可提现余额不足");
			c.put("sn", r.state.nextId("S"));
			r.state.cash.add(c);
		}
		System.out.println("  withdrawal " + c.getString("sn") + " of " + money(amount) + " by " + m + " (type " + type + ")");
		return AccountApi.obj("message", "提现申请已提交，3~5个工作日到账", "sn", c.getString("sn"));
	}
}
