// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.app): a support-v4 FragmentActivity
// whose window holds a SlidingMenu; setContentView fills its above view and setBehindContentView its
// behind view, so findViewById finds views in both.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private Helper helper;

	public static class Helper {

		private final SlidingMenu slidingMenu;

		Helper(SlidingMenu slidingMenu) {
			this.slidingMenu = slidingMenu;
		}

		public SlidingMenu getSlidingMenu() {
			return slidingMenu;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new Helper(new SlidingMenu(this));
	}

	public Helper getHelper() {
		return helper;
	}

	public SlidingMenu getSlidingMenu() {
		return helper.getSlidingMenu();
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setContentView(view);
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
		attachSlidingMenu();
	}

	/**
	 * Nothing checks that both views were set; the library's onPostCreate throws
	 * IllegalStateException when setBehindContentView was not called in onCreate.
	 */
	private void attachSlidingMenu() {
		if (getSlidingMenu().getParent() == null)
			super.setContentView(getSlidingMenu(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
