package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.cynorex.papp.R;

/**
 * At most one progress dialog exists at a time. A show call while one exists is ignored, even if
 * it brings a different cancel listener.
 */
public abstract class ProgressDialog {
	private static Dialog progressDialog;

	public static void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// The field is cleared only if the dialog was showing, so a dialog that is no longer
			// showing still blocks new shows.
			progressDialog = null;
		}
	}

	private static void onProgressCancelled(DialogInterface.OnCancelListener dismissListener, DialogInterface dialog) {
		dismissListener.onCancel(dialog);
		// Cleared on cancel so the next show builds a fresh dialog.
		progressDialog = null;
	}

	public static void showProgress(Context context) {
		showProgressWithCancel(context, null);
	}

	public static void showProgressWithCancel(Context context, DialogInterface.OnCancelListener dismissListener) {
		if (progressDialog != null) {
			return;
		}

		progressDialog = new Dialog(context, R.style.TransparentProgressDialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		progressDialog.setContentView(R.layout.progress_dialog_layout);

		Dialog dialog = progressDialog;
		// With a listener, back or an outside touch cancels the dialog; without one it stays until
		// dismissProgress.
		if (dismissListener != null) {
			dialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setOnCancelListener((dlg) -> onProgressCancelled(dismissListener, dlg));
		} else {
			dialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}
}
