/*
 * Tests the coupon screens against the backend. It covers the usable page and the used/expired
 * page, the usage popup, details opened from the list and from the notification center, and
 * claiming a pushed coupon package. Each test logs in its own mobile, which the backend gives one
 * register coupon. Helpers read coupons straight from State, filtered by userId. Pager pages are
 * found by their fragment tags once the pager has created them.
 */
package com.garmevex.tonight;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.CouponDetailActivity;
import com.garmevex.tonight.activities.GetCouponActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.domain.DescriptionManager;
import com.garmevex.tonight.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My coupons, coupon detail, a pushed coupon package (jobs.md F5, F6, F7). */
@RunWith(AppTestRunner.class)
public class CouponJobsTest {
	/**
	 * A push of objType 8 opens GetCouponActivity, and each coupon the package grants carries
	 * packageCode NEW2014, which packageCoupons counts.
	 */
	private static final String PACKAGE_PUSH = "{\"pushId\":\"P9\",\"objType\":8,\"title\":\"新人礼包\",\"content\":\"送您50元返现券礼包，点击领取\",\"objLinkId\":\"NEW2014\",\"amount\":\"50\"}";

	@Test
	public void myCouponsShowBothTabsTheUsagePopupAndADetail() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13800138020");
		// Runs before the menu opens, so the list loads both the register coupon and its expired
		// copy.
		expireACopyOfTheRegisterCoupon("13800138020");
		AppDriver.tapMenuRow(main, 2);
		ListView available = couponList(main, 0), old = couponList(main, 1);
		AppDriver.until(() -> available.getAdapter().getCount() > 0, 20000, "the coupons");
		// The usable page holds only the register coupon, and the other page holds only the
		// expired copy.
		assertEquals(1, available.getAdapter().getCount());
		assertEquals(1, old.getAdapter().getCount());
		// getView builds row 0 afresh, and its texts come in view order: amount first, then the
		// date ending in 到期.
		List<String> row = AppDriver.texts(available.getAdapter().getView(0, null, available));
		assertEquals("￥30", row.get(0));
		assertTrue(row.get(1), row.get(1).endsWith("到期"));
		assertTrue(AppDriver.texts(old.getAdapter().getView(0, null, old)).contains("已过期"));

		couponPage(main, 0).findViewById(R.id.usage).performClick();
		AppDriver.idle(200);
		PopupWindow usage = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(usage.isShowing());
		assertTrue(AppDriver.texts(usage.getContentView()).contains(DescriptionManager.defaultManager().getMyTicketDesc()));
		usage.getContentView().findViewById(R.id.close).performClick();
		assertFalse(usage.isShowing());

