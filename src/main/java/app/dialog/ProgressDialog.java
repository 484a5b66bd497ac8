package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.cynorex.papp.R;

/**
 * At most one progress dialog is open at a time. A show call while one is open is ignored, even if
 * it brings a different cancel listener.
 */
public abstract class ProgressDialog {
	private static Dialog progressDialog;

	public static void dismissProgress() {
		if (progressDialog != null && isOpen()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * A dialog that was closed, or whose activity was destroyed, is gone and blocks no new show.
	 */
	private static boolean isOpen() {
		Context owner = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
		return progressDialog.isShowing() && !(owner instanceof Activity && ((Activity) owner).isDestroyed());
	}

	private static void onProgressCancelled(DialogInterface.OnCancelListener cancelListener, DialogInterface dialog) {
		cancelListener.onCancel(dialog);
		// Cleared on cancel so the next show builds a fresh dialog.
		progressDialog = null;
	}

	public static void showProgress(Context context) {
		showProgressWithCancel(context, null);
	}

	public static void showProgressWithCancel(Context context, DialogInterface.OnCancelListener cancelListener) {
		if (progressDialog != null && isOpen()) {
			return;
		}

		progressDialog = new Dialog(context, R.style.TransparentProgressDialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		progressDialog.setContentView(R.layout.progress_dialog_layout);

		// With a listener, back or an outside touch cancels the dialog; without one it stays until
		// dismissProgress.
		if (cancelListener != null) {
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setOnCancelListener((dlg) -> onProgressCancelled(cancelListener, dlg));
		} else {
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}
}
