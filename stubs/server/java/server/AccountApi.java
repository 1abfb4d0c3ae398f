// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import server.BackendServer.ApiException;
import server.BackendServer.Request;

/** Part 2: SMS codes and login, push messages, feedback. */
public class AccountApi {
	private static final Random RANDOM = new Random();

	static void register(BackendServer s) {
		s.route("/v2/user/getVerifyCode.json", AccountApi::getVerifyCode);
		s.route("/v2/user/checkVerifyCode.json", AccountApi::checkVerifyCode);
		s.route("/v2/user/getPushInfo.json", AccountApi::getPushInfo);
		s.route("/v2/user/updatePushStatus.json", AccountApi::updatePushStatus);
		s.route("/v2/common/feedbackSave.json", AccountApi::feedbackSave);
	}

	/** An ordered JSON object from key, value pairs. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static String mobile(Request r, String name) {
		String m = ContentApi.require(r, name);
		if (!m.matches("1\\d{10}"))
			throw new ApiException(400, "手机号格式不正确");
		return m;
	}

	static double num(Request r, String name) {
		double d = HotelApi.num(r.param(name));
		if (Double.isNaN(d))
			throw new ApiException(400, "数值格式错误：" + name);
		return d;
	}

	/** The registered user of a mobile, else "please log in". */
	static JSONObject user(State st, String mobile) {
		JSONObject u = mobile == null ? null : st.users.get(mobile);
		if (u == null)
			throw new ApiException(401, "请先登录");
		return u;
	}

	/** Queues a message for a user or guest id (status 9 until the app fetches it). Call with the State locked. */
	static void push(State st, String userId, int objType, String title, String content, String linkId, String amount) {
		if (userId == null)
			return;
		long now = System.currentTimeMillis();
		st.pushes.add(obj("pushId", st.nextId("P"), "userId", userId, "objType", objType, "status", "9", "title", title, "content", content,
				"objLinkId", linkId, "amount", amount, "isPopup", "0", "createTime", String.valueOf(now), "updateTime", BackendServer.now()));
		System.out.println("  push to " + userId + ": " + title + " - " + content);
	}

	static Object getVerifyCode(Request r) {
		String m = mobile(r, "loginMobile");
		String code = String.format("%04d", RANDOM.nextInt(10000));
		synchronized (r.state) {
			r.state.verifyCodes.put(m, code);
		}
		System.out.println("  SMS to " + m + ": 您的验证码是" + code);
		return true;
	}

	/** Right code: the user (created on first login, with the register coupon) and counters. Wrong code: no result. */
	static Object checkVerifyCode(Request r) {
		String m = mobile(r, "loginMobile");
		State st = r.state;
		JSONObject cfg = ((JSONObject) r.server.data("config.json")).getJSONObject("sysinfo");
		synchronized (st) {
			String code = r.body.getString("signKey");
			if (code == null || !code.equals(st.verifyCodes.get(m)))
				throw new ApiException(400, "验证码错误");
			st.verifyCodes.remove(m);
			JSONObject u = st.users.get(m);
			boolean first = u == null;
			int gift = cfg.getIntValue("giveTicketForRegister");
			if (first) {
				u = obj("userId", st.nextId("U"), "loginMobile", m, "deviceId", r.body.getString("deviceId"), "createTime", BackendServer.now());
				st.users.put(m, u);
				if (gift > 0)
					CouponApi.registerCoupon(r.server, m, gift);
				for (Object o : ((JSONObject) r.server.data("coupons.json")).getJSONArray("packages")) {
					JSONObject p = (JSONObject) o;
					if (p.getBooleanValue("push") && Dates.today().compareTo(p.getString("endDate")) <= 0)
						push(st, u.getString("userId"), 8, p.getString("name"), "送您" + p.getIntValue("amount") + "元返现券礼包，点击领取", p.getString("packageCode"), p.getString("amount"));
				}
			}
			u.put("lastLogin", BackendServer.now());
			String uid = u.getString("userId");
			int max = 0;
			for (JSONObject c : st.coupons)
				if (m.equals(c.getString("userId")) && c.getIntValue("status") == 0)
					max = Math.max(max, c.getIntValue("ticketAmt"));
			boolean granted = first && gift > 0;
			return obj("userId", uid,
					"cashInfo", obj("isAlreadyUsed", false, "loginMobile", m, "pullingAmount", (int) st.cashPending(m), "cashBalanceSum", (int) st.cashBalance(m), "auditAmount", 0),
					"ticketInfo", obj("availableMax", max, "availableSum", st.availableCouponSum(m)),
					"bzxInfo", obj("isBzx", 0),
					"orderInfo", obj("uncompleteCount", st.unfinishedOrders(uid, m)),
					"pushInfo", obj("pushCount", st.unreadPushes(uid)),
					"bTicketStatus", granted, "bTicketMount", granted ? String.valueOf(gift) : "0",
					"bTicketMsg", granted ? "登录成功，送您" + gift + "元返现券" : "登录成功");
		}
	}

	/** Messages of a user or guest id: status "0" all but deleted (fetching delivers them), else that status. */
	static Object getPushInfo(Request r) {
		String uid = r.param("userId"), status = r.param("status");
		List<JSONObject> res = new ArrayList<JSONObject>();
		if (uid == null || uid.length() == 0)
			return res;
		synchronized (r.state) {
			for (JSONObject p : r.state.pushes) {
				String ps = p.getString("status");
				if (!uid.equals(p.getString("userId")) || "3".equals(ps) || !(status == null || "0".equals(status) || status.equals(ps)))
					continue;
				if ("9".equals(ps) && !"9".equals(status))
					p.put("status", "1");
				res.add(0, (JSONObject) p.clone());
			}
		}
		return res;
	}

	static Object updatePushStatus(Request r) {
		JSONArray list = r.body.getJSONArray("updatePushList");
		if (list == null)
			throw new ApiException(400, "缺少参数：updatePushList");
		synchronized (r.state) {
			for (Object o : list) {
				JSONObject u = (JSONObject) o;
				int status = u.getIntValue("status");
				if (status < 1 || status > 3)
					throw new ApiException(400, "状态错误：" + status);
				for (JSONObject p : r.state.pushes)
					if (p.getString("pushId").equals(u.getString("pushId")) && p.getString("userId").equals(u.getString("userId")) && !"3".equals(p.getString("status"))) {
						p.put("status", String.valueOf(status));
						p.put("updateTime", BackendServer.now());
					}
			}
		}
		return null;
	}

	static Object feedbackSave(Request r) {
		String content = ContentApi.require(r, "content");
		JSONObject f = obj("userId", r.param("userId"), "tel", r.param("tel"), "grade", r.param("grade"), "content", content,
				"client", r.param("clientCodeParam") + "/" + r.param("useCodeParam") + "/" + r.param("useCodeVersionParam"), "time", BackendServer.now());
		synchronized (r.state) {
			r.state.feedback.add(f);
		}
		System.out.println("  feedback from " + f.getString("userId") + " (" + f.getString("tel") + ", " + f.getString("grade") + "分): " + content);
		return null;
	}
}