		AppDriver.tapRow(available, 0);
		CouponDetailActivity detail = AppDriver.reach(CouponDetailActivity.class, 10000);
		List<String> shown = AppDriver.texts(detail.getWindow().getDecorView());
		// The detail shows the same date as the list row, without the 到期 suffix.
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("￥30", "可用", row.get(1).replace("到期", ""),
				"新用户注册返现券：订单满100元可用，有效期30天")));
	}

	@Test
	public void couponDetailByCodeFromTheNotificationCenter() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13800138021");
		AppDriver.tapMenuRow(main, 5);
		ListView notes = (ListView) AccountSteps.menuScreen(main, "通知中心").findViewById(R.id.listView);
		AppDriver.until(() -> notes.getAdapter() != null && notes.getAdapter().getCount() > 1, 20000, "the notifications");
		AccountSteps.tapRowShowing(notes, "30元返现券");
		CouponDetailActivity detail = AppDriver.reach(CouponDetailActivity.class, 10000);
		AppDriver.until(() -> AppDriver.texts(detail.getWindow().getDecorView()).contains("可用"), 20000, "the coupon's detail");
		// The register coupon is the user's first coupon in the backend's list.
		JSONObject coupon = coupons("13800138021").get(0);
		List<String> shown = AppDriver.texts(detail.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains(coupon.getString("endDate")));
		assertTrue(shown.toString(), shown.contains("新用户注册返现券：订单满100元可用，有效期30天"));
		// This detail shows the amount as ￥30.0, unlike the list's ￥30.
		assertTrue(shown.toString(), shown.contains("￥30.0"));
	}

	@Test
	public void aPushedPackageIsClaimedFromTheNotificationCenter() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13800138022");
		AppDriver.tapMenuRow(main, 2);
		ListView available = couponList(main, 0);
		AppDriver.until(() -> available.getAdapter().getCount() == 1, 20000, "the register coupon");
		assertTrue(AppDriver.texts(couponPage(main, 1)).contains("没有已用/过期返现券"));
		AppDriver.tapMenuRow(main, 5);
		ListView notes = (ListView) AccountSteps.menuScreen(main, "通知中心").findViewById(R.id.listView);
		AppDriver.until(() -> notes.getAdapter() != null && notes.getAdapter().getCount() > 1, 20000, "the notifications");
		AccountSteps.tapRowShowing(notes, "礼包");
		GetCouponActivity claim = AppDriver.reach(GetCouponActivity.class, 10000);
		assertTrue(AppDriver.texts(claim.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("￥50", "成功入住即返￥50")));

		claim.findViewById(R.id.btn_receive).performClick();
		// The claim activity finishes itself once the backend has answered.
		AppDriver.until(claim::isFinishing, 20000, "the claim");
		assertEquals(claim.getString(R.string.add_coupon_success), AppDriver.lastToast());
		// Three coupons: the register one plus the package's two.
		assertEquals(3, coupons("13800138022").size());
		// Tapping the menu row again after settling makes the list show the new count.
		AppDriver.settle();
		AppDriver.tapMenuRow(main, 2);
		AppDriver.until(() -> available.getAdapter().getCount() == 3, 20000, "the refreshed coupon list");
	}

	@Test
	public void aPushedPackageLogsAGuestInFirst() {
		AppDriver.startToHotelList();
		// No one is logged in, so the claim screen asks for a mobile and a code before it can
		// claim.
		GetCouponActivity claim = (GetCouponActivity) AppDriver.open(AccountSteps.pushNotification(PACKAGE_PUSH));
		claim.findViewById(R.id.btn_receive).performClick();
		AppDriver.idle(300);
		View screen = claim.getWindow().getDecorView();
		AccountSteps.type(screen, R.id.mobile, "13800138023");
		claim.findViewById(R.id.btn_reset_passwd).performClick();
		// The code is read from the backend's record of codes it has sent.
		AppDriver.until(() -> AppDriver.backend().lastVerifyCode("13800138023") != null, 20000, "the SMS code");
		AppDriver.dismissDialogs();
		// The SMS code goes into the password field.
		AccountSteps.type(screen, R.id.password, AppDriver.backend().lastVerifyCode("13800138023"));
		claim.findViewById(R.id.loginBtn).performClick();
		AppDriver.until(claim::isFinishing, 20000, "log-in and the claim");
		// Log-in and claim happen in one submit; afterwards the current user is the new mobile.
		assertEquals("13800138023", User.currentUser().getMobile());
		assertEquals(claim.getString(R.string.add_coupon_success), AppDriver.lastToast());
		assertEquals(2, packageCoupons("13800138023", "NEW2014"));
	}

	@Test
	public void claimingAPackageTwiceShowsTheServersReason() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13800138024");
		// Both passes open the same push. The second claim is refused, so the count stays at the
		// first claim's two.
		for (int i = 0; i < 2; i++) {
			GetCouponActivity claim = (GetCouponActivity) AppDriver.open(AccountSteps.pushNotification(PACKAGE_PUSH));
			claim.findViewById(R.id.btn_receive).performClick();
			AppDriver.until(claim::isFinishing, 20000, "the claim");
			AppDriver.settle();
		}
		assertEquals("您已领取过该礼包", AppDriver.lastToast());
		assertEquals(2, packageCoupons("13800138024", "NEW2014"));
	}

	private static View couponPage(MainActivity main, int page) {
		// The tag is "android:switcher:" plus the pager id and the position. It exists only after
		// the pager has created that page, hence the wait.
		AppDriver.until(() -> main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.coupon_pager + ":" + page) != null,
				10000, "coupon page " + page);
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.coupon_pager + ":" + page).getView();
	}

	private static ListView couponList(MainActivity main, int page) {
		return (ListView) couponPage(main, page).findViewById(R.id.listView);
	}

	/**
	 * Matching coupons are copied into a new list under the lock, so callers loop over a list the
	 * backend does not change.
	 */
	private static List<JSONObject> coupons(String mobile) {
		State st = AppDriver.backend().state;
		List<JSONObject> out = new ArrayList<JSONObject>();
		synchronized (st) {
			for (JSONObject c : st.coupons)
				if (mobile.equals(c.getString("userId")))
					out.add(c);
		}
		return out;
	}

	/**
	 * Counts the user's coupons whose packageCode equals packageCode.
	 */
	private static int packageCoupons(String mobile, String packageCode) {
		int n = 0;
		for (JSONObject c : coupons(mobile))
			if (packageCode.equals(c.getString("packageCode")))
				n++;
		return n;
	}

	/** Backend data: the user also holds a coupon like the register one that ended last month. */
	private static void expireACopyOfTheRegisterCoupon(String mobile) {
		State st = AppDriver.backend().state;
		// The start is 60 days and the end 30 days before today, with times 00:00:00 and 23:59:59,
		// so the copy has ended.
		String start = LocalDate.now().minusDays(60) + " 00:00:00", end = LocalDate.now().minusDays(30) + " 23:59:59";
		synchronized (st) {
			// The coupon, its rule list and the first rule are cloned one by one, so every put and
			// set below acts on a clone.
			JSONObject c = (JSONObject) coupons(mobile).get(0).clone();
			JSONArray rules = (JSONArray) c.getJSONArray("ticketRules").clone();
			JSONObject rule = (JSONObject) rules.getJSONObject(0).clone();
			rule.put("startDate", start);
			rule.put("endDate", end);
			rules.set(0, rule);
			c.put("ticketRules", rules);
			// A new ticketUserCode from st.nextId keeps the copy apart from the original coupon.
			c.put("ticketUserCode", st.nextId("TU"));
			c.put("startDate", start);
			c.put("endDate", end);
			// coupons(mobile) above took st's lock again inside this block, which Java's reentrant
			// monitors allow.
			st.coupons.add(c);
		}
	}
}
