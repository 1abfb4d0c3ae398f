/*
 * ListView that, while fast scroll is switched on, draws its adapter's sections as a letter bar
 * along the right edge. A touch that starts in the bar jumps to the section under the finger and
 * follows the slide until release. Sections come from the adapter if it is a SectionIndexer,
 * unwrapped from any header wrapper. With no indexer or no sections, the bar is neither drawn nor
 * touchable.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView that, once fast scroll is switched on, draws its adapter's sections as a letter bar
 * along the right edge. Touching or sliding over a letter jumps to that section.
 */
public class IndexableListView extends ListView {
	private boolean indexEnabled;
	private boolean indexing;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Bar width is 24dp: 48px on a density-2.0 screen.
	 */
	private final float barWidth;

	public IndexableListView(Context context) {
		this(context, null);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		barWidth = 24 * density;
		paint.setTextSize(12 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		indexEnabled = enabled;
		invalidate();
	}

	private SectionIndexer getIndexer() {
		Adapter adapter = getAdapter();
		// addHeaderView wraps the adapter, so the indexer is looked for in the wrapped one.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private Object[] getSections() {
		SectionIndexer indexer = getIndexer();
		return indexEnabled && indexer != null ? indexer.getSections() : null;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Object[] sections = getSections();
		if (sections == null || sections.length == 0) {
			return;
		}
		float left = getWidth() - barWidth;
		// indexing is true while a touch that began in the bar is still down, and the bar is
		// shaded meanwhile.
		if (indexing) {
			paint.setColor(0x33000000);
			canvas.drawRect(left, 0, getWidth(), getHeight(), paint);
		}
		paint.setColor(0xff666666);
		// Each letter gets an equal slice of the full view height.
		float cell = (float) getHeight() / sections.length;
		for (int i = 0; i < sections.length; i++) {
			// Baseline near the middle of each cell: with cell 20 and text size 24, the letters
			// sit at 22, 42, and so on.
			canvas.drawText(String.valueOf(sections[i]), left + barWidth / 2, cell * i + (cell + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A press in the bar is taken from the children, so it goes to onTouchEvent instead of
		// starting a row click.
		if (inBar(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && inBar(ev)) {
			indexing = true;
		}
		if (!indexing) {
			return super.onTouchEvent(ev);
		}
		Object[] sections = getSections();
		if (sections != null && sections.length > 0 && getHeight() > 0) {
			// Maps the finger's height to a section: y 500 in a 1000px view with 26 sections gives
			// section 13. Out-of-range values are clamped to the first or last section.
			int section = (int) (ev.getY() * sections.length / getHeight());
			section = Math.max(0, Math.min(sections.length - 1, section));
			// Indexer positions are within the wrapped adapter, so the header count is added to
			// reach the list position.
			setSelection(getHeaderViewsCount() + getIndexer().getPositionForSection(section));
		}
		// Ends indexing, so later touches scroll the list normally.
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			indexing = false;
		}
		invalidate();
		return true;
	}

	private boolean inBar(MotionEvent ev) {
		Object[] sections = getSections();
		return ev.getAction() == MotionEvent.ACTION_DOWN && sections != null && sections.length > 0
				&& ev.getX() >= getWidth() - barWidth;
	}
}
