// Stand-in for the SAF framework (cn.salesuite.saf): fills @InjectView and @InjectExtra fields by reflection.
package cn.salesuite.saf.inject;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;

import java.lang.reflect.Field;

public class Injector {

	/** Views from the content view, extras from the intent. Call after setContentView. */
	public static void injectInto(Activity activity) {
		inject(activity, activity.getWindow().getDecorView(), activity.getIntent() == null ? null : activity.getIntent().getExtras());
	}

	/** Views from the dialog's content view. Call after setContentView. */
	public static void injectInto(Dialog dialog) {
		inject(dialog, dialog.getWindow().getDecorView(), null);
	}

	/** Views under root; extras from a fragment's arguments, if any. */
	public static void injectInto(Object target, View root) {
		inject(target, root, target instanceof Fragment ? ((Fragment) target).getArguments() : null);
	}

	/** Missing views or extras, and values of another type, leave the field as it is. */
	private static void inject(Object target, View root, Bundle extras) {
		for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Object value = null;
				InjectView iv = f.getAnnotation(InjectView.class);
				InjectExtra ie = f.getAnnotation(InjectExtra.class);
				if (iv != null && root != null) {
					value = root.findViewById(iv.id());
				} else if (ie != null && extras != null) {
					value = extras.get(ie.key());
				}
				if (value == null) {
					continue;
				}
				try {
					f.setAccessible(true);
					f.set(target, value);
				} catch (IllegalArgumentException e) {
					// wrong type: leave the field alone
				} catch (IllegalAccessException e) {
					// cannot happen after setAccessible
				}
			}
		}
	}
}
