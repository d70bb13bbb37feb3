/*
 * Small static helpers that build and show two-button AlertDialogs, either from text or from
 * string resource ids that are resolved first and handed to the text version.
 */
package com.wellelin.portalsmap.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

	/**
	 * Shows a dialog with a title, a message and two buttons; a null listener just closes it.
	 */
	public static void Confirm(Context context, CharSequence title, CharSequence message,
			CharSequence okText, DialogInterface.OnClickListener okListener,
			CharSequence cancelText, DialogInterface.OnClickListener cancelListener) {
		// show() both creates and displays the dialog; nothing is returned, so callers cannot
		// dismiss it themselves.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.show();
	}

	public static void Confirm(Context context, int titleId, int messageId,
			int okTextId, DialogInterface.OnClickListener okListener,
			int cancelTextId, DialogInterface.OnClickListener cancelListener) {
		// getText throws Resources.NotFoundException for an unknown id.
		Confirm(context, context.getText(titleId), context.getText(messageId),
				context.getText(okTextId), okListener, context.getText(cancelTextId), cancelListener);
	}
}
