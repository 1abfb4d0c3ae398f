/*
 * Plays the system's part for the app under Robolectric. It keeps its own task stack of activity
 * controllers and drives their lifecycles in the platform's order as activities are opened,
 * finished or sent Back. idle, until and reach advance the main looper while giving background
 * threads real time, so network calls to the backend server can complete. launch resets the app's
 * statics first, and the later helpers walk the user paths that tests share, from the city pick to
 * the hotel list and the SMS login.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.garmevex.tonight.activities.CityListActivity;
import com.garmevex.tonight.activities.LoginActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.fragment.HotelListFragment;
import com.garmevex.tonight.adapter.MenuListAdapter;
import com.garmevex.tonight.domain.HotelFilter;
import com.garmevex.tonight.fragment.LoginFragment;
import com.garmevex.tonight.location.LocationManager;
import com.garmevex.tonight.log.LogWrapper;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.service.PushService;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.EventBusManager;
import com.garmevex.tonight.utils.UpdateAPK;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import payment.PaymentService;
import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: from the manifest's launcher, against the backend stand-in. */
public final class AppDriver {
	public static final int PORT = 8765;
	/**
	 * Set only when this driver started the server in-process; logIn reads the SMS codes from it.
	 */
	private static BackendServer server;

	private AppDriver() {
	}

