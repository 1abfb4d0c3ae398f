// Stand-in for the SAF framework (cn.salesuite.saf): base support Fragment holding its host Activity and a log tag.
package cn.salesuite.saf.app;

import android.app.Activity;
import android.support.v4.app.Fragment;

import cn.salesuite.saf.utils.SAFUtil;

public class SAFFragment extends Fragment {

	protected String TAG = SAFUtil.makeLogTag(getClass());
	/** The host activity, set on attach. */
	protected Activity mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
}
