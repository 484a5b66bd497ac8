/*
 * Shows a small notice that the plan or medication list is empty, using one static Dialog that
 * each showList call replaces. showList closes any previous dialog, clears the cancel listener,
 * sets the title and text for the list type, and then shows the dialog. setCancelListener must
 * therefore be called after showList to take effect. The cancel button, back and outside touch all
 * run dismissDialog(true), which calls the listener once and closes the dialog; dismiss() closes
 * it without calling the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cynorex.papp.R;

public abstract class ListPickerDialog {
	private static Dialog dialog;
	private static DialogInterface.OnCancelListener cancelListener;

	public static void dismiss() {
		dismissDialog(false);
	}

	/**
	 * The cancel listener runs only for user cancellation (cancel button, back or outside touch),
	 * never for dismiss(). Back and outside touch come here after the dialog has closed itself.
	 */
	private static void dismissDialog(boolean canceled) {
		// When canceled is true, the isShowing test is skipped. After back or outside touch the
		// dialog is no longer showing, but the listener must still run.
		if (dialog != null && (canceled || dialog.isShowing())) {
			if (cancelListener != null && canceled) {
				cancelListener.onCancel(dialog);
			}
			dialog.dismiss();
		}
	}

	private static void onCancelClicked(View v) {
		dismissDialog(true);
	}

	private static void onCancelled(DialogInterface dialog) {
		dismissDialog(true);
	}

	public static void setCancelListener(DialogInterface.OnCancelListener listener) {
		cancelListener = listener;
	}

	public static void showList(Context context, ListType listType) {
		cancelListener = null;
		dismissDialog(false);

		dialog = new Dialog(context, R.style.EmptyListDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.fragment_dialog_incomplete);
		switch (listType) {
			case PLANS_LIST:
				((TextView) dialog.findViewById(R.id.title)).setText(R.string.action_no_plan);
				((TextView) dialog.findViewById(R.id.incomplete_label_description)).setText(R.string.label_empty_plans_list_full);
				break;
			case MEDS_LIST:
				((TextView) dialog.findViewById(R.id.title)).setText(R.string.action_empty_medlist);
				((TextView) dialog.findViewById(R.id.incomplete_label_description)).setText(R.string.label_empty_meds_list_full);
				break;
			default:
				return;
		}

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// dialog.dismiss() does not fire the OnCancelListener, so the button path calls the cancel
		// listener only once.
		dialog.findViewById(R.id.incomplete_cancel).setOnClickListener(ListPickerDialog::onCancelClicked);
		dialog.setOnCancelListener(ListPickerDialog::onCancelled);
		dialog.show();
	}
}
