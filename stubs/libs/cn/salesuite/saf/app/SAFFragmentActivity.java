// Stand-in for the SAF framework (cn.salesuite.saf): base support FragmentActivity kept in the app's activity list.
package cn.salesuite.saf.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.salesuite.saf.utils.SAFUtil;

public class SAFFragmentActivity extends FragmentActivity {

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
}
