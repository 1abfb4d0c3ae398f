// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import server.BackendServer.ApiException;
import server.BackendServer.Request;

/**
 * Part 2: booking and orders. Statuses (config/Constant.java): LMBAR (prepaid) w wait-to-pay, s paid,
 * os stayed, c cancelled; the pay-at-hotel rates wc wait-confirm, s confirmed, os stayed, c cancelled.
 * A pay-at-hotel order is confirmed at once by an instant-confirm hotel, else 30 minutes after booking;
 * once the stay is over a confirmed or paid order becomes os (with a coupon: a cash-back record) and an
 * unpaid one is cancelled. settle() applies these rules before every request.
 */
public class OrderApi {
	static final long CONFIRM_MS = 30 * 60 * 1000L;
	static final String[] BANKS = { "工商银行", "建设银行", "农业银行", "中国银行", "招商银行", "交通银行" };

	static void register(BackendServer s) {
		s.route("/v2/deal/orderCreate.json", OrderApi::orderCreate);
		s.route("/v2/content/getBanks.json", OrderApi::getBanks);
		s.route("/v2/deal/checkCreditCard.json", r -> checkCard(r.body));
		s.route("/v2/content/orderList.json", OrderApi::orderList);
		s.route("/v2/content/visitorOrderList.json", OrderApi::visitorOrderList);
		s.route("/v2/content/orderDetails.json", r -> {
			synchronized (r.state) {
				return detail(find(r, r.param("orderNum")));
			}
		});
		s.route("/v2/deal/orderCancel.json", OrderApi::orderCancel);
		s.route("/v2/deal/payInfo.json", OrderApi::payInfo);
		s.route("/v2/deal/paySuccessNotifyApp.json", OrderApi::paySuccess);
		s.route("/v2/deal/orderDelete.json", OrderApi::orderDelete);
		s.route("/v2/deal/invoiceSave.json", OrderApi::invoiceSave);
		s.route("/v2/deal/orderFeedback.json", OrderApi::orderFeedback);
	}

	static boolean prepaid(JSONObject o) {
		return "LMBAR".equals(o.getString("priceCode"));
	}

	static String statusDesc(JSONObject o) {
		String s = o.getString("status");
		if ("c".equals(s))
			return "已取消";
		if ("os".equals(s))
			return "已入住";
		if (prepaid(o))
			return "s".equals(s) ? "已支付" : "pc".equals(s) ? "支付确认中" : "待支付";
		return "s".equals(s) ? "已确认" : "待确认";
	}

	/** Sets an order's status and tells its owner. Call with the State locked. */
	static void change(State st, JSONObject o, String status, String why) {
		o.put("status", status);
		o.put("updateTime", BackendServer.now());
		AccountApi.push(st, o.getString("userId"), 4, "订单" + statusDesc(o), o.getString("hotelName") + "订单" + o.getString("cnfnum") + why, o.getString("cnfnum"), null);
	}

	/** Gives an order's coupon back. Call with the State locked. */
	static void release(State st, JSONObject o) {
		for (JSONObject c : st.coupons)
			if (o.getString("cnfnum").equals(c.getString("orderNum"))) {
				c.remove("orderNum");
				c.put("status", CouponApi.status(c));
			}
	}