	/** The backend the app's host strings name: the running one, else one started in-process. */
	public static synchronized BackendServer backend() {
		if (server == null) {
			// A connection that succeeds means something else already serves PORT; then no server
			// is started, and null comes back without setting server.
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				return null;
			} catch (Exception notRunning) {
				server = BackendServer.start(PORT);
			}
		}
		return server;
	}

	/** Starts the activity that the manifest names as the launcher. */
	public static Activity launch() {
		backend();
		// Controllers from an earlier test are dropped, so the task starts empty like a new
		// process.
		stack.clear();
		freshProcess();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The first launcher activity that the package manager resolves is the one opened.
		main.setClassName(main.getPackage(), found.get(0).activityInfo.name);
		return open(main);
	}

	/** The activities opened so far, bottom first, as the system's task would hold them. */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	/**
	 * Opens the activity an intent names: an activity already in the task that the intent clears
	 * to (FLAG_ACTIVITY_CLEAR_TOP) or that is single-top and on top gets the intent through
	 * onNewIntent; otherwise a new one is created on top.
	 */
	/**
	 * Tests share one JVM, a device starts each run in a new process: the app's process-wide
	 * statics get back the values that they start with (those that the Application fills as it
	 * is created, before the test, stay).
	 */
	private static void freshProcess() {
		// Each entry is a class, a static field name and the value to restore; passing null as the
		// target in set works because the fields are static.
		Object[][] statics = {
				{ User.class, "currentUser", null }, { User.class, "mate", null },
				{ HotelFilter.class, "instance", null }, { EventBusManager.class, "instance", null },
				{ LocationManager.class, "lmInstance", null }, { LogWrapper.class, "instance", null },
				{ PushService.class, "pushService", null },
				{ MainActivity.class, "changeUserFlag", false }, { AppUtil.class, "lastClickTime", 0L },
				{ UpdateAPK.class, "isClose", false }, { UpdateAPK.class, "isUpdate", false },
				{ MenuListAdapter.class, "COUNT", 7 }, { LoginFragment.class, "timerDuration", 60 },
				{ PaymentService.class, "paid", false } };
		try {
			for (Object[] f : statics) {
				Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
				field.setAccessible(true);
				field.set(null, f[2]);
			}
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the run at once instead of leaving stale state
			// behind.
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		String name = intent.getComponent().getClassName();
		// Searched from the top down, so the highest matching activity is reused. E.g. with [Main,
		// Login, City] and a CLEAR_TOP intent for Main, City is paused, stopped and destroyed,
		// Login is only destroyed, and Main gets the intent and is restarted and resumed.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			boolean top = i == stack.size() - 1;
			if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()
					&& ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || top && singleTop(c.get()))) {
				// Only the first one removed, the old top, was resumed; those under it were
				// stopped already, so they are destroyed directly.
				for (boolean resumed = true; stack.size() > i + 1; resumed = false) {
					ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
					(resumed ? above.pause().stop() : above).destroy();
				}
				c.newIntent(intent);
				if (!top) {
					c.restart().resume();
				}
				return c.get();
			}
		}
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(name);
			// A finishing top is not paused again. Otherwise the old top pauses before the new
			// activity is created and resumed, and stops after it, as on a device.
			ActivityController<? extends Activity> below = stack.isEmpty() || top().isFinishing() ? null : stack.get(stack.size() - 1);
			if (below != null) {
				below.pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			stack.add(controller);
			if (below != null) {
				below.stop();
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean singleTop(Activity a) {
		try {
			// Reads the launch mode from the manifest; any lookup failure counts as standard.
			return a.getPackageManager().getActivityInfo(a.getComponentName(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (Exception e) {
			return false;
		}
	}

	/** Opens the next activity the app started; null when none was started. */
	public static Activity next() {
		// Takes the next start request off the app's queue; an intent with no component is
		// consumed and yields null.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : open(i);
	}

	/**
	 * Closes every screen of the task, the top one first, and lets their last work run; what that
	 * work does once its screen is gone is reported, not failed on (the test has ended).
	 */
	public static void closeAll() {
		try {
			for (boolean resumed = true; !stack.isEmpty(); resumed = false) {
				// Only the top activity, if still live, was resumed, so only it needs pausing and
				// stopping first.
				ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
				(resumed && !c.get().isFinishing() ? c.pause().stop() : c).destroy();
			}
			idle(200);
		} catch (RuntimeException afterTheEnd) {
			System.out.println("after the test: " + afterTheEnd);
		}
		// Cleared again in case an exception left controllers behind.
		stack.clear();
	}

	/** The activity on top of the task. */
	public static Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The driver's controller of an activity in the task. */
	public static ActivityController<? extends Activity> controller(Activity a) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() == a) {
				return c;
			}
		}
		throw new IllegalStateException(a + " is not in the task");
	}

	/**
	 * Removes finished activities from the top of the task, handing each one's result to the
	 * activity below it, which comes to the front again; returns the activity now on top.
	 */
	public static Activity settle() {
		// Runs while the top is finishing, so a chain of finished activities is unwound one per
		// pass; only the first one popped was resumed.
		for (boolean resumed = true; stack.size() > 1 && top().isFinishing(); resumed = false) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (resumed) { // the ones below it were paused and stopped already
				done.pause();
			}
			// A finishing activity below is not brought back; the next pass pops it in turn.
			if (!below.get().isFinishing()) {
				below.restart();
			}
			try {
				// The result goes over before the activity below resumes and before the finished
				// one stops, matching the platform's order.
				shadowOf(below.get()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			} catch (RuntimeException notStartedForResult) {
				// started with a plain startActivity: nothing to hand back
			}
			if (!below.get().isFinishing()) {
				below.resume();
			}
			(resumed ? done.stop() : done).destroy();
			idle(100);
		}
		return top();
	}

	/** Presses Back on the top activity, as the system sends it. */
	public static Activity back() {
		// Settling afterwards pops the top if Back made it finish.
		key(top(), KeyEvent.KEYCODE_BACK);
		return settle();
	}

	/** Presses a key on an activity: a key down and up, as the system sends them. */
	public static void key(Activity a, int keyCode) {
		// Both halves are sent, so handlers that react to either the down or the up see the key.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(200);
	}

	/** Lets the main looper and the app's background work run for about ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Each round runs 50 ms of looper time, then sleeps 20 ms of real time so AsyncTasks
			// and server threads can progress; the do-while runs at least one round even for 0.
			// Looper time can run ahead of wall time: idle(100) takes about five rounds, or
			// roughly 250 ms of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the condition holds; fails after timeoutMs. */
	public static void until(BooleanSupplier condition, long timeoutMs, String what) {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before any idling, so one that already holds returns at once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(50);
		}
	}

	/** Follows started activities until one of the given class is reached. */
	public static <T extends Activity> T reach(Class<T> target, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle(50);
			// Every activity started on the way is opened and stays in the task, not only the
			// target.
			Activity a = next();
			if (a != null) {
				System.out.println("screen: " + a.getClass().getSimpleName() + " " + texts(a.getWindow().getDecorView()));
				if (target.isInstance(a)) {
					return target.cast(a);
				}
			}
		}
		throw new AssertionError("never reached " + target.getSimpleName());
	}

	/** Taps a row of a list as a user would. */
	public static void tapRow(ListView list, int position) {
		// The on-screen child index is the position less the first visible one; a row that is not
		// on screen is built, detached, from the adapter.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(position, null, list);
		}
		// A row with its own click listener gets the click; otherwise the list's item click runs,
		// as a tap on a plain row would.
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
		idle(100);
	}


	/**
	 * From the launcher to the main screen with the first city's hotel list, picking the first
	 * city on first use as a user does.
	 */
	public static MainActivity startToHotelList() {
		Activity splash = launch();
		System.out.println("screen: " + splash.getClass().getSimpleName() + " " + texts(splash.getWindow().getDecorView()));
		MainActivity main = reach(MainActivity.class, 60000);
		CityListActivity cities = reach(CityListActivity.class, 30000);
		// Settling after the tap pops the finished city list and hands its result back.
		tapRow((ListView) cities.findViewById(R.id.select_city), 1);
		settle();
		final HotelListFragment list = hotelList(main);
		// More than two rows is taken to mean the list has loaded.
		until(() -> list.hotelListView.getAdapter() != null && list.hotelListView.getAdapter().getCount() > 2, 60000, "the hotel list");
		return main;
	}

	public static HotelListFragment hotelList(MainActivity main) {
		return (HotelListFragment) main.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
	}

	/** Taps a row of the sliding menu (the rows as MenuListAdapter builds them). */
	public static void tapMenuRow(MainActivity main, int row) {
		// The menu is opened first so its rows are laid out and can be tapped.
		main.getSlidingMenu().showMenu();
		tapRow((ListView) main.findViewById(R.id.menuList), row);
		idle(300);
	}

	/** Logs in through More, account row, with the SMS code that the backend sent. */
	public static void logIn(MainActivity main, String mobile) {
		// The menu row that leads to More sits at a different index depending on whether a user is
		// logged in.
		tapMenuRow(main, User.currentUser().isLoggedIn() ? 6 : 4);
		ListView more = (ListView) main.findViewById(R.id.more_list);
		tapRow(more, 0);
		LoginActivity login = reach(LoginActivity.class, 10000);
		((EditText) login.findViewById(R.id.mobile)).setText(mobile);
		login.findViewById(R.id.btn_reset_passwd).performClick();
		// Needs the in-process server, whose record of the last code sent to the number supplies
		// the code a user would read from the SMS.
		until(() -> server != null && server.lastVerifyCode(mobile) != null, 20000, "the SMS code");
		// Closes the code-sent message before the code is typed.
		dismissDialogs();
		((EditText) login.findViewById(R.id.password)).setText(server.lastVerifyCode(mobile));
		login.findViewById(R.id.loginBtn).performClick();
		until(() -> User.currentUser().isLoggedIn(), 20000, "log-in");
		idle(300);
		// If logging in started another screen, that screen is opened; otherwise the finished
		// login screen is popped.
		Activity next = next();
		if (next == null) {
			settle();
		}
	}

	/** Closes the dialog on screen, as a tap outside it would. */
	public static void dismissDialogs() {
		// Only the latest dialog is closed.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
		idle(50);
	}

	/** The text of the latest toast (the app's own toasts carry a custom view). */
	public static String lastToast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		if (t.getView() != null) {
			return ((TextView) t.getView().findViewById(R.id.toast_message)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Gone or invisible views and everything under them are skipped. Texts are gathered
		// depth-first in child order, and buttons and edit fields count because they are
		// TextViews.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	public static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		// At least one pixel each way, because createBitmap rejects a zero size, which the view
		// has before layout.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}
}
