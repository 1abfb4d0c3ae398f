/*
 * Builds a footer row in code: an outer layout holding a centred inner layout with a small
 * progress spinner and a hint text. setState swaps the hint and shows the spinner only while
 * loading. hide and show toggle just the inner layout, so the outer one stays attached to the
 * list.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Load-more row at the end of a PullToRefreshListView. The outer layout stays in the list; the
 * inner layout (getFootViewLayout) is what is shown or hidden.
 */
public class XListViewFooter extends LinearLayout {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;

	private LinearLayout content;
	private ProgressBar progressBar;
	private TextView hintView;

	public XListViewFooter(Context context) {
		super(context);
		// 12 dp of padding, converted to pixels for the current screen density.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		content.setPadding(pad, pad, pad, pad);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(GONE);
		content.addView(progressBar);
		hintView = new TextView(context);
		hintView.setTextColor(Color.GRAY);
		hintView.setPadding(pad, 0, 0, 0);
		content.addView(hintView);
		addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Starts in the normal state, so the hint text is set before the footer is first shown.
		setState(STATE_NORMAL);
	}

	public void setState(int state) {
		progressBar.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
		if (state == STATE_LOADING) {
			hintView.setText("正在加载...");
		} else if (state == STATE_READY) {
			hintView.setText("松开载入更多");
		} else {
			hintView.setText("查看更多");
		}
	}

	public LinearLayout getFootViewLayout() {
		return content;
	}

	public void hide() {
		content.setVisibility(GONE);
	}

	public void show() {
		content.setVisibility(VISIBLE);
	}
}
