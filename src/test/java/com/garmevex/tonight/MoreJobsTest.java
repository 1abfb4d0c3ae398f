/*
 * Checks each row of the More list: the account row, feedback sent to the backend, the two web
 * pages, the intents of the share screen and the customer-service call. more() taps a menu row by
 * position, 4 for a guest and 6 after log-in, and returns the list. Screens the app opens are
 * taken with AppDriver.next, while intents for other apps come from the emulated application's
 * queue of started activities, which started() and chosen() take one at a time, in the order they
 * were started. more, dialog and getString are package-visible for use by other tests.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.FeedbackActivity;
import com.garmevex.tonight.activities.LoginActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.ShareActivity;
import com.garmevex.tonight.activities.UserInfoActivity;
import com.garmevex.tonight.activities.WebSiteActivity;
import com.garmevex.tonight.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More screen (jobs M1 to M6). */
@RunWith(AppTestRunner.class)
public class MoreJobsTest {

	/**
	 * The exact text that the email, SMS and generic share intents must all carry.
	 */
	private static final String SHARE_TEXT = "你好！\n“今夜酒店特价”上有低至5折的高星级酒店，性价比不错，你可以去看看: http://www.sample-deals.example\n谢谢！";

	/** The account row opens log-in for a guest and the account for a user; feedback sends rating and text. */
	@Test
	public void accountRowAndFeedback() throws Exception {
		MainActivity main = AppDriver.startToHotelList();
		// Position 4 of the guest menu is More.
		ListView more = more(main, 4);
		AppDriver.tapRow(more, 0);
		Activity login = AppDriver.next();
		assertEquals(LoginActivity.class, login.getClass());
		// The extra defaults to true here, so this passes only if the app sets it to false.
		assertFalse(login.getIntent().getBooleanExtra("NeedSuccessMessage", true));
		AppDriver.back();
		AppDriver.logIn(main, "13800001706");
		// After log-in More moves to position 6.
		more = more(main, 6);
		AppDriver.tapRow(more, 0);
		assertEquals(UserInfoActivity.class, AppDriver.next().getClass());
		AppDriver.back();

		AppDriver.tapRow(more, 1);
		Activity feedback = AppDriver.next();
		assertEquals(FeedbackActivity.class, feedback.getClass());
		// The backend's feedback count before sending; a new entry is then found at this index.
		int sent = NoticeSteps.state().feedback.size();
		feedback.findViewById(R.id.btn_right).performClick(); // empty text: nothing happens
		AppDriver.idle(1000);
		assertEquals(sent, NoticeSteps.state().feedback.size());
		// Refusing empty text leaves the send button enabled for another try.
		assertTrue(feedback.findViewById(R.id.btn_right).isEnabled());

		((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(2.4f);
		// The bar keeps whole stars only, so 2.4 becomes 2, and the grade sent is "2".
		assertEquals(2f, ((RatingBar) feedback.findViewById(R.id.ratingBar)).getRating(), 0);
		((EditText) feedback.findViewById(R.id.feedBackText)).setText("找酒店很方便");
		feedback.findViewById(R.id.btn_right).performClick();
		// The feedback is sent asynchronously, so this polls the backend's list.
		AppDriver.until(() -> NoticeSteps.state().feedback.size() > sent, 10000, "the feedback");
		JSONObject f = NoticeSteps.state().feedback.get(sent);
		assertEquals("找酒店很方便", f.getString("content"));
		assertEquals("2", f.getString("grade"));
		assertEquals("13800001706", f.getString("tel"));
		// The user id sent must be the logged-in user's.
		assertEquals(User.currentUser().userId, f.getString("userId"));
		AppDriver.until(() -> ShadowToast.getLatestToast() != null, 5000, "the toast");
		assertEquals(feedback.getString(R.string.feedback_success),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
		// The toast appears while the screen is still open; it closes only afterwards.
		assertFalse(feedback.isFinishing());
		AppDriver.until(feedback::isFinishing, 5000, "the feedback screen closing");
	}

	/** FAQ and recommended apps in the web screen, sharing by email, SMS or other, and calling customer service. */
	@Test
	public void helpPagesSharingAndCustomerService() throws Exception {
		MainActivity main = AppDriver.startToHotelList();
		ListView more = more(main, 4);
		// Row 2 opens the FAQ page and row 4 the recommended apps page, each in the web screen
		// with its title.
		page(more, 2, "http://www.travel-site.example/help/FAQ_ANDROIDV30.html", "常见问题");
		page(more, 4, "http://www.travel-site.example/appcopromo/android/REC_ANDROIDV30.html", "猜你喜欢的应用");

		AppDriver.tapRow(more, 3);
		Activity share = AppDriver.next();
		assertEquals(ShareActivity.class, share.getClass());
		share.findViewById(R.id.share_with_email_layout).performClick();
		// Email goes through a chooser, whose wrapped intent is a SENDTO with a bare "mailto:".
		Intent mail = chosen("请选择邮件客户端");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("今夜酒店特价", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(SHARE_TEXT, mail.getStringExtra(Intent.EXTRA_TEXT));
		share.findViewById(R.id.share_with_sms_layout).performClick();
		// SMS starts its intent directly, without a chooser.
		Intent sms = started();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:", sms.getDataString());
		assertEquals(SHARE_TEXT, sms.getStringExtra("sms_body"));
		share.findViewById(R.id.share_with_weibo_layout).performClick();
		// The weibo layout opens a generic plain-text chooser, not a specific app.
		Intent other = chosen("分享到");
		assertEquals("text/plain", other.getType());
		assertEquals(SHARE_TEXT, other.getStringExtra(Intent.EXTRA_TEXT));
		AppDriver.back();

		AppDriver.tapRow(more, 5);
		// Cancelling the call dialog must start nothing, so started() returns null.
		dialog(getString(R.string.call_customer_service_phone)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(started());
		AppDriver.tapRow(more, 5);
		dialog(getString(R.string.call_customer_service_phone)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Confirming starts a direct call to the customer-service number.
		assertEquals("tel:4000000000", call.getDataString());
	}

	/**
	 * Taps the menu row and returns the More list of the screen now shown.
	 */
	static ListView more(MainActivity main, int menuRow) {
		AppDriver.tapMenuRow(main, menuRow);
		return (ListView) main.findViewById(R.id.more_list);
	}

	/**
	 * Requires the newest dialog to be showing and to carry this message.
	 */
	static AlertDialog dialog(String message) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Taps a row and checks the web screen's loaded URL and title, then returns to More.
	 */
	private static void page(ListView more, int row, String url, String title) {
		AppDriver.tapRow(more, row);
		Activity web = AppDriver.next();
		assertEquals(WebSiteActivity.class, web.getClass());
		assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(title, ((TextView) web.findViewById(R.id.title)).getText().toString());
		AppDriver.back();
	}

	/**
	 * Idles 200 ms so the click's intent is queued, then takes the next one, or null when none was
	 * started.
	 */
	private static Intent started() {
		AppDriver.idle(200);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The intent offered in the chooser the app opened with this title. */
	private static Intent chosen(String title) {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The intent the user would pick from the chooser, wrapped in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
