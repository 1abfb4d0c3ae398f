/*
 * Tests the backend's refusals for one logged-in user: deleting an order still open, cancelling an
 * order that was checked into while its detail was open, and requesting an invoice with a postcode
 * the backend rejects. After each refusal the test checks the message the app shows and checks
 * that the backend record is unchanged.
 */
package com.garmevex.tonight;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.garmevex.tonight.activities.GetInvoiceActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.OrderDetailActivity;
import com.garmevex.tonight.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.Dates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The error paths of the order jobs: what the backend refuses shows its message and changes nothing. */
@RunWith(AppTestRunner.class)
public class OrdersRulesTest {

	@Test
	public void refusedDeleteCancelAndInvoiceShowTheBackendsMessageAndChangeNothing() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13911110101");
		String uid = User.currentUser().getUserId();
		String open = OrderSteps.book("1006", "BAR", Dates.addDays(Dates.today(), 4), uid, "13911110101");
		// Check-in two days ahead aged by 6 days lands four days ago, so this order is on history.
		// The open order is then the only row on tonight.
		String stayed = OrderSteps.book("1006", "BAR", Dates.addDays(Dates.today(), 2), uid, "13911110101");
		OrderSteps.age(stayed, 6);
		OrderSteps.openMyOrders(main);
		ListView tonight = OrderSteps.tab(main, false);

		// an order not yet over cannot be deleted
		OrderSteps.longPressRow(tonight, 0);
		OrderSteps.dialogButton(AlertDialog.BUTTON_POSITIVE);
		// The wait is for any toast at all; the exact text, which includes the order number, is
		// compared afterwards.
		AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000, "the refusal");
		assertEquals("订单" + open + "尚未完成，不能删除", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(open), OrderSteps.orders(tonight));
		assertFalse(OrderSteps.order(open).getBooleanValue("deleted"));

		// the stay ended while the detail was open: the cancel is refused
		AppDriver.tapRow(tonight, 0);
		OrderDetailActivity d = OrderSteps.detail();
		// The backend record is changed after the detail opened, so the detail still offers cancel
		// while the backend now refuses it.
		OrderSteps.order(open).put("status", "os");
		d.findViewById(R.id.cancelBtn).performClick();
		OrderSteps.dialogButton(AlertDialog.BUTTON_POSITIVE);
		AppDriver.until(() -> "该订单已入住，不能取消".equals(AppDriver.lastToast()), 10000, "the refusal");
		assertEquals("os", OrderSteps.order(open).getString("status"));
		OrderSteps.backToMain(main);

		// a postcode the backend does not take: the form stays for another try
		AppDriver.tapRow(OrderSteps.tab(main, true), 1);
		OrderSteps.detail().findViewById(R.id.invoiceBtn).performClick();
		GetInvoiceActivity inv = AppDriver.reach(GetInvoiceActivity.class, 10000);
		((EditText) inv.findViewById(R.id.address)).setText("上海市黄浦区西藏中路1号");
		((EditText) inv.findViewById(R.id.postcode)).setText("2000");
		inv.findViewById(R.id.button).performClick();
		OrderSteps.dialogButton(AlertDialog.BUTTON_POSITIVE);
		AppDriver.until(() -> "邮编应为6位数字".equals(AppDriver.lastToast()), 10000, "the refusal");
		// The invoice form stays open for another try, and the order carries no invoice object.
		assertFalse(inv.isFinishing());
		assertNull(OrderSteps.order(stayed).get("invoice"));
	}
}
