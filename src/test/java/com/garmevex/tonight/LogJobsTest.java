/*
 * Tests of crash reports and diagnostic logs sent to the test backend, whose received logs
 * NoticeSteps.state() holds. The first test throws on a new thread and checks that the installed
 * DefaultExceptionHandler posts the stack trace as a SAVE_CRASH error log. The second turns build
 * mode on with five taps on the version row and fakes a leave-and-return on the FAQ page through
 * the process list. It then quits and relaunches, and checks that the saved entries were uploaded
 * and the log file was deleted. The log helper searches newest first, so repeated content returns
 * the latest entry.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.exception.DefaultExceptionHandler;
import com.garmevex.tonight.log.FileService;
import com.garmevex.tonight.prefs.LogPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crash reports and diagnostic logs (jobs N1, M7, A2). */
@RunWith(AppTestRunner.class)
public class LogJobsTest {

	/** With logging off the app's handler catches a crash and sends its stack trace to the backend. */
	@Test
	public void crashIsReportedToTheBackend() throws Exception {
		AppDriver.startToHotelList();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
		NoticeSteps.withoutExit(() -> {
			// The throw runs on its own thread, so the exception goes to the default uncaught
			// handler instead of failing the test thread.
			Thread t = new Thread(() -> {
				throw new IllegalStateException("crash 1707");
			});
			t.start();
			try {
				// Waits at most 20 seconds for the thread to end. An interrupt is rethrown
				// unchecked.
				t.join(20000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		JSONObject crash = log("crash 1707");
		assertNotNull(crash);
		assertEquals("SAVE_CRASH", crash.getString("logType"));
		assertEquals("error", crash.getString("logLevel"));
		// The content must start with the exception's toString followed by a first stack frame, so
		// the full trace is sent and not just the message.
		assertTrue(crash.getString("logContent").startsWith("java.lang.IllegalStateException: crash 1707\n\tat "));
	}

	/**
	 * Five taps on the version turn build mode on; the log kept then is saved when the app quits and
	 * uploaded at the next launch; five more taps turn it off.
	 */
	@Test
	public void buildModeLogsAreUploadedAtTheNextLaunch() throws Exception {
		MainActivity main = AppDriver.startToHotelList();
		ListView more = MoreJobsTest.more(main, 4);
		// Four taps on row 6 must leave the flag off; the fifth turns it on.
		for (int i = 0; i < 4; i++)
			AppDriver.tapRow(more, 6);
		assertFalse(LogPrefs.get(main).getBuildFlag());
		AppDriver.tapRow(more, 6);
		assertTrue(LogPrefs.get(main).getBuildFlag());
		MoreJobsTest.dialog(MoreJobsTest.getString(R.string.enter_to_build_model));
		AppDriver.dismissDialogs();
		// In build mode row 6 reads "Version1.0", and back in normal mode it reads "版本号1.0".
		assertEquals("Version1.0", version(more));

		AppDriver.tapRow(more, 2); // on the FAQ page the user leaves the app and comes back
		Activity web = AppDriver.next();
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> foreground = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		foreground.add(new ActivityManager.RunningAppProcessInfo(main.getPackageName(), android.os.Process.myPid(), null));
		foreground.get(0).importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// An empty process list while the page stops, then one entry at foreground importance
		// while it restarts, marks the app as going to the background and returning. The two log
		// entries checked after relaunch come from this step.
		shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		AppDriver.controller(web).pause().stop();
		shadowOf(am).setProcesses(foreground);
		AppDriver.controller(web).restart().resume();
		AppDriver.back();

		main.getSlidingMenu().showMenu(); // quit: Back with the menu shown, then 退出
		AppDriver.key(main, KeyEvent.KEYCODE_BACK);
		// The exit dialog's negative button quits. The idle and settle let the teardown finish
		// before isDestroyed is checked.
		MoreJobsTest.dialog(MoreJobsTest.getString(R.string.exitDialogMsg)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle(300);
		AppDriver.settle();
		assertTrue(main.isDestroyed());

		AppDriver.launch();
		main = AppDriver.reach(MainActivity.class, 60000);
		// The upload happens only after relaunch, so the foreground entry is polled for up to 20
		// seconds.
		AppDriver.until(() -> log("++++++++进入前台++++++++++") != null, 20000, "the uploaded log");
		assertEquals("WebSiteActivity", log("++++++++进入后台++++++++++").getString("logType"));
		assertNull(new FileService(main).readLogs()); // the uploaded file is deleted

		more = MoreJobsTest.more(main, 4);
		for (int i = 0; i < 5; i++)
			AppDriver.tapRow(more, 6);
		assertFalse(LogPrefs.get(main).getBuildFlag());
		MoreJobsTest.dialog(MoreJobsTest.getString(R.string.enter_to_normal_model));
		assertEquals("版本号1.0", version(more));
	}

	private static String version(ListView more) {
		return ((TextView) more.getAdapter().getView(6, null, more).findViewById(R.id.version)).getText().toString();
	}

	/** The newest log the backend received with this content. */
	private static JSONObject log(String content) {
		// The shared state object is locked for the scan, so no holder of the same lock can change
		// logs while it is read.
		synchronized (NoticeSteps.state()) {
			List<JSONObject> logs = NoticeSteps.state().logs;
			for (int i = logs.size() - 1; i >= 0; i--)
				if (logs.get(i).getString("logContent").contains(content))
					return logs.get(i);
		}
		return null;
	}
}
