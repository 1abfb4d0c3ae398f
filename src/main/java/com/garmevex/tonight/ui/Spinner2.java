/*
 * Adds a dismiss call to Spinner that closes the open drop-down by reaching Spinner's private
 * popup field through reflection.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Spinner whose open drop-down can be closed from code, for rows that handle their own clicks.
 */
public class Spinner2 extends Spinner {

	public Spinner2(Context context) {
		super(context);
	}

	public Spinner2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Closes the drop-down if it is open. Spinner keeps its popup private, so it is reached by
	 * reflection.
	 */
	public void dismiss() {
		try {
			// The field is looked up on Spinner.class, where it is declared, because
			// getDeclaredField on the subclass would not find it.
			Field field = Spinner.class.getDeclaredField("mPopup");
			field.setAccessible(true);
			Object popup = field.get(this);
			if (popup != null) {
				Method dismiss = popup.getClass().getMethod("dismiss");
				dismiss.setAccessible(true);
				dismiss.invoke(popup);
			}
		} catch (Exception e) {
			// Any lookup or call failure is printed and swallowed, so dismiss never throws.
			e.printStackTrace();
		}
	}
}
