/*
 * ListView with a pull-down refresh header and a load-more footer. The header is a zero-height
 * panel added as the first list row; dragging down at the top grows it, and releasing past
 * threshold calls onRefresh and keeps it open until stopRefresh. The footer is added by
 * setFooterView and calls onLoadMore when tapped, when the list comes to rest at its end, or when
 * a pull-up at the end goes past threshold; stopLoadMore ends that. refreshing and loading stop
 * either action from starting while the other runs, and startLoadMore is the only place that sets
 * loading.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with a pull-down refresh header (always present as position 0) and a load-more footer
 * (added by setFooterView). Pulling the header past its threshold calls onRefresh; scrolling to the
 * end, pulling up there or tapping the footer calls onLoadMore while pull-load is enabled.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();
		void onLoadMore();
	}

	private IXListViewListener listener;
	/**
	 * Null until setFooterView is called. Load-more does nothing without it.
	 */
	private XListViewFooter footerView;
	private LinearLayout headerContent;
	private ProgressBar headerProgress;
	private TextView headerHint;
	private TextView headerTime;

	/**
	 * Refresh is on by default; load-more is off until setPullLoadEnable(true).
	 */
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;
	/**
	 * 60dp in pixels. It is both the header height that arms refresh and the upward drag needed to
	 * load more.
	 */
	private int threshold;
	/**
	 * -1 means no drag is being tracked. The first MOVE then sets the start point when no DOWN was
	 * seen.
	 */
	private float lastY = -1;
	private float downY;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Computed before the header is built, because the text padding is a fifth of it.
		threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		headerContent = new LinearLayout(context);
		headerContent.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(GONE);
		headerContent.addView(headerProgress);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		texts.setPadding(threshold / 5, 0, 0, 0);
		headerHint = new TextView(context);
		headerHint.setTextColor(Color.GRAY);
		texts.addView(headerHint);
		headerTime = new TextView(context);
		headerTime.setTextColor(Color.GRAY);
		headerTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		headerTime.setVisibility(GONE);
		texts.addView(headerTime);
		headerContent.addView(texts);
		LinearLayout header = new LinearLayout(context);
		// The content starts at height 0 inside a wrapper row. Pulling changes this height, so the
		// header row is always present but normally invisible.
		header.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, so tapping the header row fires no item click.
		addHeaderView(header, null, false);
		setHeaderState(false);
		// The list is its own scroll listener. A listener set later with setOnScrollListener
		// replaces this one and ends load-more on scroll.
		super.setOnScrollListener(this);
	}

	public void setFooterView(XListViewFooter footer) {
		footerView = footer;
		addFooterView(footer, null, false);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// A footer added while load-more is off starts hidden.
		if (!pullLoadEnable) {
			footer.hide();
		}
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!enable) {
			// Also closes a header that is already pulled open.
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// Resets loading, so switching load-more on again is possible even if stopLoadMore was
		// never called.
		loading = false;
		if (footerView != null) {
			footerView.setState(XListViewFooter.STATE_NORMAL);
			if (enable) {
				footerView.show();
			} else {
				footerView.hide();
			}
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setRefreshTime(String time) {
		headerTime.setText("最后更新: " + time);
		headerTime.setVisibility(VISIBLE);
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running, so extra calls are harmless.
		if (refreshing) {
			refreshing = false;
			headerProgress.setVisibility(GONE);
			setHeaderHeight(0);
			setHeaderState(false);
		}
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			if (footerView != null) {
				footerView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		// Clamped at 0, so an upward drag can close the header but never give it a negative
		// height.
		lp.height = Math.max(0, height);
		headerContent.setLayoutParams(lp);
	}

	private void setHeaderState(boolean ready) {
		headerHint.setText(ready ? "松开立即刷新" : "下拉刷新");
	}

	private void startLoadMore() {
		// Load-more starts only when enabled, not already loading, not refreshing and a footer
		// exists.
		if (pullLoadEnable && !loading && !refreshing && footerView != null) {
			loading = true;
			footerView.setState(XListViewFooter.STATE_LOADING);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	private boolean atEnd() {
		// True once the last row, usually the footer, is on screen. An empty list never counts as
		// at the end.
		return getCount() > 0 && getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			downY = lastY;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = ev.getRawY();
				downY = lastY;
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || dy > 0)) {
				// The drag is damped by 1.8: moving 90px grows the header by 50px.
				setHeaderHeight(getHeaderHeight() + (int) (dy / 1.8f));
				setHeaderState(getHeaderHeight() > threshold);
				// Keeps the list pinned at the top while the header grows.
				setSelection(0);
			} else if (pullLoadEnable && !loading && footerView != null && atEnd()) {
				// Marks the footer ready once the finger has risen more than threshold since the
				// down.
				footerView.setState(downY - lastY > threshold ? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// A pull below threshold springs back to zero; a pull above it arms refresh.
			if (!refreshing && getHeaderHeight() > 0) {
				if (pullRefreshEnable && getHeaderHeight() > threshold) {
					refreshing = true;
					// While refreshing, the header stays open at exactly threshold height.
					setHeaderHeight(threshold);
					headerHint.setText("正在刷新...");
					headerProgress.setVisibility(VISIBLE);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			} else if (pullLoadEnable && !loading && footerView != null && atEnd()) {
				// Measured from the down point, so a pull-up of over 60dp at the end starts
				// loading.
				if (downY - ev.getRawY() > threshold) {
					startLoadMore();
				} else {
					footerView.setState(XListViewFooter.STATE_NORMAL);
				}
			}
			break;
		}
		// Touches always reach the normal list handling as well, so scrolling and clicks still
		// work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more only when the list stops with its last row visible and its first row scrolled
		// away, so a list that fits on one screen does not load on its own.
		if (scrollState == SCROLL_STATE_IDLE && atEnd() && getFirstVisiblePosition() > 0) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