	/** Moves orders, cash-backs and coupons on with time. */
	static void settle(State st) {
		String tonight = Dates.tonight();
		long now = System.currentTimeMillis();
		synchronized (st) {
			for (JSONObject o : st.orders) {
				String s = o.getString("status");
				boolean over = tonight.compareTo(o.getString("outDateString")) >= 0;
				if ("wc".equals(s) && now - o.getLongValue("createMs") >= CONFIRM_MS)
					change(st, o, s = "s", "已被酒店确认");
				if (over && prepaid(o) && ("w".equals(s) || "o".equals(s))) {
					change(st, o, "c", "未支付，已自动取消");
					release(st, o);
				} else if (over && "s".equals(s)) {
					change(st, o, "os", "已离店，感谢入住");
					if (!prepaid(o) && o.getDoubleValue("realUseTicketAmt") > 0 && o.getString("loginMobile") != null) {
						JSONObject c = AccountApi.obj("sn", st.nextId("S"), "orderNum", o.getString("cnfnum"), "loginMobile", o.getString("loginMobile"),
								"type", 0, "typeDesc", "返现", "status", 0, "statusDesc", "返现审核中", "amount", o.getDoubleValue("realUseTicketAmt"),
								"hotelName", o.getString("hotelName"), "applyType", 0, "orderFeedbackType", 0, "updateTime", BackendServer.now(),
								"outDate", o.getString("outDateString"));
						st.cash.add(c);
						AccountApi.push(st, o.getString("userId"), 5, "返现审核中", o.getString("hotelName") + "订单返现" + c.getIntValue("amount") + "元正在审核",
								c.getString("sn"), CouponApi.money(c.getDoubleValue("amount")));
					}
				}
			}
			for (JSONObject c : st.cash)
				if (c.getIntValue("type") == 0 && c.getIntValue("status") == 0 && tonight.compareTo(c.getString("outDate")) > 0) {
					c.put("status", 3);
					c.put("statusDesc", "已返现");
					c.put("updateTime", BackendServer.now());
					JSONObject u = st.users.get(c.getString("loginMobile"));
					AccountApi.push(st, u == null ? null : u.getString("userId"), 5, "返现到账", c.getString("hotelName") + "订单返现" + c.getIntValue("amount") + "元已存入您的账户",
							c.getString("sn"), CouponApi.money(c.getDoubleValue("amount")));
				}
			for (JSONObject c : st.coupons)
				c.put("status", CouponApi.status(c));
		}
	}

