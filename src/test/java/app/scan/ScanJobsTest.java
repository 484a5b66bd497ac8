/*
 * Drives the scan flow end to end under Robolectric. It opens MainActivity, follows it to the
 * welcome screen, ticks both boxes on the last onboarding page and clicks its scan button. It then
 * answers the started ScanActivity with text taken from the sample picker or built by hand. The
 * helpers pump the main looper and poll for dialogs by their title text, so each step waits for
 * the asynchronous import before it clicks. Afterwards the assertions read the database helper and
 * AppPreferences to check which profiles, plans and entries were stored.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cynorex.papp.MainActivity;
import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;
import com.cynorex.papp.ScanActivity;
import com.cynorex.papp.SelectToSimulateScanActivity;
import com.cynorex.papp.SandboxState;
import com.cynorex.papp.WelcomeScreenActivity;

import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;
import app.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Scanning a plan from the onboarding page's scan handler on, answered with the sample picker's text.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

	/**
	 * Runs before every test, so each test's profile and plan counts start from the state
	 * SandboxState.reset() leaves. drugDatabase() provides the drug names that the first test
	 * expects on every entry.
	 */
	@Before
	public void setUp() throws Exception {
		SandboxState.reset();
		SandboxState.drugDatabase();
	}

	/**
	 * All database reads in these tests go through this helper, which is bound to the application
	 * context.
	 */
	static MedicationDbHelper db() {
		return MedicationDbHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Polls up to 200 times, idling the main looper and sleeping 50 ms between checks, which gives
	 * background work about 10 seconds to post its result. The final idle and assertion run even
	 * when the loop stops early, and they fail with "timed out" if the condition still does not
	 * hold.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Returns the latest dialog only when it is an AlertDialog that is still showing. A dismissed
	 * dialog or one of another type gives null, which callers use to tell that nothing is open.
	 */
	static AlertDialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/**
	 * Resolves the title from resources and waits until the showing alert dialog's view tree holds
	 * a TextView with exactly that text. A different dialog that is still on screen therefore does
	 * not end the wait.
	 */
	static void waitForDialog(int titleRes) throws InterruptedException {
		String title = RuntimeEnvironment.getApplication().getString(titleRes);
		waitFor(() -> shownDialog() != null && containsText(shownDialog().getWindow().getDecorView(), title));
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the given string; partial matches
	 * do not count.
	 */
	static boolean containsText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (containsText(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first view of the requested type in depth-first order, the root included, or
	 * null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Taps "Plan von <title>" in the sample picker and returns its result. */
	static Intent pick(String title) {
		// Builds the sample picker fully and clicks every button whose label equals "Plan von "
		// plus the title exactly, so "(Seite 1)" and "(Seite 2)" select different buttons. If no
		// click sets RESULT_OK, the assertion fails. The returned intent is what the tests hand to
		// the scanner as its result.
		Activity picker = Robolectric.buildActivity(SelectToSimulateScanActivity.class).setup().get();
		ViewGroup list = picker.findViewById(R.id.layout_main);
		for (int i = 0; i < list.getChildCount(); i++) {
			Button button = (Button) list.getChildAt(i);
			if (button.getText().toString().equals("Plan von " + title)) {
				button.performClick();
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	/**
	 * Puts raw text under the "scanned_data" extra, the key that
	 * missingBirthDateIsAskedForAndRequired reads from a picked result, so edited or made-up text
	 * can be fed to the scanner.
	 */
	static Intent scanned(String text) {
		return new Intent().putExtra("scanned_data", text);
	}

	/** MainActivity → welcome screen → last onboarding page, both boxes checked, scan handler run. */
	private AppCompatActivity startScanFromOnboarding() {
		// The intent MainActivity started is checked to target the welcome screen and is then
		// reused to build it, so the screen receives whatever extras MainActivity set.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent welcomeIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeScreenActivity.class.getName(), welcomeIntent.getComponent().getClassName());
		AppCompatActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class, welcomeIntent).setup().visible().get();
		// Skipping moves to the last onboarding page; idling lets the pager settle before its
		// fragments are searched.
		welcome.findViewById(R.id.skipButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View page = null;
		// The page is found by its visible last_screen_layout rather than by position, because the
		// fragment manager can hold more than one page at a time.
		for (Fragment fragment : welcome.getSupportFragmentManager().getFragments()) {
			if (fragment.getView() != null && fragment.getView().findViewById(R.id.last_screen_layout).getVisibility() == View.VISIBLE) {
				page = fragment.getView();
			}
		}
		assertNotNull(page);
		// Both boxes are ticked before the click; the scan handler is only exercised from this
		// state in these tests.
		page.findViewById(R.id.first_checkbox).performClick();
		page.findViewById(R.id.second_checkbox).performClick();
		// The scan button stays hidden as the page sets it; its handler starts the scan.
		assertEquals(View.GONE, page.findViewById(R.id.next_button).getVisibility());
		// performClick calls the listener even on a GONE view, which is how the handler is reached
		// here.
		page.findViewById(R.id.next_button).performClick();
		return welcome;
	}

	/** Answers the scanner that the activity started last with the given result. */
	private static void answerScanner(Activity host, int resultCode, Intent data) {
		// Idling first lets the handler's startActivityForResult be recorded.
		// getNextStartedActivityForResult consumes that request, so each call answers exactly one
		// scan, in order. receiveResult then delivers the result to the host's result callback.
		shadowOf(Looper.getMainLooper()).idle();
		Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(host).receiveResult(scan, resultCode, data);
	}

	@Test
	public void onePagePlanBecomesTheCurrentProfile() throws Exception {
		// One picked single-page plan, then confirming the name dialog, should end with a return
		// to MainActivity, one profile, one plan and six entries.
		AppCompatActivity welcome = startScanFromOnboarding();
		answerScanner(welcome, Activity.RESULT_OK, pick("Jürgen Wernersen"));

		waitForDialog(R.string.PlanName);
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Confirming the name leaves onboarding by starting MainActivity. The new profile must
		// also be the current one in AppPreferences.
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		List<Patient> profiles = db().getAllProfiles();
		assertEquals(1, profiles.size());
		assertEquals("Jürgen Wernersen", profiles.get(0).getFullName());
		assertEquals("24.03.1940", profiles.get(0).getBirthDate());
		long profileId = profiles.get(0).getId();
		assertEquals(profileId, AppPreferences.getInstance(welcome).getCurrentProfile());
		List<MedicationPlan> plans = db().getPlansForProfile(profileId);
		assertEquals(1, plans.size());
		List<MedicationEntry> meds = db().getMedsForPlan(plans.get(0).getPlanId());
		assertEquals(6, meds.size());
		for (MedicationEntry entry : meds) {
			// named from the drug database by PZN, kept as a database original
			assertFalse(entry.getPzn(), entry.getDrugName().isEmpty());
			assertTrue(entry.isDefaultState());
		}
	}

	@Test
	public void secondPageIsAppendedAfterResume() throws Exception {
		AppCompatActivity welcome = startScanFromOnboarding();
		answerScanner(welcome, Activity.RESULT_OK, pick("Rudolf Testmann (Seite 1)"));
		// A page that belongs to a multi-page plan opens the resume dialog instead of the name
		// dialog, and its positive button starts another scan.
		waitForDialog(R.string.title_Resume);
		// The same page again is not read twice: the dialog asks again.
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answerScanner(welcome, Activity.RESULT_OK, pick("Rudolf Testmann (Seite 1)"));
		waitForDialog(R.string.title_Resume);
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the second page completes the plan and brings up the name dialog.
		answerScanner(welcome, Activity.RESULT_OK, pick("Rudolf Testmann (Seite 2)"));

		waitForDialog(R.string.PlanName);
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<Patient> profiles = db().getAllProfiles();
		// All pages end up in a single profile and a single plan, not one per page.
		assertEquals(1, profiles.size());
		List<MedicationPlan> plans = db().getPlansForProfile(profiles.get(0).getId());
		assertEquals(1, plans.size());
		// page 1: 10 medications and 2 notes, page 2: 6 medications and 2 notes
		assertEquals(20, db().getMedsForPlan(plans.get(0).getPlanId()).size());
	}

	@Test
	public void cancellingTheResumeDialogOrTheScannerDiscardsThePlan() throws Exception {
		AppCompatActivity welcome = startScanFromOnboarding();
		answerScanner(welcome, Activity.RESULT_OK, pick("Rudolf Testmann (Seite 1)"));
		waitForDialog(R.string.title_Resume);
		// While the resume dialog is open, the partial plan is already stored under profile id -1,
		// meaning no profile is linked yet.
		assertEquals(1, db().getPlansForProfile(-1).size());
		// Cancelling the dialog, rather than pressing a button, deletes that partial plan, and the
		// count drops back to zero.
		shownDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db().getPlansForProfile(-1).size());

		// page 1 again, then Back on the scanner
		answerScannerFromHandler(welcome);
		answerScanner(welcome, Activity.RESULT_OK, pick("Rudolf Testmann (Seite 1)"));
		waitForDialog(R.string.title_Resume);
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A cancelled scanner result with no data also removes the partial plan. The welcome
		// screen is not finishing, so the user can start over.
		answerScanner(welcome, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, db().getPlansForProfile(-1).size());
		assertTrue(db().getAllProfiles().isEmpty());
		assertFalse(welcome.isFinishing());
	}

	/** Runs the onboarding page's scan handler again on the same screen. */
	private static void answerScannerFromHandler(AppCompatActivity welcome) {
		// Uses the same search for the visible last page as startScanFromOnboarding but leaves the
		// checkboxes alone. It only starts a new scan; answerScanner gives the answer.
		for (Fragment fragment : welcome.getSupportFragmentManager().getFragments()) {
			View page = fragment.getView();
			if (page != null && page.findViewById(R.id.last_screen_layout).getVisibility() == View.VISIBLE) {
				page.findViewById(R.id.next_button).performClick();
			}
		}
	}

	@Test
	public void missingBirthDateIsAskedForAndRequired() throws Exception {
		AppCompatActivity welcome = startScanFromOnboarding();
		// Removes the b attribute from the picked text, so the imported plan carries no birth
		// date.
		String text = pick("Jürgen Wernersen").getStringExtra("scanned_data").replace(" b=\"19400324\"", "");
		answerScanner(welcome, Activity.RESULT_OK, scanned(text));

		// A missing birth date brings up the add-profile dialog with the name field hidden and
		// only the birth field shown.
		waitForDialog(R.string.title_Profile_Add);
		AlertDialog dialog = shownDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.pazName).getVisibility());
		TextView birth = dialog.findViewById(R.id.pazBirth);
		assertEquals(View.VISIBLE, birth.getVisibility());

		// Confirming with the birth field empty keeps the dialog open, sets an error on the field
		// and shows the error_Many toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		assertNotNull(birth.getError());
		assertEquals(welcome.getString(R.string.error_Many), ShadowToast.getTextOfLatestToast());

		// With a date filled in, confirming continues to the name dialog. The date is then stored
		// on the plan of the current profile.
		birth.setText("24.03.1940");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(R.string.PlanName);
		assertFalse(dialog.isShowing());
		assertEquals("24.03.1940", db().getPlansForProfile(AppPreferences.getInstance(welcome).getCurrentProfile()).get(0).getPatientBirthdate());
	}

	@Test
	public void unreadableCodeShowsAnErrorStoresNothingAndScansAgain() throws Exception {
		AppCompatActivity welcome = startScanFromOnboarding();
		// Text that is not a plan produces the generic error toast and leaves no plan or profile
		// behind.
		answerScanner(welcome, Activity.RESULT_OK, scanned("<html>kein Plan</html>"));
		waitFor(() -> welcome.getString(R.string.error_GenericError).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, db().getPlansForProfile(-1).size());
		assertTrue(db().getAllProfiles().isEmpty());

		// the scanner opens again and reads the next code
		answerScanner(welcome, Activity.RESULT_OK, pick("Jürgen Wernersen"));
		// The next answer goes to a scan the code restarted on its own, with no further click, and
		// it reaches the name dialog.
		waitForDialog(R.string.PlanName);
	}

	/** No screen links a plan to an existing profile (autoSave false); the call is run here. */
	@Test
	public void planIsLinkedToTheMatchingProfileOrANewOne() throws Exception {
		// A plain activity is enough as the host, because this test calls importPlan and
		// ConfirmDialog.saveRecord directly.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		String text = pick("Jürgen Wernersen").getStringExtra("scanned_data");
		MedicationPlan[] plan = new MedicationPlan[1];
		// The callback stores the imported plan in a one-element array so the lambda can assign
		// it. plan[0] is read later without waiting, so the test expects the callback to have run
		// by then.
		PlanXmlImporter.getInstance().importPlan(activity, text, imported -> plan[0] = imported);

		Patient other = Patient.createEmpty();
		other.setFirstName("Ricarda");
		other.setLastName("Musterfrau");
		// A profile with different names is stored first, so the matching step has a candidate it
		// must not pick.
		long otherId = db().insertProfile(other);
		long[] result = new long[] {0};

		// nothing matches: a new profile, without asking
		ConfirmDialog.saveRecord(activity, plan[0], (saved, id) -> result[0] = id, false);
		// When no profile matches, the no_suitable_product_found toast appears and the flow goes
		// straight to the name dialog.
		assertEquals(activity.getString(R.string.no_suitable_product_found), ShadowToast.getTextOfLatestToast());
		waitForDialog(R.string.PlanName);
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Two profiles now exist: the unrelated one and the one just created, whose id reaches the
		// listener.
		assertEquals(2, db().getAllProfiles().size());
		long newId = result[0];
		assertTrue(newId != otherId && newId > 0);

		// the same person with other data: picked from the list, then its data overwritten
		Patient stored = db().getProfile(newId);
		// Changing the weight makes the stored profile differ from the plan's patient data. This
		// time the flow offers a choice list and an override prompt.
		stored.setWeight("80");
		db().updateProfile(stored);
		ConfirmDialog.saveRecord(activity, plan[0], (saved, id) -> result[0] = id, false);
		waitForDialog(R.string.choose_same_product);
		AlertDialog list = shownDialog();
		// The list holds two items. Clicking index 0 must pick the earlier new profile, as the id
		// assertion further down confirms.
		assertEquals(2, list.getListView().getCount());
		list.getListView().performItemClick(null, 0, 0);
		waitForDialog(R.string.override_product_data_title);
		// Accepting the override replaces the profile's data with the plan's, so the weight set
		// above becomes empty.
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(R.string.PlanName);
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(newId, result[0]);
		assertEquals("", db().getProfile(newId).getWeight());
		assertEquals(newId, db().getPlan(plan[0].getPlanId()).getProfileId());
		// The plan is linked to the chosen profile and no third profile is created.
		assertEquals(2, db().getAllProfiles().size());
	}

	/** The still-image path; the stand-in's refused licence finds no code. */
	@Test
	public void stillImageWithoutCodeEndsInTheNoBarcodeDialog() throws Exception {
		// ScanController is built while the activity is only created, and the rest of the
		// lifecycle runs afterwards. The listener records whether a save ever happened.
		org.robolectric.android.controller.ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
		AppCompatActivity activity = controller.get();
		boolean[] called = new boolean[1];
		ScanController scan = new ScanController(activity, activity, (saved, id) -> called[0] = true, true);
		controller.start().resume().visible();

		// A blank 40 by 40 PNG in the cache directory serves as an image that contains no code.
		File image = new File(activity.getCacheDir(), "plan.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		scan.launchImageScan();
		// The image request is answered with the file's Uri in the intent's data field.
		answerScanner(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// Right after the answer no dialog is showing. Advancing the looper clock by two seconds
		// lets the later decoding result post the invalid dialog.
		assertNull(shownDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitForDialog(R.string.title_Invalid);
		// The save listener never fires on this path.
		assertFalse(called[0]);
	}
}
