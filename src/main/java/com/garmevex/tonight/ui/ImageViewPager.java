/*
 * ViewPager whose swiping can be turned off and on with setScrollEnable.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging can be switched off, e.g. while an overlay covers the images.
 */
public class ImageViewPager extends ViewPager {
	private boolean scrollEnable = true;

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollEnable(boolean enable) {
		scrollEnable = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, returns false without calling super, so the pager never sees the gesture
		// and does not page.
		return scrollEnable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting while disabled lets touches reach the child pages.
		return scrollEnable && super.onInterceptTouchEvent(ev);
	}
}
