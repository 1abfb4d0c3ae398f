/*
 * Draws a two-thumb range bar and turns touches into a selected range. The selection is held as
 * two fractions from 0 to 1 of the span between the bounds. toNormalized and toValue convert
 * between those fractions and values of T. toScreenX and toNormalizedX convert between fractions
 * and pixels inside a margin of one thumb radius. A touch-down picks the nearer thumb, moves drag
 * it without letting it pass the other, and the listener hears only when the finger lifts.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs selecting a range between absoluteMin and absoluteMax. The listener is
 * told when the user lets go of a thumb; the setters do not call it.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private static final int LINE_COLOR = 0xffcccccc;
	private static final int RANGE_COLOR = 0xffff8a00;
	private static final int THUMB_COLOR = 0xffffffff;

	private final T absoluteMin;
	private final double min;
	private final double max;
	// Thumb positions, 0..1 along the bar.
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;
	/**
	 * Which thumb the current drag moves: true for the min thumb, false for the max thumb, null
	 * when no drag is in progress.
	 */
	private Boolean draggingMin;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float lineHeight;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin;
		min = absoluteMin.doubleValue();
		max = absoluteMax.doubleValue();
		float density = getResources().getDisplayMetrics().density;
		radius = 12 * density;
		lineHeight = 4 * density;
		setFocusable(true);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return toValue(normalizedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(normalizedMax);
	}

	/**
	 * Clamped to the max thumb, so raising both ends needs setSelectedMaxValue first; e.g. with
	 * the max at 0.4, a min that normalizes to 0.6 lands at 0.4.
	 */
	public void setSelectedMinValue(T value) {
		normalizedMin = Math.min(toNormalized(value), normalizedMax);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.max(toNormalized(value), normalizedMin);
		invalidate();
	}

	/**
	 * Maps a value into 0..1 with clamping; e.g. bounds 100..500 and value 300 give 0.5, and value
	 * 600 gives 1. Equal bounds give 0 instead of dividing by zero.
	 */
	private double toNormalized(T value) {
		if (max == min) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (value.doubleValue() - min) / (max - min)));
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double v = min + normalized * (max - min);
		if (absoluteMin instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(v));
		}
		return (T) Double.valueOf(v);
	}

	/**
	 * Thumb centres stay one radius in from each edge so whole circles fit; e.g. width 300 and
	 * radius 24 put 0.5 at 24 + 0.5 * 252 = 150.
	 */
	private float toScreenX(double normalized) {
		return (float) (radius + normalized * (getWidth() - 2 * radius));
	}

	private double toNormalizedX(float x) {
		float width = getWidth() - 2 * radius;
		if (width <= 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (x - radius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the offered width unless the parent leaves it open, in which case it asks for
		// twenty radii; the height is one thumb diameter plus vertical padding.
		int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
				? MeasureSpec.getSize(widthMeasureSpec) : (int) (radius * 20);
		int height = (int) (radius * 2 + getPaddingTop() + getPaddingBottom());
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		float minX = toScreenX(normalizedMin);
		float maxX = toScreenX(normalizedMax);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LINE_COLOR);
		canvas.drawRect(radius, cy - lineHeight / 2, getWidth() - radius, cy + lineHeight / 2, paint);
		paint.setColor(RANGE_COLOR);
		canvas.drawRect(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2, paint);
		drawThumb(canvas, minX, cy);
		drawThumb(canvas, maxX, cy);
	}

	private void drawThumb(Canvas canvas, float x, float cy) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(THUMB_COLOR);
		canvas.drawCircle(x, cy, radius - 1, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(RANGE_COLOR);
		canvas.drawCircle(x, cy, radius - 1, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; when both sit together, the side touched decides.
			float toMin = Math.abs(x - toScreenX(normalizedMin));
			float toMax = Math.abs(x - toScreenX(normalizedMax));
			draggingMin = toMin < toMax || (toMin == toMax && x < toScreenX(normalizedMin));
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			moveThumb(x);
			break;
		case MotionEvent.ACTION_UP:
			if (draggingMin != null) {
				moveThumb(x);
				draggingMin = null;
				setPressed(false);
				if (listener != null) {
					listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			draggingMin = null;
			setPressed(false);
			break;
		}
		// Returns true for every event while enabled, so the view keeps receiving the move and up
		// events of the gesture it began.
		return true;
	}

	private void moveThumb(float x) {
		if (draggingMin == null) {
			return;
		}
		double value = toNormalizedX(x);
		// A thumb cannot pass the other: dragging the min thumb beyond the max one stops it at the
		// max position, and the same holds the other way.
		if (draggingMin) {
			normalizedMin = Math.min(value, normalizedMax);
		} else {
			normalizedMax = Math.max(value, normalizedMin);
		}
		invalidate();
	}
}
