package com.garmevex.tonight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: from the manifest's launcher, against the backend stand-in. */
public final class AppDriver {
	public static final int PORT = 8765;
	private static BackendServer server;

	private AppDriver() {
	}

	/** The backend the app's host strings name: the running one, else one started in-process. */
	public static synchronized BackendServer backend() {
		if (server == null) {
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
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(main.getPackage(), found.get(0).activityInfo.name);
		return open(main);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next activity the app started, opened; null when none was started. */
	public static Activity next() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : open(i);
	}

	/** Lets the main looper and the app's background work run for about ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the condition holds; fails after timeoutMs. */
	public static void until(BooleanSupplier condition, long timeoutMs, String what) {
		long end = System.currentTimeMillis() + timeoutMs;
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
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle(100);
	}

	/** Hands a finished activity's result back to the activity that started it for a result. */
	public static void returnResult(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle(100);
	}

	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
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
			Thread.currentThread().interrupt();
		}
	}
}
