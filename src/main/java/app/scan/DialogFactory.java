/*
 * Turns the user's yes or no on an incoming plan file into an import. It reads the file behind the
 * intent, hands the bytes to the import handler, shows the parsed plan for confirmation and saves
 * it as a new record. Unreadable or rejected input shows a generic error toast before reporting
 * false. A result that is not a plan reports false with no toast.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.cynorex.papp.R;

import app.callback.ApiCallback;
import app.model.MedicationPlan;
import app.util.AppLog;
import app.util.AppUtils;

import java.io.InputStream;

/**
 * Builds the callback that imports a plan file the app was opened with. Each run reports to the
 * SaveCallback once, except when a password prompt is cancelled.
 */
public class DialogFactory {

	private static DialogFactory instance;

	public static DialogFactory getInstance() {
		if(instance == null) {
			instance = new DialogFactory();
		}
		return instance;
	}

	/**
	 * true imports the bytes behind the intent's data Uri; false or null declines them.
	 */
	public ApiCallback<Boolean> createCallback(Activity activity, Intent intent, SaveCallback save) {
		return confirmed -> {
			if(confirmed == null || !confirmed) {
				save.onResult(false, -1);
				return;
			}

			// Starts empty, so a stream that cannot be opened or read leads to the fail path below
			// rather than an exception.
			byte[] data = new byte[0];
			try(InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
				if(in != null) {
					data = AppUtils.readBytes(in);
				}
			} catch(Exception e) {
				AppLog.printException(e);
			}

			ImportHandler handler = XmlImporter.getInstance();
			// Empty input is rejected before canHandle is asked.
			if(data.length == 0 || !handler.canHandle(data)) {
				fail(activity, save);
				return;
			}

			try {
				handler.importData(activity, data, result -> {
					// A null or non-plan result reports false with no toast.
					if(!(result instanceof MedicationPlan)) {
						save.onResult(false, -1);
						return;
					}
					MedicationPlan plan = (MedicationPlan) result;
					// Only offered while no profile exists, so the plan becomes a new profile.
					ConfirmDialog.showConfirmDialog(activity, plan, () -> ConfirmDialog.saveRecord(activity, plan, save, true));
				});
			} catch(ImportException e) {
				// An ImportException from the handler gets the same toast and false result as
				// unreadable input.
				AppLog.printException(e);
				fail(activity, save);
			}
		};
	}

	private static void fail(Activity activity, SaveCallback save) {
		Toast.makeText(activity, R.string.error_GenericError, Toast.LENGTH_SHORT).show();
		save.onResult(false, -1);
	}
}
