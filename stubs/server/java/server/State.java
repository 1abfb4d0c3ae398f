// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * The backend's in-memory state. Lock the State (synchronized (state) {...}) around any change
 * or read of several collections. The records are JSONObjects whose keys are the app's field names;
 * the counters below read these keys:
 * users: {userId, loginMobile, ...}; orders: {cnfnum, userId, loginMobile, status, deleted:boolean,
 * hotelId, roomTypeCode, inDateString, outDateString, bookRoomNum, ...} (HotelApi counts the rooms of orders not cancelled);
 * coupons: {ticketUserCode, userId:the owner's mobile, status:int (0 available), ticketAmt:int, ...};
 * cash: {sn, loginMobile, type:int (0 cash-back, 1 withdrawal), status:int (0 pending, 2 failed, 3 done), amount, ...};
 * pushes: {pushId, userId, status:"9" undelivered, "1" unread, "2" read, "3" deleted, ...}.
 */
public class State {
	private int seq = 1000;
	/** deviceId → guest id (getUid). */
	public final Map<String, String> devices = new HashMap<String, String>();
	/** mobile → user. */
	public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	/** mobile → the last SMS code sent. */
	public final Map<String, String> verifyCodes = new HashMap<String, String>();
	public final List<JSONObject> orders = new ArrayList<JSONObject>();
	public final List<JSONObject> coupons = new ArrayList<JSONObject>();
	public final List<JSONObject> cash = new ArrayList<JSONObject>();
	public final List<JSONObject> pushes = new ArrayList<JSONObject>();
	public final List<JSONObject> logs = new ArrayList<JSONObject>();
	public final List<JSONObject> actions = new ArrayList<JSONObject>();
	/** user or guest id → device token. */
	public final Map<String, String> deviceTokens = new HashMap<String, String>();
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();

	/** A new id, unique within this server's life, e.g. nextId("G") = "G1001". */
	public synchronized String nextId(String prefix) {
		return prefix + (++seq);
	}

	/** The mobile of a logged-in user id, or null (guests and unknown ids). */
	public synchronized String mobileOf(String userId) {
		if (userId != null)
			for (JSONObject u : users.values())
				if (userId.equals(u.getString("userId")))
					return u.getString("loginMobile");
		return null;
	}

	private static boolean owns(JSONObject o, String userId, String mobile) {
		return userId != null && userId.equals(o.getString("userId")) || mobile != null && mobile.equals(o.getString("loginMobile"));
	}

	/** Orders of the user (by id or mobile) neither stayed, cancelled nor deleted. */
	public synchronized int unfinishedOrders(String userId, String mobile) {
		int n = 0;
		for (JSONObject o : orders)
			if (owns(o, userId, mobile) && !o.getBooleanValue("deleted") && !"os".equals(o.getString("status")) && !"c".equals(o.getString("status")))
				n++;
		return n;
	}

	/** The sum of the mobile's available coupons (status 0). */
	public synchronized int availableCouponSum(String mobile) {
		int n = 0;
		for (JSONObject c : coupons)
			if (mobile != null && mobile.equals(c.getString("userId")) && c.getIntValue("status") == 0)
				n += c.getIntValue("ticketAmt");
		return n;
	}

	/** Withdrawable balance: finished cash-backs less withdrawals not failed. */
	public synchronized double cashBalance(String mobile) {
		double n = 0;
		for (JSONObject c : cash)
			if (mobile != null && mobile.equals(c.getString("loginMobile"))) {
				int type = c.getIntValue("type"), status = c.getIntValue("status");
				if (type == 0 && status == 3)
					n += c.getDoubleValue("amount");
				else if (type == 1 && status != 2)
					n -= c.getDoubleValue("amount");
			}
		return n;
	}

	/** Pending cash-backs (type 0, status 0). */
	public synchronized double cashPending(String mobile) {
		double n = 0;
		for (JSONObject c : cash)
			if (mobile != null && mobile.equals(c.getString("loginMobile")) && c.getIntValue("type") == 0 && c.getIntValue("status") == 0)
				n += c.getDoubleValue("amount");
		return n;
	}

	/** Unread (delivered, status "1") or undelivered ("9") pushes of a user or guest id. */
	public synchronized int unreadPushes(String userId) {
		int n = 0;
		for (JSONObject p : pushes)
			if (userId != null && userId.equals(p.getString("userId")) && ("1".equals(p.getString("status")) || "9".equals(p.getString("status"))))
				n++;
		return n;
	}
}
