/*
 * Runs one parse of a scanned code on its own thread with the controller's profile id, and its
 * fields give SessionListener the controller and onDone.
 */
package app.scan;

import app.util.DrugSearchHelper;

class SessionThread extends Thread {
	final ScanController controller;
	final DrugSearchHelper helper;
	final String code;
	final Runnable onDone;

	SessionThread(ScanController controller, DrugSearchHelper helper, String code, Runnable onDone) {
		this.controller = controller;
		this.helper = helper;
		this.code = code;
		this.onDone = onDone;
	}

	@Override
	public void run() {
		helper.startParse(code, controller.userId, new SessionListener(this));
	}
}
