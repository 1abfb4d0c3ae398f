/*
 * Runs the cash-back screens end to end against the backend: balance and pending rows, history and
 * details, appeals and withdrawals. Each test logs in its own mobile, so the records it seeds with
 * CashBackSteps belong to that user alone. Screens and dialogs are compared as their texts joined
 * with "|". A seed shows only once the screen is opened or resumed after it, which is why resume
 * follows a later seed. Backend state is checked after each action.
 */
package com.garmevex.tonight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.CashApplyActivity;
import com.garmevex.tonight.activities.CashBackDetailActivity;
import com.garmevex.tonight.activities.CashBackHistoryActivity;
import com.garmevex.tonight.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static com.garmevex.tonight.CashBackSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cash-back (menu 我的现金余额): balance and pending cash-back, history and details, the appeal of a
 * refused cash-back and the withdrawal as phone credit, each from the launcher against the backend.
 * The records arise in the backend's state as its order settling makes them.
 */
@RunWith(AppTestRunner.class)
public class CashBackJobsTest {
	/**
	 * Per CashBackSteps.cashBack, a PAST out-date makes a record due for payout, while a FUTURE
	 * one keeps it pending.
	 */
	private static final String PAST = "2000-01-01", FUTURE = "2099-12-31";

	@Test
	public void balanceAndPendingCashBackWithTheHelpPopup() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13900001601");
		// T11, dated PAST, becomes the ￥120 balance. T12, dated FUTURE, stays as the ￥30 pending
		// row.
		seed(cashBack("13900001601", "T11", 120, "已离店酒店", PAST), cashBack("13900001601", "T12", 30, "待返现酒店", FUTURE));
		View screen = openCashBack(main);

		assertEquals("￥120", amount(screen));
		assertTrue(screen.findViewById(R.id.btn_refund).isEnabled());
		// The pending part flattens to its texts in view order: amount, then hotel.
		String pending = String.join("|", AppDriver.texts(screen.findViewById(R.id.general_call_back_part)));
		assertEquals("￥30|待返现酒店", pending);

		screen.findViewById(R.id.btn_refund_help).performClick();
		// The help popup must be the newest popup the app has shown for this lookup to find it.
		PopupWindow help = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(help.isShowing());
		assertTrue(AppDriver.texts(help.getContentView()).toString().contains("提现"));
		help.getContentView().findViewById(R.id.close).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void historyAndTheDetailOfACashBackAndOfAWithdrawal() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13900001602");
		// A withdrawal is the same record with type 1, status 3 and applyType 3, plus the phone it
		// credited. The history shows it as -￥20.
		JSONObject withdrawal = cashBack("13900001602", "T22", 20, "话费充值", PAST);
		withdrawal.put("type", 1);
		withdrawal.put("status", 3);
		withdrawal.put("statusDesc", "已到账");
		withdrawal.put("applyType", 3);
		withdrawal.put("rechargePhoneNumber", "13900009999");
		seed(cashBack("13900001602", "T21", 120, "已离店酒店", PAST), withdrawal);
		View screen = openCashBack(main);

		screen.findViewById(R.id.btn_right).performClick();
		CashBackHistoryActivity history = AppDriver.reach(CashBackHistoryActivity.class, 10000);
		final ListView list = (ListView) history.findViewById(R.id.cash_back_historty_list);
		AppDriver.until(() -> list.getAdapter() != null, 20000, "the history");
		// The history lists the withdrawal T22 first and the cash-back T21 second. That order
		// decides which rows are tapped below.
		assertEquals("返回|历史记录|-￥20|已到账|+￥120|已返现", texts(history));

		// Row 1 is the cash-back T21.
		AppDriver.tapRow(list, 1);
		CashBackDetailActivity cashBack = AppDriver.reach(CashBackDetailActivity.class, 10000);
		// The detail keeps root hidden until its record loads, so texts are read only after it
		// turns VISIBLE.
		AppDriver.until(() -> cashBack.findViewById(R.id.root).getVisibility() == View.VISIBLE, 20000, "the cash-back");
		// The order number is "C" plus the sn, as cashBack builds it. Only a prefix is compared
		// because the transfer date follows it.
		assertTrue(texts(cashBack), texts(cashBack).startsWith("返回|返现历史记录|订单号|CT21|状态|已返现|金额|￥120|酒店|已离店酒店|转账日期|"));
		AppDriver.back();

