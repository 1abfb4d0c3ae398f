// Stand-in for the SAF framework (cn.salesuite.saf): a plain title/message dialog with chainable buttons.
package cn.salesuite.saf.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class LightDialog extends AlertDialog {

	protected LightDialog(Context context) {
		super(context);
	}

	public static LightDialog create(Context context, String title, String message) {
		LightDialog dialog = new LightDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		return dialog;
	}

	public static LightDialog create(Context context, int titleId, String message) {
		return create(context, context.getString(titleId), message);
	}

	public static LightDialog create(Context context, int titleId, int messageId) {
		return create(context, context.getString(titleId), context.getString(messageId));
	}

	/** A click calls the listener (if any) and dismisses the dialog. */
	public LightDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
		return this;
	}

	public LightDialog setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		return setPositiveButton(getContext().getText(textId), listener);
	}

	public LightDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
		return this;
	}

	public LightDialog setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		return setNegativeButton(getContext().getText(textId), listener);
	}
}
