// Stand-in for the SAF framework (cn.salesuite.saf): base Activity with a log tag, toast and the app's activity list.
package cn.salesuite.saf.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import cn.salesuite.saf.utils.SAFUtil;

public class SAFActivity extends Activity {

	protected String TAG = SAFUtil.makeLogTag(getClass());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SAFApp) getApplication()).activityManager.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((SAFApp) getApplication()).activityManager.remove(this);
	}

	protected void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