		AppDriver.tapRow(list, 0);
		CashBackDetailActivity withdrawn = AppDriver.reach(CashBackDetailActivity.class, 10000);
		AppDriver.until(() -> withdrawn.findViewById(R.id.root).getVisibility() == View.VISIBLE, 20000, "the withdrawal");
		assertTrue(texts(withdrawn), texts(withdrawn).startsWith("返回|提现历史记录|申请号|T22|状态|已到账|金额|￥20|手机号|13900009999|转账日期|"));
	}

	@Test
	public void appealARefusedCashBackWithTheRoomNumber() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13900001603");
		JSONObject refused = cashBack("13900001603", "T31", 40, "拒返酒店", PAST);
		// The remark is shown as the failure reason near the end of the detail.
		refused.put("remark", "未查到入住记录");
		CashBackDetailActivity detail = openRefused(main, refused);
		assertTrue(texts(detail), texts(detail).endsWith("失败原因|未查到入住记录|没有收到返现？点此申诉"));

		detail.findViewById(R.id.appeal).performClick();
		// CashBackSteps.dialog takes the newest dialog without waiting for it.
		AlertDialog ask = (AlertDialog) dialog();
		// Confirming with no room number gives a toast, and the dialog stays open for typing.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle(300);
		assertEquals("请输入房间号", ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());

		((EditText) ask.findViewById(R.id.content)).setText("808");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// dialogText is empty while no dialog shows, so this waits for a new one that starts with
		// the confirmation.
		AppDriver.until(() -> dialogText().startsWith("已提交申诉"), 20000, "the appeal");
		assertTrue(texts(detail).endsWith("已申诉，客服将尽快处理"));
		// The appeal moves orderFeedbackType from the 1 set by openRefused to 2, and stores the
		// room number under appeal.
		assertEquals(2, record("T31").getIntValue("orderFeedbackType"));
		assertEquals("808", record("T31").getString("appeal"));
	}

	/** An appeal made meanwhile from another phone: the backend's refusal shows, and the detail stays. */
	@Test
	public void anAppealTheBackendRefusesShowsWhy() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13900001606");
		CashBackDetailActivity detail = openRefused(main, cashBack("13900001606", "T61", 40, "拒返酒店", PAST));
		// Changed after the detail loaded, so the backend sees an appeal already made while the
		// screen still offers one.
		record("T61").put("orderFeedbackType", 2);

		detail.findViewById(R.id.appeal).performClick();
		AlertDialog ask = (AlertDialog) dialog();
		((EditText) ask.findViewById(R.id.content)).setText("808");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.until(() -> "该返现无需申诉或已申诉".equals(ShadowToast.getTextOfLatestToast()), 20000, "the refusal");
		// No confirmation appears, and the appeal line stays, so a refused appeal leaves the
		// screen as it was.
		assertFalse(dialogText().startsWith("已提交申诉"));
		assertTrue(texts(detail).endsWith("没有收到返现？点此申诉"));
	}

	@Test
	public void withdrawAsPhoneCredit() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13900001604");
		seed(cashBack("13900001604", "T41", 120, "已离店酒店", PAST));
		View screen = openCashBack(main);
		CashApplyActivity apply = openWithdrawal(screen);
		// The ￥120 balance reaches the form as the String extra MAX_BALANCE.
		assertEquals("120", apply.getIntent().getStringExtra(CashApplyActivity.MAX_BALANCE));

		// An empty number and then a seven-digit one are each stopped by a dialog. dismissDialogs
		// clears each, so the next dialogText reads a fresh one.
		apply.findViewById(R.id.confirmBtn).performClick();
		assertEquals("今夜酒店特价|请输入手机号码|知道了", dialogText());
		AppDriver.dismissDialogs();
		((EditText) apply.findViewById(R.id.mobile_num)).setText("1390000");
		apply.findViewById(R.id.confirmBtn).performClick();
		assertEquals("今夜酒店特价|请输入正确的手机号码|知道了", dialogText());
		AppDriver.dismissDialogs();

		// Row 1 of 10/20/30/50/100 is 20元, taken from the 120 balance.
		submit(apply, "13900002222", 1);
		CashBackDetailActivity detail = AppDriver.reach(CashBackDetailActivity.class, 20000);
		assertEquals("[提现申请已提交，3~5个工作日到账]", AppDriver.texts(ShadowToast.getLatestToast().getView()).toString());
		AppDriver.until(() -> detail.findViewById(R.id.root).getVisibility() == View.VISIBLE, 20000, "the withdrawal");
		// The application number is "S" plus digits the backend assigns, unlike the seeded sn
		// values.
		assertTrue(texts(detail), texts(detail).matches("返回\\|提现历史记录\\|申请号\\|S\\d+\\|状态\\|处理中\\|金额\\|￥20\\|手机号\\|13900002222\\|申请日期\\|.*\\(3~5个工作日到账\\)"));

		AppDriver.back();
		// Resuming main loads the balance again: 120 - 20 = 100.
		resume(main);
		assertEquals("￥100", amount(screen));
	}

	/**
	 * Balance 0 keeps 申请提现 off; a withdrawal above the balance is refused with the server's
	 * message and changes nothing; the form then sends a smaller one, whose summary shows it.
	 */
	@Test
	public void withdrawalNeedsABalanceAndStaysWithinIt() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13900001605");
		View screen = openCashBack(main);
		// With no records the balance is ￥0, withdrawal is disabled and the no-cash-back layout
		// shows.
		assertEquals("￥0", amount(screen));
		assertFalse(screen.findViewById(R.id.btn_refund).isEnabled());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_call_back_layout).getVisibility());

		seed(cashBack("13900001605", "T51", 30, "已离店酒店", PAST));
		resume(main);
		assertEquals("￥30", amount(screen));
		CashApplyActivity apply = openWithdrawal(screen);
		// Row 3 asks for 50元 against a 30元 balance.
		submit(apply, "13900001605", 3);
		AppDriver.idle(1500);
		// After the refusal the form stays open and enabled, no screen starts, and the backend
		// balance is still 30.
		assertFalse(apply.isFinishing());
		assertEquals("可提现余额不足", AppDriver.lastToast());
		assertTrue(apply.findViewById(R.id.confirmBtn).isEnabled());
		assertNull(AppDriver.next());
		assertEquals(30, AppDriver.backend().state.cashBalance("13900001605"), 0);

		// Row 2 is 30元, the whole balance, which leaves 0.
		submit(apply, "13900001605", 2);
		AppDriver.reach(CashBackDetailActivity.class, 20000);
		assertEquals(0, AppDriver.backend().state.cashBalance("13900001605"), 0);
	}

	/** Seeds a cash-back the backend refused, not yet appealed, and opens its detail from the history. */
	private static CashBackDetailActivity openRefused(MainActivity main, JSONObject refused) {
		// Status 2 is the refusal, and orderFeedbackType 1 is the not-yet-appealed state that
		// anAppealTheBackendRefusesShowsWhy later changes to 2.
		refused.put("status", 2);
		refused.put("statusDesc", "返现失败");
		refused.put("orderFeedbackType", 1);
		seed(refused);
		openCashBack(main).findViewById(R.id.btn_right).performClick();
		CashBackHistoryActivity history = AppDriver.reach(CashBackHistoryActivity.class, 10000);
		final ListView list = (ListView) history.findViewById(R.id.cash_back_historty_list);
		AppDriver.until(() -> list.getAdapter() != null, 20000, "the history");
		// Row 0, because the refused record is the only one these tests seed for their mobile.
		AppDriver.tapRow(list, 0);
		CashBackDetailActivity detail = AppDriver.reach(CashBackDetailActivity.class, 10000);
		AppDriver.until(() -> detail.findViewById(R.id.root).getVisibility() == View.VISIBLE, 20000, "the detail");
		return detail;
	}

	private static CashApplyActivity openWithdrawal(View cashBack) {
		cashBack.findViewById(R.id.btn_refund).performClick();
		// The ways dialog offers one way, and row 0 of cash_account_list picks it.
		AppDriver.idle(200);
		Dialog ways = dialog();
		assertEquals("选择提现方式|话费充值(实时到账)", dialogText());
		AppDriver.tapRow((ListView) ways.findViewById(R.id.cash_account_list), 0);
		return AppDriver.reach(CashApplyActivity.class, 10000);
	}

	/** Mobile and amount (a row of 10/20/30/50/100元), the summary, then 确定. */
	private static void submit(CashApplyActivity apply, String mobile, int amountRow) {
		((EditText) apply.findViewById(R.id.mobile_num)).setText(mobile);
		Spinner amount = (Spinner) apply.findViewById(R.id.amount_spinner);
		// The selected row's text, such as 20元 for row 1, is read back to build the expected
		// summary.
		amount.setSelection(amountRow);
		AppDriver.idle(200);
		apply.findViewById(R.id.confirmBtn).performClick();
		String yuan = amount.getSelectedItem().toString();
		// Per this helper's summary, 确定 is the dialog's negative button. The 500 ms idle after it
		// gives the request time before the caller checks.
		assertEquals("今夜酒店特价|手机号：" + mobile + "\n金额: " + yuan + "|重新填写|确定", dialogText());
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle(500);
	}
}
