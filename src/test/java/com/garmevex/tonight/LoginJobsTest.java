/*
 * Tests of SMS-code log-in, the account screen and log-out, run against the test backend that
 * AppDriver.backend() exposes. Each test starts at the hotel list and reaches the log-in screen
 * through the More menu. Fields are filled with AccountSteps.type and alert text is read with
 * dialogMessage, and every dialog is dismissed before the next step. The first test walks the
 * checks in order: bad mobile, code sent with a countdown, a code of the wrong form, a wrong code,
 * then the right one. It then checks the session, user info, coupon sum and device token.
 */
package com.garmevex.tonight;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.garmevex.tonight.activities.LoginActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.UserInfoActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.UserInfo;
import com.garmevex.tonight.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Set;

import static com.garmevex.tonight.AccountSteps.dialogMessage;
import static com.garmevex.tonight.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in with an SMS code, the account screen and log-out (jobs.md F1, F2). */
@RunWith(AppTestRunner.class)
public class LoginJobsTest {

	@Test
	public void logInWithAnSmsCode() {
		MainActivity main = AppDriver.startToHotelList();
		// Sends the client id "cid-login" before log-in. The last step expects the backend to
		// store it as the user's device token.
		AccountSteps.getuiBroadcast(10002, "clientid", "cid-login");
		LoginActivity login = openLogIn(main);
		View screen = login.getWindow().getDecorView();
		Button getCode = (Button) login.findViewById(R.id.btn_reset_passwd);

		// Ten digits are rejected as a phone number before any code is sent.
		type(screen, R.id.mobile, "1380013800");
		getCode.performClick();
		AppDriver.idle(200);
		assertEquals(login.getString(R.string.wrong_phone_number), dialogMessage());
		AppDriver.dismissDialogs();

		String mobile = "13800138010";
		type(screen, R.id.mobile, mobile);
		getCode.performClick();
		AppDriver.until(() -> dialogMessage() != null, 20000, "the code to be sent");
		assertEquals(login.getString(R.string.verification_code_sent), dialogMessage());
		assertFalse(getCode.isEnabled());
		// Either 59 or 60 is accepted, since a second may pass between the tap and the read.
		assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("(59|60)秒后重新获取"));
		AppDriver.dismissDialogs();
		// The real code is read from the backend. A code one character short, then a wrong
		// four-digit code, are tried before it.
		String code = AppDriver.backend().lastVerifyCode(mobile);

		// Dropping the first character fails the local code check before any request is made.
		type(screen, R.id.password, code.substring(1));
		login.findViewById(R.id.loginBtn).performClick();
		AppDriver.idle(200);
		assertEquals(login.getString(R.string.wrong_verification_code), dialogMessage());
		AppDriver.dismissDialogs();

		// Picks "1111" or "0000", whichever differs from the real code, so only the backend can
		// reject it.
		type(screen, R.id.password, code.equals("0000") ? "1111" : "0000");
		login.findViewById(R.id.loginBtn).performClick();
		AppDriver.until(() -> dialogMessage() != null, 20000, "the code to be checked");
		assertEquals(login.getString(R.string.bad_verification_code), dialogMessage());
		assertFalse(User.currentUser().isLoggedIn());
		AppDriver.dismissDialogs();

