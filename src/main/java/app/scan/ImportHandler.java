/*
 * Callers such as DialogFactory ask canHandle before importData, which delivers the plan through
 * the callback.
 */
package app.scan;

import android.app.Activity;

import app.callback.ApiCallback;
import app.model.MedicationPlan;

/**
 * Imports a plan file's bytes; canHandle tells whether the handler takes them.
 */
public interface ImportHandler {
	void importData(Activity activity, byte[] data, ApiCallback<MedicationPlan> callback);

	boolean canHandle(byte[] data);
}
