/*
 * Tests what happens when the app launches: the upgrade offer, starting offline, the city kept
 * from last time, uploading stored logs and reporting going to the background and back. Each test
 * launches through AppDriver.launch, sometimes after changing the backend's config.json or
 * cities.json, the storage shadows or the network shadow, and follows the splash screen's dialogs
 * to MainActivity. Backend changes are undone in finally blocks with restoreConfig, up() or by
 * re-adding the city, because later tests read the same backend data. Logs and reported actions
 * are counted straight from the backend state while holding its lock.
 */
package com.garmevex.tonight;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmevex.tonight.activities.CityListActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.activities.SplashScreenActivity;
import com.garmevex.tonight.fragment.HotelListFragment;
import com.garmevex.tonight.log.ClientLog;
import com.garmevex.tonight.log.FileService;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.prefs.LogPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;

import server.Apk;
import server.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up jobs from the launcher: the upgrade offer (later, forced download and install), the
 * offline start, the kept city, the stored-log upload and the reports of going to the background
 * and back.
 */
@RunWith(AppTestRunner.class)
public class StartUpJobsTest {

	/** Makes the backend's config offer version 99 (forced or not) until undone. */
	private static JSONObject offerVersion99(boolean forced) {
		// The version object is copied before being changed, and the copy is returned so
		// restoreConfig can put the old fields back.
		BackendServer b = AppDriver.backend();
		JSONObject version = ((JSONObject) b.data("config.json")).getJSONObject("version");
		JSONObject saved = version.clone();
		version.put("versionCode", "99");
		version.put("isForceUpgrade", forced);
		return saved;
	}

	/** Launches the app and waits for the upgrade offer. */
	private static AlertDialog launchToOffer() {
		AppDriver.launch();
		AppDriver.until(() -> StartUpSteps.dialog() != null, 20000, "the upgrade offer");
		return StartUpSteps.dialog();
	}

	private static void restoreConfig(JSONObject saved) {
		// The fields are restored in place, in the same object the config holds, so the backend
		// sees them again without the object being replaced.
		JSONObject version = ((JSONObject) AppDriver.backend().data("config.json")).getJSONObject("version");
		version.clear();
		version.putAll(saved);
	}

	@Test
	public void upgradeOfferedLaterOrWithoutRoomOnTheCardGoesOnToTheMainScreen() {
		JSONObject saved = offerVersion99(false);
		try {
			AlertDialog offer = launchToOffer();
			// The positive button upgrades now, while the negative button puts the upgrade off
			// until later.
			assertEquals("马上升级", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			StartUpSteps.tap(offer, AlertDialog.BUTTON_NEGATIVE); // later
			assertNotNull(AppDriver.reach(MainActivity.class, 30000));

			// No external storage state has been set yet, so there is no room for the package and
			// the upgrade stops with this message.
			StartUpSteps.tap(launchToOffer(), AlertDialog.BUTTON_POSITIVE); // no card mounted: no room for the package
			assertEquals("sd卡空间不足！", StartUpSteps.message(StartUpSteps.dialog()));
			StartUpSteps.tap(StartUpSteps.dialog(), AlertDialog.BUTTON_NEGATIVE);
			assertNotNull(AppDriver.reach(MainActivity.class, 30000));

			// the download fails: the splash says so, and skipping goes on
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// The card is registered as mounted with free space, so this time the upgrade gets as
			// far as downloading.
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
			AlertDialog failing = launchToOffer();
			// The backend is taken down after the offer has arrived, so only the download fails.
			AppDriver.backend().down();
			try {
				StartUpSteps.tap(failing, AlertDialog.BUTTON_POSITIVE);
				AppDriver.until(() -> StartUpSteps.dialog() != null && "升级有点问题，请稍候再试".equals(StartUpSteps.message(StartUpSteps.dialog())), 10000, "the failed download");
			} finally {
				AppDriver.backend().up();
			}
			StartUpSteps.tap(StartUpSteps.dialog(), AlertDialog.BUTTON_NEGATIVE);
			assertNotNull(AppDriver.reach(MainActivity.class, 30000));
		} finally {
			restoreConfig(saved);
		}
	}

	@Test
	public void forcedUpgradeDownloadsThePackageAndOpensTheInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		JSONObject saved = offerVersion99(true);
		try {
			Activity splash = AppDriver.launch();
			AppDriver.until(() -> StartUpSteps.dialog() != null, 20000, "the upgrade offer");
			AlertDialog offer = StartUpSteps.dialog();
			// A forced offer hides its later button and ignores back; the only way on is to
			// upgrade.
			assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
			offer.onBackPressed();
			assertTrue("a forced offer cannot be cancelled", offer.isShowing());

			StartUpSteps.tap(offer, AlertDialog.BUTTON_POSITIVE);
			// The updateL view must be visible as soon as the download starts; the splash finishes
			// once the download is done.
			assertEquals(View.VISIBLE, splash.findViewById(R.id.updateL).getVisibility());
			AppDriver.until(splash::isFinishing, 20000, "the download");
			// Two activities are started in this order: the installer for the downloaded package
			// first, then the splash screen again.
			Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			assertEquals("tonight.apk", apk.getName());
			// The saved file must match, byte for byte, the package the backend serves at that
			// path.
			assertArrayEquals(Apk.zip(AppDriver.backend(), "/apk/tonight.apk"), Files.readAllBytes(apk.toPath()));
		} finally {
			restoreConfig(saved);
		}
	}