		type(screen, R.id.password, code);
		login.findViewById(R.id.loginBtn).performClick();
		AppDriver.until(() -> User.currentUser().isLoggedIn(), 20000, "log-in");
		AppDriver.idle(1000);
		// Either the log-in screen is finishing or the next started activity is main.
		assertTrue(login.isFinishing() || AppDriver.next() == main);
		AppDriver.settle();
		assertEquals(main, AppDriver.top());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("酒店列表").isVisible());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("更多"));
		assertEquals(mobile, User.currentUser().getMobile());
		String userId = User.currentUser().getUserId();
		assertEquals(AppDriver.backend().state.users.get(mobile).getString("userId"), userId);
		// Polls until the session holds user info with a positive coupon sum, then compares that
		// sum with the backend's for this mobile.
		AppDriver.until(() -> userInfo() != null && userInfo().ticketInfo.availableSum > 0, 20000, "the user's info");
		assertEquals(AppDriver.backend().state.availableCouponSum(mobile), userInfo().ticketInfo.availableSum);
		AppDriver.until(() -> "cid-login".equals(AppDriver.backend().state.deviceTokens.get(userId)), 20000, "the device token");
		assertTrue(AccountSteps.menuTexts(main).toString(), AccountSteps.menuTexts(main).contains("我的返现券"));
	}

	@Test
	public void theLogInButtonChecksMobileAndCodeAndTheCountdownHoldsTheCodeButton() {
		MainActivity main = AppDriver.startToHotelList();
		LoginActivity login = openLogIn(main);
		View screen = login.getWindow().getDecorView();
		Button getCode = (Button) login.findViewById(R.id.btn_reset_passwd);

		// Eleven digits starting with 12 are still rejected as a phone number.
		type(screen, R.id.mobile, "12800138012");
		type(screen, R.id.password, "1234");
		login.findViewById(R.id.loginBtn).performClick();
		AppDriver.idle(200);
		assertEquals(login.getString(R.string.wrong_phone_number), dialogMessage());
		AppDriver.dismissDialogs();

		type(screen, R.id.mobile, "13800138012");
		// A letter in the code fails the same local check as a short code.
		type(screen, R.id.password, "12a4");
		login.findViewById(R.id.loginBtn).performClick();
		AppDriver.idle(200);
		assertEquals(login.getString(R.string.wrong_verification_code), dialogMessage());
		AppDriver.dismissDialogs();

		getCode.performClick();
		AppDriver.until(() -> AppDriver.backend().lastVerifyCode("13800138012") != null, 20000, "the SMS code");
		AppDriver.dismissDialogs();
		// Changing the mobile during the countdown must not enable the code button again.
		type(screen, R.id.mobile, "13800138013");
		assertFalse(getCode.isEnabled());
		assertFalse(User.currentUser().isLoggedIn());
	}

	@Test
	public void leavingWhileTheCodeIsOnItsWayEndsTheCountdownQuietly() {
		MainActivity main = AppDriver.startToHotelList();
		LoginActivity login = openLogIn(main);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		type(login.getWindow().getDecorView(), R.id.mobile, "13800138015");
		synchronized (AppDriver.backend().state) { // the backend is slow to answer
			// Both the click and Back happen while the lock is held, so any answer can only arrive
			// after the screen is gone.
			login.findViewById(R.id.btn_reset_passwd).performClick();
			AppDriver.back();
		}
		assertEquals(main, AppDriver.top());
		AppDriver.until(() -> AppDriver.backend().lastVerifyCode("13800138015") != null, 20000, "the SMS code");
		AppDriver.idle(1500); // the answer reaches a screen that is gone: no dialog, no crash
		// and the countdown's timer thread ended with the screen
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Any new non-daemon thread whose name starts with "Timer-" fails the test. Threads
			// alive before the test, and daemon threads, are exempt.
			assertTrue(t.getName(), before.contains(t) || !t.getName().startsWith("Timer-") || t.isDaemon());
		}
	}

	@Test
	public void accountShowsTheMobileAndLogOutMakesAGuest() {
		MainActivity main = AppDriver.startToHotelList();
		AppDriver.logIn(main, "13800138011");
		// A last check-in name is set so the test can see log-out clear it.
		User.currentUser().setLastCheckInName("张三");
		// When logged in, menu row 6 is tapped, where openLogIn uses row 4 for a guest. The first
		// More row then opens the account screen.
		AppDriver.tapMenuRow(main, 6);
		AppDriver.tapRow((ListView) main.findViewById(R.id.more_list), 0);
		UserInfoActivity account = AppDriver.reach(UserInfoActivity.class, 10000);
		assertTrue(AppDriver.texts(account.getWindow().getDecorView()).contains("13800138011"));

		// The right title button logs out and returns to main.
		account.findViewById(R.id.btn_right).performClick();
		AppDriver.idle(300);
		assertEquals(main, AppDriver.next());
		AppDriver.settle();
		assertFalse(User.currentUser().isLoggedIn());
		assertNull(User.currentUser().getLastCheckInName());
		// A new anonymous id appears only some time after log-out, so it is polled for up to 20
		// seconds.
		AppDriver.until(() -> User.currentUser().getOriginalUserId() != null, 20000, "a new anonymous id");
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("酒店列表").isVisible());
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertFalse(AccountSteps.menuTexts(main).contains("我的返现券"));
	}

	private static UserInfo.UserInfoResult userInfo() {
		// Null until user info has been stored in the session.
		return (UserInfo.UserInfoResult) GarmeVexApp.getInstance().session.get("user_info");
	}

	/** The log-in screen, as a logged-out user opens it from More. */
	private static LoginActivity openLogIn(MainActivity main) {
		AppDriver.tapMenuRow(main, 4);
		AppDriver.tapRow((ListView) main.findViewById(R.id.more_list), 0);
		return AppDriver.reach(LoginActivity.class, 10000);
	}
}
