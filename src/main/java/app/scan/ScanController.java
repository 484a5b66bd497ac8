/*
 * Drives scanning of medication codes, either live through ScanActivity or from a picked image,
 * and hands each scanned text to a background SessionThread for parsing. Codes can arrive in
 * several parts. The four session fields carry the parse state between parts and are written by
 * SessionListener. They are reset either by resetSession, which also deletes the partial plan, or
 * after a successful save. After each part the scanner is reopened, directly or after a resume
 * dialog, until the parser reports the plan saved or finished. Outcomes reach the caller through
 * the SaveCallback.
 */
package app.scan;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.AlertDialog;

import app.capture.BarcodeImage;
import app.dialog.ListPickerDialog;
import app.dialog.ProgressDialog;
import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.DrugSearchHelper;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;
import com.cynorex.papp.ScanActivity;
import com.belritra.datacapture.barcode.data.Symbology;
import com.belritra.datacapture.core.data.FrameData;
import com.belritra.datacapture.core.source.FrameSourceState;

import framesource.BitmapFrameSource;

import barcode.Barcode;

import scanning.BarcodeScanner;
import scanning.ScanListener;
import scanning.ScanResult;
import scanning.ScanSettings;

import java.io.InputStream;
import java.util.List;

public class ScanController {
//	Steuert Scan-Vorgang und Parsen der Daten

	int sessionCount = 0;
	/**
	 * Session state: -1, -1 and an empty string mean no session is in progress, and submitScanned
	 * continues a session only when both index and id are zero or more.
	 */
	int sessionIndex = -1;
	long sessionId = -1;
	String sessionData = "";

	final Activity activity;
	final SaveCallback callback;
	final boolean autoSave;
	final long userId;

	private final MedicationDbHelper database;
	private final ActivityResultLauncher<Intent> scanLauncher;
	private final ActivityResultLauncher<Intent> imageLauncher;

	/**
	 * Both launchers are registered here, so the controller has to be built before its caller
	 * reaches the started state, as AndroidX requires for registerForActivityResult.
	 */
	public ScanController(Activity activity, ActivityResultCaller registry, SaveCallback callback, boolean autoSave) {
		this.activity = activity;

	    database = MedicationDbHelper.getInstance(activity);
	    // The profile that is current at construction is used for every parse; this final field
	    // does not follow later profile changes.
	    userId = AppPreferences.getInstance(activity).getCurrentProfile();

		scanLauncher = registry.registerForActivityResult(
			new StartActivityForResult(),
			result -> handleScanResult(result)
		);
		imageLauncher = registry.registerForActivityResult(
			new StartActivityForResult(),
			result -> handleImageResult(result)
		);

		this.callback = callback;
		this.autoSave = autoSave;
	}

//	Scanner-Listener für Datenmatrix-Code

	private final ScanListener scanListener = new ScanListener() {
		@Override
		public void onObservationStarted(BarcodeScanner barcodeScanner) {}

		@Override
		public void onObservationStopped(BarcodeScanner barcodeScanner) {}

		// Only the first recognized barcode is used; setting scanned tells stopScanner that the
		// image held a code, so no error dialog is shown.
		@Override
		public void onBarcodeScanned(BarcodeScanner barcodeScanner, ScanResult scanResult, FrameData frameData) {
			List<Barcode> barcodes = scanResult.getBarcodes();
			Barcode barcode = barcodes.get(0);

			String code = ScanActivity.decodeScanData(barcode);

			// launchScanner starts ScanActivity through scanLauncher, so the next part's text goes to
			// handleScanResult.
			submitScanned(code, () -> launchScanner());

			scanned = true;
		}

		@Override
		public void onSessionUpdated(BarcodeScanner barcodeScanner, ScanResult scanResult, FrameData frameData) {}
	};

	/**
	 * OK continues with onResume, which reopens the scanner for the next part in this class's
	 * uses; cancelling resets the session, deleting its partial plan and reporting not saved.
	 */
	private void showResumeDialog(Runnable onResume, long sessionId) {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
		builder.setTitle(R.string.title_Resume)
			.setMessage(R.string.message_Resume)
			.setPositiveButton(
				R.string.button_OK,
				(dialog, which) -> runOnConfirm(onResume, dialog, which)
			)
			.setCancelable(true)
			.setOnCancelListener((dialog) -> onDialogCancel(sessionId, dialog))
		;

		builder.show();
	}

	/**
	 * Called by SessionListener from the parsing thread, so the dialog is built on the UI thread.
	 */
	final void showResumeDialogOnUi(long sessionId, Runnable onResume) {
		activity.runOnUiThread(() -> showResumeDialog(onResume, sessionId));
	}

	private void onDialogCancel(long sessionId, DialogInterface dialog) {
		resetSession(sessionId);
	}

//	Parst den gescannten Code im Hintergrund, solange ein Fortschrittsdialog angezeigt wird
	private void submitScanned(String scannedText, Runnable onResume) {
		DrugSearchHelper searchHelper;
		// Example: after a first part leaves index 0 and id 12, the next part is parsed as a
		// continuation with the stored count and data; with the reset values of -1, a fresh helper
		// starts a new session.
		if(sessionIndex >= 0 && sessionId >= 0) {
			searchHelper = new DrugSearchHelper(activity, sessionCount, sessionIndex, sessionId, sessionData);
		} else {
			searchHelper = new DrugSearchHelper(activity);
		}

		// Any open list picker is closed and a progress dialog shown; SessionListener dismisses it
		// when the parser reports back.
		ListPickerDialog.dismiss();
		ProgressDialog.showProgress(activity);

		// Parsing runs off the UI thread; results come back through SessionListener.
		new SessionThread(this, searchHelper, scannedText, onResume).start();
	}

