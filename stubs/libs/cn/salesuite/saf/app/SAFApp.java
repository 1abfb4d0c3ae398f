// Stand-in for the SAF framework (cn.salesuite.saf): the base Application with the app-wide session and device info.
package cn.salesuite.saf.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import cn.salesuite.saf.imagecache.ImageLoader;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SAFApp extends Application {

	/** In-process key/value store; null values allowed, used from several threads. */
	public Map<String, Object> session = Collections.synchronizedMap(new HashMap<String, Object>());
	public String version;
	public int versionCode;
	public String deviceid;
	public String osVersion;
	public String mobileType;
	/** Live activities; SAFActivity and SAFFragmentActivity add and remove themselves. */
	public List<Activity> activityManager = new CopyOnWriteArrayList<Activity>();
	public ImageLoader imageLoader;

	private String fileDir;

	/** Image cache folder under external storage; call before super.onCreate(). */
	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceid == null) {
			SharedPreferences prefs = getSharedPreferences("saf", MODE_PRIVATE);
			deviceid = prefs.getString("deviceid", null);
			if (deviceid == null) {
				deviceid = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("deviceid", deviceid).commit();
			}
		}
		osVersion = Build.VERSION.RELEASE;
		mobileType = Build.MODEL;
		File dir = fileDir != null ? new File(Environment.getExternalStorageDirectory(), fileDir) : new File(getCacheDir(), "images");
		imageLoader = new ImageLoader(dir);
	}
}