	static boolean luhn(String digits) {
		int sum = 0;
		for (int i = digits.length() - 1, k = 0; i >= 0; i--, k++) {
			int d = digits.charAt(i) - '0';
			if (k % 2 == 1 && (d *= 2) > 9)
				d -= 9;
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** Validates a card guarantee (CheckCreditCardRQ fields). */
	static Object checkCard(JSONObject b) {
		int bank = b.getIntValue("bank");
		if (bank < 1 || bank > BANKS.length)
			throw new ApiException(400, "请选择银行");
		String card = b.getString("creditCard") == null ? "" : b.getString("creditCard").replace(" ", "");
		if (!card.matches("\\d{13,19}") || !luhn(card))
			throw new ApiException(400, "信用卡卡号无效");
		String valid = b.getString("validityPeriod");
		if (valid == null || !valid.matches("\\d{4}-\\d{1,2}") || Integer.parseInt(valid.substring(5)) < 1 || Integer.parseInt(valid.substring(5)) > 12)
			throw new ApiException(400, "信用卡有效期格式不正确");
		Calendar now = Calendar.getInstance();
		if (Integer.parseInt(valid.substring(0, 4)) * 12 + Integer.parseInt(valid.substring(5)) < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
			throw new ApiException(400, "信用卡已过期");
		if (b.getString("cvv2") == null || !b.getString("cvv2").matches("\\d{3}"))
			throw new ApiException(400, "安全码应为卡背面3位数字");
		if (b.getString("userName") == null || b.getString("userName").trim().length() == 0)
			throw new ApiException(400, "请填写持卡人姓名");
		String id = b.getString("credentialsNum") == null ? "" : b.getString("credentialsNum").replace(" ", "");
		if (b.getIntValue("credentialsType") != 1 || !id.matches("\\d{17}[\\dXx]"))
			throw new ApiException(400, "请填写18位身份证号码");
		return null;
	}

	static Object getBanks(Request r) {
		List<JSONObject> banks = new ArrayList<JSONObject>();
		for (int i = 0; i < BANKS.length; i++)
			banks.add(AccountApi.obj("code", i + 1, "name", BANKS[i]));
		return AccountApi.obj("banks", banks, "credentials", Arrays.asList(AccountApi.obj("code", 1, "name", "身份证")));
	}

	static Object orderCreate(Request r) {
		BackendServer s = r.server;
		State st = r.state;
		JSONObject b = r.body;
		JSONObject h = HotelApi.hotel(s, ContentApi.require(r, "hotelId"));
		String in = ContentApi.require(r, "inDateString"), out = ContentApi.require(r, "outDateString");
		Dates.checkStay(in, out);
		String roomCode = ContentApi.require(r, "roomTypeCode"), priceCode = ContentApi.require(r, "priceCode"), uid = ContentApi.require(r, "userId");
		String guest = r.param("guestNames") != null ? ContentApi.require(r, "guestNames") : ContentApi.require(r, "contactName");
		String tel = AccountApi.mobile(r, "contactTel"), mobile = b.getString("loginMobile");
		if (mobile != null && mobile.length() == 0)
			mobile = null;
		int rooms = b.getIntValue("bookRoomNum");
		if (rooms < 1)
			throw new ApiException(400, "请选择房间数");
		boolean gua = b.getString("creditCard") != null && b.getString("creditCard").length() > 0;
		if (gua)
			checkCard(b);
		synchronized (st) {
			if (mobile != null && !uid.equals(AccountApi.user(st, mobile).getString("userId")) || mobile == null && !st.devices.containsValue(uid))
				throw new ApiException(401, "用户身份无效，请重新登录");
			JSONObject plan = null;
			for (JSONObject p : HotelApi.roomPlans(s, h, in, out))
				if (roomCode.equals(p.getString("roomCode")) && priceCode.equals(p.getString("priceCode")))
					plan = p;
			if (plan == null)
				throw new ApiException(404, "房型不存在");
			boolean lm = plan.getBooleanValue("isLmRoom");
			if (!plan.getBooleanValue("status"))
				throw new ApiException(400, lm && plan.getIntValue("saleCount") > 0 ? "今夜特价房仅限当晚入住一晚" : "该房型已满房");
			if (rooms > plan.getIntValue("saleCount"))
				throw new ApiException(400, "该房型仅剩" + plan.getIntValue("saleCount") + "间");
			double each = plan.getDoubleValue("totalPrice"), total = each * rooms, sent = HotelApi.num(b.getString("bookPrice"));
			if (!Double.isNaN(sent) && Math.abs(sent - each) > 0.001)
				throw new ApiException(400, "房价已变动，请重新查询");
			JSONObject g = plan.getJSONObject("guaInfo");
			String hold = g.getString("resvGuaHoldTime");
			boolean late = in.equals(Dates.tonight()) && (Dates.isDawn() || new SimpleDateFormat("HH:mm").format(Dates.now()).compareTo(hold) > 0);
			if (!gua && (g.getBooleanValue("isForceGua") || g.getBooleanValue("isRoomCountGua") && rooms >= g.getIntValue("roomCount")
					|| g.getBooleanValue("isArriveTimeGua") && late))
				throw new ApiException(400, "该订单需信用卡担保");
			JSONObject coupon = null;
			String code = b.getString("ticketUsercode");
			if (code != null && code.length() > 0) {
				for (JSONObject c : st.coupons)
					if (code.equals(c.getString("ticketUserCode")))
						coupon = c;
				String why = coupon == null ? "返现券不存在" : CouponApi.unusable(coupon, mobile, total, h.getString("cityId"), h.getString("hotelId"), priceCode);
				if (why != null)
					throw new ApiException(400, why);
			}
			String cnfnum = Dates.today().replace("-", "").substring(2) + st.nextId("");
			boolean prepaid = "LMBAR".equals(priceCode);
			String resv = g.getString("resvStatus");
			int ticket = coupon == null ? 0 : coupon.getIntValue("ticketAmt");
			String card = b.getString("creditCard");
			JSONObject o = AccountApi.obj("cnfnum", cnfnum, "userId", uid, "loginMobile", mobile, "status", prepaid ? "w" : "1".equals(resv) ? "s" : "wc",
					"deleted", false, "hotelId", h.getString("hotelId"), "hotelName", h.getString("name"), "hotelAddress", h.getString("addr"),
					"hotelLatitude", h.getDoubleValue("lat"), "hotelLongitude", h.getDoubleValue("lng"), "cityId", h.getString("cityId"),
					"roomTypeCode", roomCode, "roomName", plan.getString("roomName"), "priceCode", priceCode, "inDateString", in, "outDateString", out,
					"bookRoomNum", rooms, "bookPrice", CouponApi.money(each), "price", plan.getDoubleValue("price"), "total", total,
					"breakfastNum", plan.getIntValue("breakfastNum"), "hasNet", plan.getBooleanValue("hasNet"), "chargeDesc", plan.getString("chargeDesc"),
					"isLmRoom", lm, "resvStatus", resv, "isGua", gua, "card", gua ? "**** " + card.substring(card.length() - 4) : null, "holdTime", hold,
					"resvGuaDesc", g.getString("resvGuaDesc"), "resvCxlDesc", g.getString("resvCxlDesc"), "guestName", guest,
					"contactName", b.getString("contactName"), "contactTel", tel, "bookPersonTel", b.getString("bookPersonTel"),
					"ticketUsercode", coupon == null ? null : code, "ticketAmt", ticket, "realUseTicketAmt", Math.min(ticket, total),
					"proDesc", lm ? h.getString("promo") : null, "memo1", b.getString("bookRemark"), "bookDate", Dates.today(),
					"createTime", BackendServer.now(), "createMs", System.currentTimeMillis());
			st.orders.add(o);
			if (coupon != null) {
				coupon.put("orderNum", cnfnum);
				coupon.put("status", 3);
			}
			AccountApi.push(st, uid, 4, "订单" + statusDesc(o), h.getString("name") + "订单" + cnfnum + "已提交，" + in + "入住" + rooms + "间" + plan.getString("roomName"), cnfnum, null);
			System.out.println("  order " + cnfnum + " " + h.getString("name") + " " + roomCode + " " + in + "~" + out + " x" + rooms + " status " + o.getString("status"));
			return AccountApi.obj("status", o.getString("status"), "statusDesc", statusDesc(o), "cnfnum", cnfnum, "loginmobile", mobile, "priceCode", priceCode,
					"resvStatus", resv, "isGua", gua);
		}
	}

	/** What the guest pays: prepaid orders less the coupon. */
	static double pays(JSONObject o) {
		return prepaid(o) ? Math.max(0, o.getDoubleValue("total") - o.getIntValue("ticketAmt")) : o.getDoubleValue("total");
	}

	static boolean invoiceable(JSONObject o) {
		String s = o.getString("status");
		return o.get("invoice") == null && !"c".equals(s) && !(prepaid(o) && ("w".equals(s) || "o".equals(s)));
	}

	static JSONObject listItem(JSONObject o) {
		return AccountApi.obj("cnfnum", o.getString("cnfnum"), "outcnfnum", "", "hotelName", o.getString("hotelName"), "hotelId", o.getString("hotelId"),
				"bookDate", o.getString("inDateString"), "totalPrice", pays(o), "cityId", o.getString("cityId"), "status", o.getString("status"),
				"statusDesc", statusDesc(o), "priceCode", o.getString("priceCode"), "isNeedSurvey", false, "roomName", o.getString("roomName"),
				"rooms", o.getString("bookRoomNum"));
	}

	static JSONObject detail(JSONObject o) {
		boolean prepaid = prepaid(o);
		String hold = o.getString("holdTime");
		return AccountApi.obj("status", o.getString("status"), "statusDesc", statusDesc(o), "hotelId", o.getString("hotelId"), "hotelName", o.getString("hotelName"),
				"hotelAddress", o.getString("hotelAddress"), "bookDate", o.getString("bookDate"), "inDate", o.getString("inDateString"),
				"outDate", o.getString("outDateString"), "cnfnum", o.getString("cnfnum"), "rooms", o.getIntValue("bookRoomNum"), "totalPrice", pays(o),
				"roomName", o.getString("roomName"), "roomCode", o.getString("roomTypeCode"), "priceCode", o.getString("priceCode"),
				"isReserve", "1".equals(o.getString("resvStatus")) ? 1 : 0, "isNetwork", o.getBooleanValue("hasNet"), "breakfastNum", o.getIntValue("breakfastNum"),
				"chargeDesc", o.getString("chargeDesc"), "guestName", o.getString("guestName"),
				"arriveTime", o.getBooleanValue("isGua") ? "信用卡担保，房间保留至次日04:00" : prepaid ? (o.getString("status").matches("o?s") ? "已预付，房间整晚保留" : "支付后房间整晚保留") : "请于入住当日" + hold + "前到店",
				"contactName", o.getString("contactName"), "contactPhone", o.getString("contactTel"), "invoiceFlg", invoiceable(o),
				"ticketUsercode", o.getString("ticketUsercode"), "ticketAmt", o.getIntValue("ticketAmt"), "realUseTicketAmt", o.getDoubleValue("realUseTicketAmt"),
				"cancelTime", prepaid ? null : o.getString("inDateString") + " " + hold, "isGua", o.getBooleanValue("isGua"),
				"resvGuaDesc", o.getString("resvGuaDesc"), "resvCxlDesc", o.getString("resvCxlDesc"),
				"specialWarn", o.getBooleanValue("isLmRoom") ? "今夜特价房仅限当晚入住，不可改期" : null, "orderFeedbackType", 0,
				"proDesc", o.getString("proDesc"), "proContent", o.getString("proDesc"), "memo1", o.getString("memo1"), "mileStone", 0,
				"isNeedSurvey", false, "bookPersonPhone", o.getString("bookPersonTel"), "hotelLongitude", o.getDoubleValue("hotelLongitude"),
				"hotelLatitude", o.getDoubleValue("hotelLatitude"), "payMethodDesc", prepaid ? "在线预付" : "到店付款", "payMethod", prepaid ? 1 : 0,
				"bookSource", "ANDROID", "listPriceInfo", o.getString("inDateString") + "起每晚￥" + CouponApi.money(o.getDoubleValue("price")),
				"orderCancelTime", o.getString("orderCancelTime"), "bookPrice", o.getString("bookPrice"));
	}

	/** The order of that number owned by the request's loginMobile or userId. */
	static JSONObject find(Request r, String cnfnum) {
		String m = r.param("loginMobile"), uid = r.param("userId");
		if (cnfnum == null || cnfnum.length() == 0)
			throw new ApiException(400, "缺少参数：orderNum");
		synchronized (r.state) {
			for (JSONObject o : r.state.orders)
				if (cnfnum.equals(o.getString("cnfnum"))
						&& (m != null && m.length() > 0 && m.equals(o.getString("loginMobile")) || uid != null && uid.length() > 0 && uid.equals(o.getString("userId"))))
					return o;
		}
		throw new ApiException(404, "订单不存在");
	}

	/** The newest first, one page (pageNo from 1, pageSize 10 unless sent). */
	static List<JSONObject> page(Request r, List<JSONObject> found) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject o : found)
			items.add(0, listItem(o));
		return r.page(items, r.intParam("pageNo", 1), r.intParam("pageSize", 10));
	}

	static Object orderList(Request r) {
		String m = r.param("loginMobile"), monthAgo = Dates.addDays(Dates.today(), -30);
		boolean older = "-1".equals(r.param("chooseMonth"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (r.state) {
			for (JSONObject o : r.state.orders)
				if (m != null && m.equals(o.getString("loginMobile")) && !o.getBooleanValue("deleted") && (!older || o.getString("inDateString").compareTo(monthAgo) < 0))
					found.add(o);
		}
		return page(r, found);
	}

	static Object visitorOrderList(Request r) {
		String uid = ContentApi.require(r, "userId");
		List<String> nums = Arrays.asList(ContentApi.require(r, "orderNums").split("\\s*,\\s*"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (r.state) {
			for (JSONObject o : r.state.orders)
				if (uid.equals(o.getString("userId")) && nums.contains(o.getString("cnfnum")) && !o.getBooleanValue("deleted"))
					found.add(o);
		}
		return page(r, found);
	}

	/** Prepaid orders while unpaid, the others while waiting for or holding the hotel's confirmation. */
	static Object orderCancel(Request r) {
		synchronized (r.state) {
			JSONObject o = find(r, r.param("orderNum"));
			String s = o.getString("status");
			if (prepaid(o) ? !("w".equals(s) || "o".equals(s)) : !("wc".equals(s) || "s".equals(s)))
				throw new ApiException(400, "该订单" + statusDesc(o) + "，不能取消");
			o.put("orderCancelTime", BackendServer.now());
			change(r.state, o, "c", "已取消");
			release(r.state, o);
		}
		return null;
	}

	/** The caller's order of the request's orderNum, refused unless it is prepaid and waits to pay. Call with the State locked. */
	static JSONObject unpaid(Request r) {
		JSONObject o = find(r, r.param("orderNum"));
		String s = o.getString("status");
		if (!prepaid(o) || !("w".equals(s) || "o".equals(s)))
			throw new ApiException(400, "该订单" + statusDesc(o) + "，无需支付");
		return o;
	}

	/** Signs the payment of an unpaid order for the amount it costs; the signKey is kept for paySuccessNotifyApp. */
	static Object payInfo(Request r) throws Exception {
		String method = ContentApi.require(r, "payMethod");
		double amount = AccountApi.num(r, "amount");
		synchronized (r.state) {
			JSONObject o = unpaid(r);
			if (Math.abs(amount - pays(o)) > 0.001)
				throw new ApiException(400, "支付金额应为" + CouponApi.money(pays(o)) + "元");
			byte[] d = java.security.MessageDigest.getInstance("MD5").digest((o.getString("cnfnum") + "|" + amount + "|" + method + "|" + System.nanoTime()).getBytes("UTF-8"));
			String sign = String.format("%032x", new java.math.BigInteger(1, d));
			o.put("paySign", sign);
			return AccountApi.obj("signKey", sign, "isSuccess", "Y");
		}
	}

	/** The payment service took the signed payment: the order is paid. */
	static Object paySuccess(Request r) {
		synchronized (r.state) {
			JSONObject o = unpaid(r);
			if (o.getString("paySign") == null || !o.getString("paySign").equals(r.body.getString("signKey")))
				throw new ApiException(400, "支付信息无效");
			o.remove("paySign");
			o.put("payMethod", r.param("payMethod"));
			change(r.state, o, "s", "已支付成功");
		}
		return null;
	}

	/** Hides stayed or cancelled orders from the user's lists. */
	static Object orderDelete(Request r) {
		String m = AccountApi.mobile(r, "loginMobile");
		JSONArray nums = r.body.getJSONArray("orderNums");
		if (nums == null || nums.isEmpty())
			throw new ApiException(400, "缺少参数：orderNums");
		synchronized (r.state) {
			List<JSONObject> del = new ArrayList<JSONObject>();
			for (Object n : nums) {
				JSONObject o = find(r, String.valueOf(n));
				if (!"os".equals(o.getString("status")) && !"c".equals(o.getString("status")))
					throw new ApiException(400, "订单" + n + "尚未完成，不能删除");
				del.add(o);
			}
			for (JSONObject o : del)
				o.put("deleted", true);
			System.out.println("  " + m + " deleted orders " + nums);
		}
		return null;
	}

	/** One invoice per order, for the amount paid. */
	static Object invoiceSave(Request r) {
		JSONObject inv = AccountApi.obj("receiverName", ContentApi.require(r, "receiverName"), "invoiceHead", ContentApi.require(r, "invoiceHead"),
				"contractTel", ContentApi.require(r, "contractTel"), "invoiceAddr", ContentApi.require(r, "invoiceAddr"),
				"invoiceBody", r.param("invoiceBody"), "zipcode", r.param("zipcode"), "invoiceAmount", AccountApi.num(r, "invoiceAmount"), "time", BackendServer.now());
		if (inv.getString("zipcode") != null && !inv.getString("zipcode").matches("\\d{6}"))
			throw new ApiException(400, "邮编应为6位数字");
		synchronized (r.state) {
			JSONObject o = find(r, r.param("cnfnum"));
			if (o.get("invoice") != null)
				throw new ApiException(400, "该订单已申请过发票");
			if (!invoiceable(o))
				throw new ApiException(400, "该订单不能开具发票");
			if (Math.abs(inv.getDoubleValue("invoiceAmount") - pays(o)) > 0.001)
				throw new ApiException(400, "发票金额应为" + CouponApi.money(pays(o)) + "元");
			o.put("invoice", inv);
		}
		System.out.println("  invoice for " + r.param("cnfnum") + ": " + inv);
		return null;
	}

	/** An appeal (the room number stayed in) against a refused cash-back of the user's order. */
	static Object orderFeedback(Request r) {
		String num = ContentApi.require(r, "orderNum"), content = ContentApi.require(r, "content");
		synchronized (r.state) {
			String m = r.state.mobileOf(r.param("userId"));
			for (JSONObject c : r.state.cash)
				if (c.getIntValue("type") == 0 && num.equals(c.getString("orderNum")) && m != null && m.equals(c.getString("loginMobile"))) {
					if (c.getIntValue("orderFeedbackType") != 1)
						throw new ApiException(400, "该返现无需申诉或已申诉");
					c.put("orderFeedbackType", 2);
					c.put("appeal", content);
					c.put("updateTime", BackendServer.now());
					System.out.println("  cash-back appeal for " + num + ": " + content);
					return null;
				}
		}
		throw new ApiException(404, "返现记录不存在");
	}
}