	@Test
	public void offlineStartOffersExitOrRetryAndRetryGoesOnOnceTheBackendAnswers() {
		// With no active network reported, the splash shows the network error dialog instead of
		// going on.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		String offline = RuntimeEnvironment.getApplication().getString(R.string.network_error_message);

		Activity splash = AppDriver.launch();
		AlertDialog d = StartUpSteps.dialog();
		assertEquals(offline, StartUpSteps.message(d));
		// The positive button exits and the negative button retries.
		StartUpSteps.tap(d, AlertDialog.BUTTON_POSITIVE); // exit
		assertTrue(splash.isFinishing());

		AppDriver.launch();
		AlertDialog again = StartUpSteps.dialog();
		AppDriver.backend().down();
		try {
			StartUpSteps.tap(again, AlertDialog.BUTTON_NEGATIVE); // retry, still unreachable
			// The retry has to produce a new dialog, which is why the wait compares against the
			// dialog already shown.
			AppDriver.until(() -> StartUpSteps.dialog() != null && StartUpSteps.dialog() != again, 20000, "the network dialog again");
		} finally {
			AppDriver.backend().up();
		}
		assertEquals(offline, StartUpSteps.message(StartUpSteps.dialog()));
		// The network shadow still reports no network, yet once the backend answers again the
		// retry reaches the main screen.
		StartUpSteps.tap(StartUpSteps.dialog(), AlertDialog.BUTTON_NEGATIVE); // retry
		assertNotNull(AppDriver.reach(MainActivity.class, 30000));
	}

