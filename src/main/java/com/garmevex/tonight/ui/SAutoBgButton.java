/*
 * Shades the button's background while it is pressed and fades the button while it is disabled,
 * recomputed on every drawable state change.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that derives its pressed and disabled looks from its one background: darker while
 * pressed, half transparent while disabled.
 */
public class SAutoBgButton extends Button {
	private static final int PRESSED_SHADE = 0x44000000;

	public SAutoBgButton(Context context) {
		super(context);
	}

	public SAutoBgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable bg = getBackground();
		if (bg != null) {
			// mutate() keeps the shade off other views sharing the same drawable.
			if (isPressed()) {
				// SRC_ATOP tints only the background's opaque pixels with translucent black.
				bg.mutate().setColorFilter(PRESSED_SHADE, PorterDuff.Mode.SRC_ATOP);
			} else {
				bg.mutate().clearColorFilter();
			}
		}
		// Alpha applies to the whole button, text included.
		setAlpha(isEnabled() ? 1f : 0.5f);
	}
}
