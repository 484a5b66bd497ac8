/*
 * Receives the parser's callbacks for one SessionThread and turns them into controller state
 * changes and UI steps. A parsed part stores the session state in the ScanController and then
 * either continues scanning or asks to resume. A saved plan is loaded and passed through
 * ConfirmDialog's completion form and profile assignment. A failure reopens the scanner, and a
 * finished session is reset. UI work for saved and finished plans is posted with runOnUiThread.
 */
package app.scan;

import app.dialog.ProgressDialog;
import app.model.MedicationPlan;
import app.util.DrugSearchHelper;

import com.cynorex.papp.MedicationDbHelper;

class SessionListener implements DrugSearchHelper.EntryListener {
	final SessionThread thread;

	SessionListener(SessionThread thread) {
		this.thread = thread;
	}

	@Override
	public void onItemParsed(int count, int index, long sessionId, String data) {
		ProgressDialog.dismissProgress();

		thread.controller.sessionCount = count;
		thread.controller.sessionIndex = index;
		thread.controller.sessionId = sessionId;
		thread.controller.sessionData = data;

		// A session id of zero or less means nothing is pending, so onDone runs straight away;
		// otherwise the user confirms resuming first.
		if(sessionId <= 0) {
			thread.onDone.run();
		} else {
			thread.controller.showResumeDialogOnUi(sessionId, thread.onDone);
		}
	}

	@Override
	public void onItemSaved(long id, int indexToDelete) {
		// The plan is read from the database on the calling thread before the UI step is posted.
		MedicationPlan plan = MedicationDbHelper.getInstance(thread.controller.activity).getPlan(id);

		thread.controller.activity.runOnUiThread(() -> confirmSave(plan, id));
	}

	@Override
	public void onFailed() {
		// A failed parse leaves the session state untouched and just runs onDone.
		ProgressDialog.dismissProgress();
		thread.onDone.run();
	}

	@Override
	public void onFinished(long id) {
		thread.controller.activity.runOnUiThread(() -> cancelSession(id));
	}

	private void cancelSession(long id) {
		ProgressDialog.dismissProgress();
		thread.controller.resetSession(id);
	}

	/**
	 * When nothing was saved, onFinished deletes the session plan and its reset alone reports
	 * not saved, so the callback is called once.
	 */
	private void onSessionFinished(long sessionId, boolean saved, long id) {
		if(!saved) {
			onFinished(sessionId);
			return;
		}

		// A saved plan is kept: the state is cleared without deleting the plan, unlike
		// resetSession.
		thread.controller.sessionCount = 0;
		thread.controller.sessionIndex = -1;
		thread.controller.sessionId = -1;
		thread.controller.sessionData = "";

		ProgressDialog.dismissProgress();
		if(thread.controller.callback != null) {
			thread.controller.callback.onResult(saved, id);
		}
	}

	private void confirmSave(MedicationPlan plan, long sessionId) {
		ConfirmDialog.showConfirmDialog(
			thread.controller.activity,
			plan,
			() -> continueAfterConfirm(plan, sessionId)
		);
	}

	private void continueAfterConfirm(MedicationPlan plan, long sessionId) {
		ConfirmDialog.saveRecord(thread.controller.activity, plan, (saved, id) -> onSessionFinished(sessionId, saved, id), thread.controller.autoSave);
	}
}
