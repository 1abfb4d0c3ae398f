// Stand-in for the AMap map SDK (com.amap.api.maps): a support-v4 Fragment holding one AMap, which
// draws into the fragment's view, a plain FrameLayout.
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private AMap map;

	public AMap getMap() {
		if (map == null)
			map = new AMap();
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		getMap().setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		getMap().setView(null);
		super.onDestroyView();
	}
}