	/** The backend goes away before the cities come: exit or retry, as offline. */
	@Test
	public void aCityListThatDoesNotComeOffersRetry() {
		JSONObject saved = offerVersion99(false);
		try {
			AlertDialog offer = launchToOffer();
			AppDriver.backend().down();
			try {
				// After a later on the offer, the city list is requested next; the backend is
				// down, so that request fails.
				StartUpSteps.tap(offer, AlertDialog.BUTTON_NEGATIVE); // later: the cities come next
				AppDriver.until(() -> StartUpSteps.dialog() != null, 20000, "the network dialog");
			} finally {
				AppDriver.backend().up();
			}
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error_message), StartUpSteps.message(StartUpSteps.dialog()));
			StartUpSteps.tap(StartUpSteps.dialog(), AlertDialog.BUTTON_NEGATIVE); // retry
			assertNotNull(AppDriver.reach(MainActivity.class, 30000));
		} finally {
			restoreConfig(saved);
		}
	}

	/**
	 * Builds n log entries whose content starts with "stored ", so they can be told apart from
	 * logs the app sends by itself.
	 */
	private static LinkedList<ClientLog.LogBodyItem> logs(int n) {
		LinkedList<ClientLog.LogBodyItem> l = new LinkedList<ClientLog.LogBodyItem>();
		for (int i = 0; i < n; i++) {
			ClientLog.LogBodyItem item = new ClientLog.LogBodyItem();
			item.logContent = "stored " + i;
			item.logType = "Test";
			item.logLevel = "info";
			l.add(item);
		}
		return l;
	}

	/**
	 * Counts only the entries built by logs, and holds the backend state's lock while doing it.
	 */
	private static int storedLogsAtBackend() {
		BackendServer b = AppDriver.backend();
		synchronized (b.state) {
			int n = 0;
			for (JSONObject log : b.state.logs)
				if (log.getString("logContent").startsWith("stored "))
					n++;
			return n;
		}
	}

	@Test
	public void backOnTheFirstUseCityListAsksThenQuits() {
		// On first use the city picker opens on top of the main screen. Back on the picker asks
		// whether to quit, and the negative button quits.
		AppDriver.launch();
		MainActivity main = AppDriver.reach(MainActivity.class, 60000);
		AppDriver.reach(CityListActivity.class, 30000);
		AppDriver.back();
		AlertDialog quit = StartUpSteps.dialog();
		assertEquals(main.getString(R.string.exitDialogMsg), StartUpSteps.message(quit));
		StartUpSteps.tap(quit, AlertDialog.BUTTON_NEGATIVE);
		AppDriver.settle();
		assertTrue(main.isDestroyed());
	}

	@Test
	public void theKeptCityOpensAtTheNextStartAndOneNoLongerServedIsPickedAgain() {
		// The first start picks 上海 and keeps it. At the next launch the app goes straight to 上海,
		// with the map at latitude 31.2304.
		AppDriver.startToHotelList(); // first use: 上海 is picked and kept
		AppDriver.launch();
		MainActivity main = AppDriver.reach(MainActivity.class, 60000);
		AppDriver.until(() -> "上海".equals(ListSteps.header(main).cityNameText.getText().toString())
				&& Math.abs(ListSteps.map(main).getCameraPosition().target.latitude - 31.2304) < 1e-4, 20000, "上海 on the list and the map");

		JSONArray cities = (JSONArray) AppDriver.backend().data("cities.json");
		// With the kept city removed from the list, the next launch has to show the picker again;
		// the city is put back at index 0 afterwards.
		Object shanghai = cities.remove(0);
		try {
			AppDriver.launch();
			MainActivity again = AppDriver.reach(MainActivity.class, 60000);
			CityListActivity picker = AppDriver.reach(CityListActivity.class, 30000);
			AppDriver.tapRow((ListView) picker.findViewById(R.id.select_city), 1);
			AppDriver.settle();
			HotelListFragment list = AppDriver.hotelList(again);
			// The list is checked by size and by the first id, so the new city's hotels are known
			// to have replaced the old ones.
			AppDriver.until(() -> ListSteps.hotels(list).size() == 4 && ListSteps.ids(ListSteps.hotels(list)).get(0).startsWith("2"), 20000, "北京's hotels");
			assertEquals("北京", ListSteps.header(again).cityNameText.getText().toString());
		} finally {
			cities.add(0, shanghai);
		}
	}

	@Test
	public void storedLogsAreUploadedAtLaunchOnlyWhenTheBuildFlagIsOn() {
		// The backend's logs are cleared first, so the count starts from zero.
		synchronized (AppDriver.backend().state) {
			AppDriver.backend().state.logs.clear();
		}
		Context app = RuntimeEnvironment.getApplication();
		FileService files = new FileService(app);
		files.persistLogs(logs(45));

		AppDriver.launch();
		AppDriver.reach(MainActivity.class, 30000);
		// With the build flag off, launching sends none of the 45 stored logs and keeps all of
		// them in the file.
		assertEquals(0, storedLogsAtBackend());
		assertEquals(45, files.readLogs().size());

		LogPrefs flag = LogPrefs.get(app);
		// The flag only takes effect once saved, and it is read at the next launch.
		flag.setBuildFlag(true);
		flag.save();
		AppDriver.launch();
		AppDriver.until(() -> storedLogsAtBackend() == 45, 20000, "45 stored logs at the backend");
		// Once all 45 have been uploaded the log file is removed, so reading it returns null.
		assertNull("the log file is gone", files.readLogs());
	}

	@Test
	public void goingToTheBackgroundAndReturningAreReported() {
		MainActivity main = AppDriver.startToHotelList();
		String guest = User.currentUser().getOriginalUserId();
		int before = actionsOf(guest);
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		// The app's own process is reported as cached, so stopping the main screen looks like
		// going to the background.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Collections.singletonList(process));
		try {
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
			ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
			AppDriver.until(() -> actionsOf(guest) == before + 1, 20000, "the report of going to the background");
			// The report carries the same lastLogoutTime that the app saved to its preferences.
			assertEquals(main.appPrefs.getLastLogoutTime(), lastActionOf(guest).getString("lastLogoutTime"));
		} finally {
			// The process is set back to foreground even on failure, so the restart below counts
			// as coming back.
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		ShadowInstrumentation.getInstrumentation().callActivityOnRestart(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnStart(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		// Returning adds a second report for the guest, after the one for going to the background.
		AppDriver.until(() -> actionsOf(guest) == before + 2, 20000, "the report of returning");
	}

	/**
	 * Counts the backend's actions for one user id, holding the state's lock so no backend thread
	 * changes the list meanwhile.
	 */
	private static int actionsOf(String userId) {
		BackendServer b = AppDriver.backend();
		synchronized (b.state) {
			int n = 0;
			for (JSONObject a : b.state.actions)
				if (userId.equals(a.getString("userId")))
					n++;
			return n;
		}
	}

	/**
	 * Returns the last matching action in list order, or null when the user has none.
	 */
	private static JSONObject lastActionOf(String userId) {
		BackendServer b = AppDriver.backend();
		synchronized (b.state) {
			JSONObject last = null;
			for (JSONObject a : b.state.actions)
				if (userId.equals(a.getString("userId")))
					last = a;
			return last;
		}
	}
}
