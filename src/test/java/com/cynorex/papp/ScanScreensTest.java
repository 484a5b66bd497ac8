/*
 * Robolectric tests of the scan flow. They cover the camera screen without a licence, its answer
 * to the permission result and its back button, the sample picker that returns a chosen plan as an
 * activity result, and decoding of raw barcode bytes. Each test builds its activities fresh and
 * reads requests, toasts and results through Robolectric shadows.
 */
package com.cynorex.papp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import barcode.Barcode;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera scan screen with the capture SDK's stand-in, the sample picker and the code decoding.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {

	/**
	 * Gathers the text of every TextView under view, depth first, one per line. Other leaf views
	 * add nothing, so a test can search a whole screen with contains.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	@Test
	public void cameraScreenFindsNothingWithoutLicenceAndBackCancels() {
		ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup().visible();
		ScanActivity activity = controller.get();
		assertTrue(texts(activity.getWindow().getDecorView()).contains("licence invalid"));
		// Setting the screen up requests a permission with request code 0, the same code the
		// simulated answer below passes back.
		assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

		// denied: the rationale; granted: scanning starts on the next resume (no camera here)
		activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		// A denied camera answer must show the rationale string as a toast.
		assertEquals(activity.getString(R.string.rationale_camera), ShadowToast.getTextOfLatestToast());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Pause and resume replay the lifecycle with the permission granted. The check is only
		// that this cycle runs through without throwing.
		controller.pause().resume();

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Back must finish the screen with RESULT_CANCELED, so a caller waiting for a scan gets no
		// data.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void samplePickerReturnsTheChosenPlanOrNothing() {
		Activity picker = Robolectric.buildActivity(SelectToSimulateScanActivity.class).setup().get();
		ViewGroup list = picker.findViewById(R.id.layout_main);
		// The layout holds 29 rows, one per offered sample. Clicking the first finishes the picker
		// with RESULT_OK and puts that sample's text under "scanned_data".
		assertEquals(29, list.getChildCount());
		list.getChildAt(0).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(shadowOf(picker).getResultIntent().getStringExtra("scanned_data").startsWith("<MP v=\"025\" U=\"02BD2867"));

		// A second, fresh picker checks the cancel path: back gives RESULT_CANCELED and no result
		// intent at all.
		Activity cancelled = Robolectric.buildActivity(SelectToSimulateScanActivity.class).setup().get();
		cancelled.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent());
	}

	@Test
	public void scannedBytesAreReadAsLatin1() {
		// In ISO-8859-1, "ü" and "ß" are single bytes that are not valid UTF-8 on their own. The
		// round trip matches only if decodeScanData reads the bytes as Latin-1.
		byte[] data = "<P g=\"Jürgen\" f=\"Weiß\"/>".getBytes(StandardCharsets.ISO_8859_1);
		assertEquals("<P g=\"Jürgen\" f=\"Weiß\"/>", ScanActivity.decodeScanData(new Barcode(data)));
	}
}
