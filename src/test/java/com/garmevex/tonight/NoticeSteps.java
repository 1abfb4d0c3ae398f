/*
 * Shared helpers that seed and read the messages held in the backend's State and read the app's
 * notification centre and system notifications. Backend access always holds the lock on the State
 * object: message() adds a message with status "9" and returns its push id, and status, field and
 * newest find it again by push id or by user id and content. List helpers build each row's view
 * from the adapter to read its text and colour. withoutExit replaces the security manager so code
 * that calls System.exit throws instead.
 */
package com.garmevex.tonight;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import server.State;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the notification, push, More and log tests. */
final class NoticeSteps {

	/**
	 * Holds only static steps, so it is never instantiated.
	 */
	private NoticeSteps() {
	}

	/**
	 * The State of the backend that AppDriver runs; every helper here locks this object.
	 */
	static State state() {
		return AppDriver.backend().state;
	}

	/** The backend queues a message for a user or guest id, as its own events do (status 9). */
	static String message(String userId, int objType, String content, String linkId, String url) {
		State st = state();
		synchronized (st) {
			JSONObject p = new JSONObject();
			// A fresh "P" id from the state, returned so the caller can poll this message's
			// status.
			p.put("pushId", st.nextId("P"));
			p.put("userId", userId);
			p.put("objType", objType);
			p.put("status", "9");
			p.put("title", "消息" + objType);
			p.put("content", content);
			p.put("objLinkId", linkId);
			p.put("objUrl", url);
			p.put("amount", "20");
			p.put("createTime", String.valueOf(System.currentTimeMillis()));
			st.pushes.add(p);
			return p.getString("pushId");
		}
	}

	/** The backend's status of a message. */
	static String status(String pushId) {
		// Linear scan of all messages; null when no message has this id.
		synchronized (state()) {
			for (JSONObject p : state().pushes)
				if (pushId.equals(p.getString("pushId")))
					return p.getString("status");
		}
		return null;
	}

	/** A field of the backend's message with this content for this id. */
	static String field(String userId, String content, String name) {
		// Returns the first message matching both id and content, or null.
		synchronized (state()) {
			for (JSONObject p : state().pushes)
				if (userId.equals(p.getString("userId")) && content.equals(p.getString("content")))
					return p.getString(name);
		}
		return null;
	}

	/** The newest message of an id as the backend holds it (a copy). */
	static JSONObject newest(String userId) {
		synchronized (state()) {
			JSONObject last = null;
			for (JSONObject p : state().pushes)
				if (userId.equals(p.getString("userId")))
					last = p;
			// A clone is returned so the caller can read it after the lock is released without
			// seeing later changes.
			return last == null ? null : (JSONObject) last.clone();
		}
	}

	/** Opens the notification centre from the menu and waits for its rows. */
	static ListView openNotificationCentre(MainActivity main, int row) {
		// The centre's fragment is found by its tag, the title 通知中心.
		AppDriver.tapMenuRow(main, row);
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("通知中心");
		final ListView list = (ListView) f.getView().findViewById(R.id.listView);
		// Waits until the adapter exists and has rows, then idles 200 ms more for the rows to
		// settle.
		AppDriver.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000, "the messages");
		AppDriver.idle(200);
		return list;
	}

	/** The row showing a message's content, or -1. */
	static int rowOf(ListView list, String content) {
		// Compares each row's content text exactly; -1 when no row matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (content.equals(text(list, i)))
				return i;
		return -1;
	}

	static TextView content(ListView list, int row) {
		// A fresh row view is built with no view to reuse, so it reflects the adapter's current
		// data.
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.content);
	}

	static String text(ListView list, int row) {
		return content(list, row).getText().toString();
	}

	/** The colour of a row's text: title_color when unread, weak_text_color when read. */
	static boolean unread(ListView list, int row) {
		// Only title_color counts as unread; any other colour reads as read.
		return content(list, row).getCurrentTextColor() == list.getResources().getColor(R.color.title_color);
	}

	/** Sends the broadcast the Getui push service sends, to the action the manifest registers. */
	static void getui(Intent extras) {
		Intent i = new Intent("com.igexin.sdk.action.tonight");
		i.putExtras(extras);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		// Idles so the app's receiver handles the broadcast before the caller checks.
		AppDriver.idle(500);
	}

	static Intent payload(int objType, String linkId, String url) throws Exception {
		// The push id is "GT" plus the type, so payloads of one type share an id; linkId and url
		// are put into the JSON as given.
		String json = "{\"pushId\":\"GT" + objType + "\",\"objType\":" + objType + ",\"title\":\"推送" + objType + "\",\"content\":\"内容\",\"objLinkId\":\""
				+ linkId + "\",\"objUrl\":\"" + url + "\",\"amount\":\"20\"}";
		// The JSON goes in as UTF-8 bytes under "payload", with action 10001.
		return new Intent().putExtra("action", 10001).putExtra("payload", json.getBytes("UTF-8"));
	}

	/** The notification on show (the app always uses id 0), or null. */
	static Notification shown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0);
	}

	/** What tapping the notification on show starts. */
	static Intent tapShown() {
		// The intent saved in the notification's PendingIntent, i.e. what a tap would start.
		return shadowOf(shown().contentIntent).getSavedIntent();
	}

	static void clearShown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all notifications so the next check of shown() sees only new ones.
		nm.cancelAll();
	}

	/** Runs code whose crash handler ends the process, keeping this test's process alive. */
	static void withoutExit(Runnable r) {
		// The old manager is restored in finally, even if r throws.
		SecurityManager old = System.getSecurityManager();
		// Permits every check except exit, which throws, so a System.exit inside r unwinds as a
		// SecurityException.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkPermission(Permission p, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			r.run();
		} finally {
			System.setSecurityManager(old);
		}
	}
}
