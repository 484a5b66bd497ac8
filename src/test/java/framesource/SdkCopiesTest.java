/*
 * Robolectric tests of the app's copies of capture-SDK classes. They check that a bitmap frame
 * source switches on and off both directly and through the async helper, that signing certificates
 * are listed as hex digests, that a capture context needs a non-null key, and how device model
 * strings are normalized before they are compared.
 */
package framesource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import app.camera.CameraController;
import app.capture.LicensedContextFactory;

import com.belritra.datacapture.core.internal.module.capture.e_2;
import com.belritra.datacapture.core.source.FrameSourceState;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public calls of the capture SDK's copies in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCopiesTest {

	@Test
	public void stillImageSourceSwitchesOnAndOff() {
		BitmapFrameSource source = BitmapFrameSource.fromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertTrue(source.setDesiredState(FrameSourceState.ON).get());
		assertEquals(FrameSourceState.ON, source.getFrameSource().getState());
		boolean[] result = new boolean[1];
		// The result is checked right after the call, so the callback must run before
		// setDesiredStateAsync returns.
		FrameSourceStateHolder.FrameSourceStateHolderDefaults.setDesiredStateAsync(source, FrameSourceState.OFF, ok -> result[0] = ok);
		assertTrue(result[0]);
		assertEquals(FrameSourceState.OFF, source.getFrameSource().getState());
		try {
			BitmapFrameSource.fromBitmap(null);
			throw new AssertionError("null bitmap accepted");
		} catch (NullPointerException expected) {
			// the Kotlin parameter check
		}
	}

	@Test
	public void signingCertificatesAreListedAsSha1Hex() {
		Context context = RuntimeEnvironment.getApplication();
		// Replaces the package's signatures in Robolectric's package manager with one signature
		// made of the bytes 1, 2, 3, so exactly one digest string is expected.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3})};
		assertEquals(Collections.singletonList("7037807198c22a7d2b0807371d763779a84fdfcf"), e_2.a_5.a(context));
	}

	@Test
	public void captureContextNeedsAKey() {
		// Any non-null key, even "x", gives a context; a null key already throws in the
		// constructor.
		assertNotNull(new LicensedContextFactory("x").createContext());
		assertThrows(NullPointerException.class, () -> new LicensedContextFactory(null));
	}

	@Test
	public void deviceModelsAreComparedNormalized() {
		// Normalizing lowercases, trims and drops the "samsung-" prefix, so "SAMSUNG-SM-G531F "
		// becomes "sm-g531f". The model checks are then applied to normalized strings.
		assertEquals("sm-g531f", CameraController.EglCore.normalizeModel("SAMSUNG-SM-G531F "));
		assertTrue(CameraController.EglCore.isSmG531f(CameraController.EglCore.normalizeModel("Samsung-SM-G531F")));
		assertTrue(CameraController.EglCore.isLgDevice(CameraController.EglCore.normalizeModel("LG-US997")));
	}
}