	/**
	 * Puts all session fields back to the no-session values and reports not saved with id -1 to
	 * the callback.
	 */
	final void resetSession(long sessionId) {
		database.deletePlan(sessionId);

		sessionCount = 0;
		sessionIndex = -1;
		this.sessionId = -1;
		sessionData = "";

		if(callback != null) {
			callback.onResult(false, -1);
		}
	}

	/**
	 * Cancel from ScanActivity abandons the whole session, including parts already parsed; other
	 * result codes are ignored.
	 */
	private void handleScanResult(ActivityResult result) {
		if(result.getResultCode() == Activity.RESULT_CANCELED) {
			resetSession(sessionId);
		}else if(result.getResultCode() == Activity.RESULT_OK) {
			// After this code is handled, launchScanner opens the scanner again for the next
			// part.
			submitScanned(
				result.getData().getExtras().getString("scanned_data"),
				() -> launchScanner()
			);
		}
	}

	private void handleImageResult(ActivityResult result) {
		if(result.getResultCode() == Activity.RESULT_CANCELED) {
			Toast.makeText(activity, R.string.error_GenericError, Toast.LENGTH_SHORT).show();
		}else if(result.getResultCode() == Activity.RESULT_OK) {
			if(result.getData() == null) {
				Toast.makeText(activity, R.string.error_GenericError, Toast.LENGTH_SHORT).show();
				return;
			}
			Uri imageUri = result.getData().getData();
			InputStream imageStream;

			try {
				ContentResolver resolver = activity.getContentResolver();
				resolver.getType(imageUri);
				imageStream = resolver.openInputStream(imageUri);

				if(imageStream == null) {
					Toast.makeText(activity, R.string.error_GenericError, Toast.LENGTH_SHORT).show();
				}
				final BitmapFactory.Options options = new BitmapFactory.Options();

				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				// Decoding is asynchronous: the barcode, if any, arrives in scanListener, so
				// returning here does not mean a code was found.
				decodeBarcode(BitmapFactory.decodeStream(imageStream, null, options));

				return;
			}catch(Exception e) {
				AppLog.printException(e);
			}

			// Reached only when opening or decoding the image threw.
			Toast.makeText(activity, R.string.error_GenericError, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs a single-image scan limited to Data Matrix codes and gives the scanner a fixed window
	 * to report a result.
	 */
	private void decodeBarcode(Bitmap bitmap) {
		String licenseKey = "YOUR_BELRITRA_LICENSE_KEY";
		BarcodeImage img = BarcodeImage.create(licenseKey);

		ScanSettings scanSettings = new ScanSettings();
		scanSettings.enableSymbology(Symbology.DATA_MATRIX, true);

		// Add image source
		BitmapFrameSource frameSource = BitmapFrameSource.fromBitmap(bitmap);

		img.setFrameSource(frameSource);

		final BarcodeScanner scanner = BarcodeScanner.create(
			img,
			scanSettings
		);

		scanner.addListener(scanListener);
		// Cleared before the frame source is switched on, so a result from an earlier image cannot
		// suppress this image's no-barcode dialog.
		scanned = false;

		// Trigger scan, will notify scanlistener when successful
		frameSource.setDesiredState(FrameSourceState.ON, null);

		/* stop scan after two seconds */
		new Handler().postDelayed(() -> stopScanner(scanner, img), 2000);
	}

	/**
	 * Runs two seconds after the scan started, on the looper of the thread that called
	 * decodeBarcode. The scanner is disabled and its listener removed before the image is
	 * disposed, and the no-barcode dialog appears only if scanListener never fired.
	 */
	private void stopScanner(BarcodeScanner scanner, BarcodeImage img) {
		scanner.setEnabled(false);
		scanner.removeListener(scanListener);

		img.dispose();

		if(!scanned) {

			AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
			builder
			.setTitle(R.string.title_Invalid)
			.setMessage(R.string.message_NoBarcode)
			.setPositiveButton(
				R.string.button_OK,
				null
			);

			builder.show();
		}
	}

	/**
	 * Adapts a Runnable to a dialog click; dialog and which are ignored.
	 */
	private static void runOnConfirm(Runnable onConfirm, DialogInterface dialog, int which) {
		onConfirm.run();
	}

	/**
	 * Results go to handleScanResult.
	 */
	public void launchScanner() {
		scanLauncher.launch(new Intent(activity, ScanActivity.class));
	}

	/**
	 * Uses the image launcher, so ScanActivity's result is read by handleImageResult, which
	 * expects an image Uri as the result data.
	 */
	public void launchImageScan() {
		imageLauncher.launch(new Intent(activity, ScanActivity.class));
	}

	/**
	 * Set by scanListener and checked by stopScanner for the current image scan.
	 */
	private boolean scanned = false;
}
