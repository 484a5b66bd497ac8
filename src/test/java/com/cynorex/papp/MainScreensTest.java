/*
 * Every test starts from SandboxState.reset, seeds pharmacy info, profiles and plans through
 * AppPreferences and MedicationDbHelper, and then builds MainActivity or another screen with
 * Robolectric and drives it through clicks, touch events and activity results. Robolectric only
 * records the activities a screen starts, so follow takes the recorded Intent and builds the next
 * screen itself, and receiveResult feeds back what a started screen returns. The helpers share two
 * rules: after any action the main looper must be idled before views or dialogs are read, and
 * RecyclerView rows only exist after a measure and layout pass.
 */
package com.cynorex.papp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.dialog.ProgressDialog;
import app.info.TrackInfo;
import app.model.MedicationPlan;
import app.model.Patient;
import app.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screens from the app's start: first-run gate and onboarding, the three tabs, the
 * plan lists, the launch link, the profile photo, the profiles tab and the info tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A minimal plan document with a patient element, an A element and one medication inside S;
     * the launch-link tests write it to a .pappx file, either as plain text or encrypted.
     */
    private static final String SAMPLE = "<MP v=\"026\"><P v=\"Erika\" n=\"Muster\"/><A n=\"Praxis Dr. Weiss\" d=\"01.02.2024 10:00\"/>"
            + "<S><M am=\"Ibuprofen 400\" w=\"Ibuprofen\" s=\"400 mg\" mo=\"1\"/></S></MP>";

    @Before
    public void freshApp() throws Exception {
        SandboxState.reset();
    }

    /**
     * Runs everything queued on the main looper now; clicks that post work, such as dialogs or
     * page changes, only show their effect after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the activity through its lifecycle up to visible, then idles so that work posted
     * during startup has run before the test reads views.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle();
        return a;
    }

    /**
     * Reads the Intent that from recorded, asserts that it targets cls and builds that screen from
     * it. getNextStartedActivity removes the entry it returns, so each started screen can be
     * followed only once; if nothing was started, next is null and getComponent throws.
     */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /**
     * Tests that open MainActivity directly call this first;
     * firstRunLeadsThroughOnboardingToPharmacySetup omits it and sees MainActivity finish into the
     * welcome screen.
     */
    private void pharmacy(String name) {
        TrackInfo info = new TrackInfo();
        info.setName(name);
        info.setEmail("apo@example.org");
        AppPreferences.getInstance(app).savePharmacyInfo(info);
    }

    /**
     * Inserts a profile with a fixed birth date, makes it current and returns its row id.
     */
    private long profile(String first, String last) {
        Patient p = new Patient();
        p.setFirstName(first);
        p.setLastName(last);
        p.setBirthDate("01.02.1950");
        long id = MedicationDbHelper.getInstance(app).insertProfile(p);
        AppPreferences.getInstance(app).setCurrentProfile(id);
        return id;
    }

    /**
     * The plan belongs to the profile through its id; the returned id is what later asserts
     * compare with getPlanId.
     */
    private long plan(long profileId, String title) {
        MedicationPlan plan = new MedicationPlan();
        plan.setTitle(title);
        plan.setProfileId(profileId);
        return MedicationDbHelper.getInstance(app).insertPlan(plan);
    }

    /**
     * ViewPager2 keeps its pages in an inner RecyclerView at child 0. A page's holder exists only
     * after it has been laid out; otherwise findViewHolderForAdapterPosition returns null and
     * itemView throws.
     */
    private static View page(ViewPager2 pager, int index) {
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Scrolls to i and forces a measure and layout at the list's current size, so a row below the
     * visible part gets a view holder without any frames being run.
     */
    static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The picture a CircularImageView shows. */
    private static Bitmap photo(View circular) {
        // The picture sits two levels down, as the first child of the first child, and its
        // drawable is expected to be a BitmapDrawable.
        android.widget.ImageView image = (android.widget.ImageView) ((android.view.ViewGroup) ((android.view.ViewGroup) circular).getChildAt(0)).getChildAt(0);
        return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The page an info screen shows: loadData's data without base64 is a data: URL, cut at '#' and percent-decoded. */
    private static String shownHtml(Activity detail) {
        org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) detail.findViewById(R.id.aboutText));
        // loadDataWithBaseURL's data is taken as it is; otherwise the text of the last loadData
        // call is used.
        if (web.getLastLoadDataWithBaseURL() != null) return web.getLastLoadDataWithBaseURL().data;
        // The split with limit 2 keeps part 0 even when there is no '#'; for example data
        // "Hallo%20Welt#x" is shown as "Hallo Welt".
        return Uri.decode(web.getLastLoadData().data.split("#", 2)[0]);
    }

    /**
     * Searches depth-first with children in index order and returns the first EditText or null; it
     * reaches the password dialog's field without knowing an id.
     */
    private static android.widget.EditText firstEdit(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText found = firstEdit(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due in that time, which
     * a plain idle leaves queued; the swipe test uses it for work delayed after the swipe.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Drags a row by its handle the given distance down (up when negative), laying out between moves. */
    static void drag(RecyclerView list, View handle, float dy) {
        int[] at = new int[2];
        int[] rv = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(rv);
        // Points are relative to the list, as dispatchTouchEvent on it expects: the handle's
        // centre minus the list's position in the window.
        float x = at[0] - rv[0] + handle.getWidth() / 2f, y = at[1] - rv[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // One gesture shares down time t: a down event, ten moves 20 ms apart, and the up event
        // 300 ms after the down event.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Layout between moves without running frames: at the list's edge the drag's
            // auto-scroll posts itself again on every frame.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * 1.2f * i / 10, 0));
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy * 1.2f, 0));
        // Idles after release so that work posted on the drop has run before the caller reads the
        // database.
        idle();
    }

    /**
     * Casts the latest dialog to the appcompat AlertDialog, which throws if the last dialog shown
     * is of another type.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void firstRunLeadsThroughOnboardingToPharmacySetup() {
        // With no pharmacy info stored, MainActivity finishes at once and starts the welcome
        // screen.
        MainActivity gate = start(MainActivity.class, null);
        assertTrue(gate.isFinishing());
        WelcomeScreenActivity welcome = follow(gate, WelcomeScreenActivity.class);

        ViewPager pager = welcome.findViewById(R.id.viewPager);
        TextView next = welcome.findViewById(R.id.nextButton);
        TextView skip = welcome.findViewById(R.id.skipButton);
        // Four dots, one per onboarding page; skip jumps to the last page at index 3, hides next
        // and relabels skip as begin.
        assertEquals(4, ((android.view.ViewGroup) welcome.findViewById(R.id.dotsLayout)).getChildCount());
        skip.performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(welcome.getString(R.string.begin), skip.getText().toString());

        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the page at index 3.
        View last = welcome.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":3").getView();
        View setup = last.findViewById(R.id.show_profile);
        // The setup button stays disabled until both checkboxes are ticked.
        assertFalse(setup.isEnabled());
        ((CheckBox) last.findViewById(R.id.first_checkbox)).setChecked(true);
        assertFalse(setup.isEnabled());
        ((CheckBox) last.findViewById(R.id.second_checkbox)).setChecked(true);
        assertTrue(setup.isEnabled());

        last.findViewById(R.id.first_hyperlink).performClick();
        InfoItemDetailActivity terms = follow(welcome, InfoItemDetailActivity.class);
        // The first hyperlink opens the info screen, whose title is the repo string.
        assertEquals(welcome.getString(R.string.repo), terms.getSupportActionBar().getTitle().toString());

        setup.performClick();
        assertTrue(welcome.isFinishing());
        Intent editIntent = shadowOf(welcome).getNextStartedActivity();
        // is_meta_profil opens the editor for the pharmacy entry, and saving it stores the name
        // through loadPharmacyInfo, after which MainActivity opens normally.
        assertTrue(editIntent.getBooleanExtra("is_meta_profil", false));
        ProfilAendern edit = start(ProfilAendern.class, editIntent);
        ((TextView) edit.findViewById(R.id.surnameT)).setText("Apotheke am Markt");
        ((TextView) edit.findViewById(R.id.emailT)).setText("apo@example.org");
        edit.findViewById(R.id.btn_save).performClick();

        MainActivity main = follow(edit, MainActivity.class);
        assertFalse(main.isFinishing());
        assertEquals("Apotheke am Markt", AppPreferences.getInstance(app).loadPharmacyInfo().getName());
    }

    @Test
    public void welcomeDropsConsentPageWhenProfilesExist() {
        profile("Erika", "Muster");
        WelcomeScreenActivity welcome = start(WelcomeScreenActivity.class, null);
        // With a profile stored, only three pages and dots are shown instead of four.
        assertEquals(3, ((android.view.ViewGroup) welcome.findViewById(R.id.dotsLayout)).getChildCount());
        // Without profiles the first page offers the work-on-PC dialog; with one it does not.
        assertEquals(View.GONE, welcome.findViewById(R.id.buy_button).getVisibility());
        welcome.findViewById(R.id.nextButton).performClick();
        welcome.findViewById(R.id.nextButton).performClick();
        idle();
        // Two next clicks reach the last page, which hides next; skip there finishes with
        // RESULT_CANCELED.
        assertEquals(View.GONE, welcome.findViewById(R.id.nextButton).getVisibility());
        welcome.findViewById(R.id.skipButton).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome).getResultCode());
    }

    @Test
    public void tabsProfilesListAndBack() {
        pharmacy("Apotheke am Markt");
        MainActivity main = start(MainActivity.class, null);
        ViewPager2 pager = main.findViewById(R.id.mainFragmentContainer);
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        // The plan tab at index 1 opens first; with no profiles it shows input_state, and its save
        // button moves the pager to the profiles tab at index 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.action_medication_plan, nav.getSelectedItemId());

        View plans = page(pager, 1);
        assertEquals(View.VISIBLE, plans.findViewById(R.id.input_state).getVisibility());
        plans.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());

        View profiles = page(pager, 0);
        assertEquals("Apotheke am Markt", ((TextView) profiles.findViewById(R.id.pharmacName)).getText().toString());
        assertEquals(View.VISIBLE, profiles.findViewById(R.id.no_personnel).getVisibility());
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.add_record));
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.pc_print_help));
        profiles.findViewById(R.id.button_next_step).performClick();
        // button_next_step starts an activity with cp = -1, whereas the pharmacy card passes
        // is_meta_profil.
        assertEquals(-1L, shadowOf(main).getNextStartedActivity().getLongExtra("cp", 0));
        profiles.findViewById(R.id.pharma).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("is_meta_profil", false));

        // Back from the profiles tab returns to the plan tab, and back from there finishes the
        // activity.
        main.onBackPressed();
        idle();
        assertEquals(1, pager.getCurrentItem());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchLinkImportsPlanAndOpensIt() throws Exception {
        pharmacy("Apotheke am Markt");
        File file = new File(app.getCacheDir(), "plan.pappx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(SAMPLE.getBytes(StandardCharsets.UTF_8));
        }
        // An ACTION_VIEW file Uri starts the import flow: the sync dialog, then after its negative
        // button the add-profile dialog, then the plan-name dialog.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, MainActivity.class);
        MainActivity main = start(MainActivity.class, view);

        assertEquals(main.getString(R.string.dialog_sync_title), title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog add = latestAlert();
        assertEquals(main.getString(R.string.title_Profile_Add), title(add));
        ((TextView) add.findViewById(R.id.pazBirth)).setText("03.04.1951");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog name = latestAlert();
        assertEquals(main.getString(R.string.PlanName), title(name));
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        MedicationDbHelper db = MedicationDbHelper.getInstance(app);
        Cursor profiles = db.queryAllProfiles();
        // Exactly one profile results, it becomes the current one, and the Intent's data is
        // cleared once the link has been handled.
        assertEquals(1, profiles.getCount());
        profiles.moveToFirst();
        long id = profiles.getLong(profiles.getColumnIndexOrThrow("_id"));
        assertEquals(id, AppPreferences.getInstance(app).getCurrentProfile());
        assertNull(main.getIntent().getData());

        ViewPager2 pager = main.findViewById(R.id.mainFragmentContainer);
        assertEquals(1, pager.getCurrentItem());
        View plans = page(pager, 1);
        assertEquals("Erika Muster", ((TextView) plans.findViewById(R.id.tv_patient_name)).getText().toString());
        RecyclerView current = page(plans.findViewById(R.id.pager), 0).findViewById(R.id.plan_page_list);
        assertEquals(1, current.getAdapter().getItemCount());
        // The only row's title must equal the title stored for the profile's active plan.
        String planName = ((TextView) current.getChildAt(0).findViewById(R.id.pItemTitle)).getText().toString();
        assertEquals(db.getActivePlans(id).get(0).getTitle(), planName);

        current.getChildAt(0).findViewById(R.id.pItemLayout).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // The plan opens for a result with request code 206; getPlanId is narrowed to int to match
        // the int extra current_plan.
        assertEquals(206, open.requestCode);
        assertEquals((int) db.getActivePlans(id).get(0).getPlanId(), open.intent.getIntExtra("current_plan", -1));

        // The plan screen's bottom navigation sends the tab to show.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("bottom_nav_item_clicked", 2));
        idle();
        // bottom_nav_item_clicked 2 moves the pager to the info tab.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void launchLinkDeclinedOrUnreadable() throws Exception {
        pharmacy("Apotheke am Markt");
        File empty = new File(app.getCacheDir(), "empty.pappx");
        empty.createNewFile();
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(empty), app, MainActivity.class));
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // An empty file cannot be read as a plan: the generic error toast shows, the data is
        // cleared and no profile is stored.
        assertEquals(main.getString(R.string.error_GenericError), ShadowToast.getTextOfLatestToast());
        assertNull(main.getIntent().getData());
        assertTrue(MedicationDbHelper.getInstance(app).isProfileTableEmpty());

        // With a profile stored the link is declined without a dialog.
        profile("Erika", "Muster");
        // Clearing the record means a null latest dialog proves the second launch showed none.
        ShadowDialog.reset();
        MainActivity again = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(empty), app, MainActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(again.getIntent().getData());
    }

    @Test
    public void launchLinkWithPasswordAsksAgainAfterAWrongOne() throws Exception {
        pharmacy("Apotheke am Markt");
        File file = new File(app.getCacheDir(), "secret.pappx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // AesCipher encrypts SAMPLE with the password, so only the second attempt can read it.
            out.write(new app.util.AesCipher("geheim").encrypt(SAMPLE));
        }
        // Each attempt gets a fresh MainActivity for the same file, since a failed attempt clears
        // the Intent's data.
        for (String password : new String[] {"falsch", "geheim"}) {
            MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, MainActivity.class));
            latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            AlertDialog ask = latestAlert();
            assertEquals(main.getString(R.string.title_Pass_Enter), title(ask));
            firstEdit(ask.getWindow().getDecorView()).setText(password);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            if (password.equals("falsch")) {
                assertEquals(main.getString(R.string.error_GenericError), ShadowToast.getTextOfLatestToast());
                assertNull(main.getIntent().getData());
                assertTrue(MedicationDbHelper.getInstance(app).isProfileTableEmpty());
            } else {
                assertEquals(main.getString(R.string.title_Profile_Add), title(latestAlert()));
            }
        }
    }

    @Test
    public void planListReordersByDragging() {
        pharmacy("Apotheke am Markt");
        long id = profile("Erika", "Muster");
        long first = plan(id, "Plan A");
        long second = plan(id, "Plan B");
        // The third plan is archived, so the current list holds two rows and the history tab one.
        MedicationDbHelper.getInstance(app).setPlanArchived(plan(id, "Plan alt"), true);
        MainActivity main = start(MainActivity.class, null);
        ViewPager2 tabs = page(main.findViewById(R.id.mainFragmentContainer), 1).findViewById(R.id.pager);
        RecyclerView list = page(tabs, 0).findViewById(R.id.plan_page_list);
        assertEquals(2, list.getAdapter().getItemCount());
        tabs.setCurrentItem(1, false);
        idle();
        RecyclerView history = page(tabs, 1).findViewById(R.id.plan_page_list);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("Plan alt", ((TextView) history.getChildAt(0).findViewById(R.id.pItemTitle)).getText().toString());

        // Back from a plan with "switch_to_active_tab" shows the current plans again.
        history.getChildAt(0).findViewById(R.id.pItemLayout).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("switch_to_active_tab", true));
        idle();
        assertEquals(0, tabs.getCurrentItem());
        // A new plan goes to the top.
        assertEquals("Plan B", ((TextView) list.getChildAt(0).findViewById(R.id.pItemTitle)).getText().toString());

        // The reorder menu item shows the drag handles; dragging the top row, Plan B, down one row
        // must leave Plan A first in getActivePlans.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_reorder));
        idle();
        View handle = list.getChildAt(0).findViewById(R.id.pItemHandle);
        assertEquals(View.VISIBLE, handle.getVisibility());

        // dy is the distance between the tops of rows 0 and 1; rows at 0 and 150 give dy = 150 and
        // a release at 180.
        drag(list, handle, list.getChildAt(1).getTop() - list.getChildAt(0).getTop());

        java.util.List<MedicationPlan> order = MedicationDbHelper.getInstance(app).getActivePlans(id);
        assertEquals(first, order.get(0).getPlanId());
        assertEquals(second, order.get(1).getPlanId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePhotoFromGalleryThenDeleted() throws Exception {
        pharmacy("Apotheke am Markt");
        long id = profile("Erika", "Muster");
        plan(id, "Plan A");
        MainActivity main = start(MainActivity.class, null);
        View plans = page(main.findViewById(R.id.mainFragmentContainer), 1);
        assertEquals(View.GONE, plans.findViewById(R.id.badge_avatar).getVisibility());

        plans.findViewById(R.id.image_patient_profile).performClick();
        // The neutral button picks from the gallery, expected as ACTION_PICK with request code
        // 178.
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(178, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File png = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8x8 PNG is registered as the stream behind a content Uri, so the app's copy can
            // be recognised by its width of 8 on both screens.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery hands over a content Uri; the copy is shown in the tab's header and on the plan screen.
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(png));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        String path = MedicationDbHelper.getInstance(app).getProfile(id).getImagePath();
        assertTrue(new File(path).length() > 0);
        assertEquals(View.VISIBLE, plans.findViewById(R.id.badge_avatar).getVisibility());
        assertEquals(8, photo(plans.findViewById(R.id.image_patient_profile)).getWidth());
        RecyclerView current = page(plans.findViewById(R.id.pager), 0).findViewById(R.id.plan_page_list);
        current.getChildAt(0).findViewById(R.id.pItemLayout).performClick();
        DisplayMedsActivity meds = start(DisplayMedsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(8, photo(meds.findViewById(R.id.profileKeyView)).getWidth());

        // Taking a photo first asks for the camera permission; granted, the camera app gets a file of
        // the app, which replaces the photo.
        plans.findViewById(R.id.image_patient_profile).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button asks for the camera permission with request code 20; the test then
        // adds a camera activity for ACTION_IMAGE_CAPTURE, grants the permission and calls
        // onRequestPermissionsResult with 0, PERMISSION_GRANTED.
        assertEquals(20, shadowOf(main).getLastRequestedPermission().requestCode);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(main).grantPermissions(android.Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(20, new String[] {android.Manifest.permission.CAMERA}, new int[] {0});
        org.robolectric.shadows.ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        // The capture request uses code 365, and RESULT_OK comes without data because the camera
        // writes to the EXTRA_OUTPUT Uri.
        assertEquals(365, shot.requestCode);
        assertEquals("content", ((Uri) shot.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getScheme());
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(new File(path).exists());
        path = MedicationDbHelper.getInstance(app).getProfile(id).getImagePath();
        assertTrue(new File(path).exists());

        plans.findViewById(R.id.image_patient_profile).performClick();
        AlertDialog choose = latestAlert();
        // Once a photo exists, the dialog's negative button reads delete; pressing it removes the
        // file, hides the badge and stores an empty path.
        assertEquals(main.getString(R.string.delete), choose.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        choose.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, plans.findViewById(R.id.badge_avatar).getVisibility());
        assertFalse(new File(path).exists());
        assertEquals("", MedicationDbHelper.getInstance(app).getProfile(id).getImagePath());
    }

    @Test
    public void profilesTabSelectsOpensAndSwipeDeletes() {
        pharmacy("Apotheke am Markt");
        long id = profile("Erika", "Muster");
        // Current profile -1 leaves none selected, so the click on the select control visibly
        // changes it.
        AppPreferences.getInstance(app).setCurrentProfile(-1);
        MainActivity main = start(MainActivity.class, null);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.action_profiles);
        idle();
        View profiles = page(main.findViewById(R.id.mainFragmentContainer), 0);
        RecyclerView list = profiles.findViewById(R.id.list_view_persons);
        View row = list.getChildAt(0);
        assertEquals("Muster, Erika", ((TextView) row.findViewById(R.id.personItemName)).getText().toString());
        row.findViewById(R.id.personItemSelected).performClick();
        assertEquals(id, AppPreferences.getInstance(app).getCurrentProfile());
        row.performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(id, edit.getLongExtra("cp", 0));
        // A row click starts the editor with the profile's id as cp and deactivate set to true.
        assertTrue(edit.getBooleanExtra("deactivate", false));

        // Swipe left past half of the three buttons, lift, then tap the right-most (delete) button.
        row = row(list, 0);
        // The swipe starts 10 px from the right edge and moves left by 30% of the width in ten
        // steps; for w = 1080 that is a down event at 1070, steps of 32.4 px and an up event at
        // 746. Each move is followed by drawing the list into a throwaway bitmap, which runs its
        // item decorations' draw code.
        float w = list.getWidth(), y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w - 10 - w * 0.3f * i / 10, y, 0));
            list.draw(new android.graphics.Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, w - 10 - w * 0.3f, y, 0));
        list.draw(new android.graphics.Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // Lets 400 ms of delayed work run before the tap.
        idleFor(400);
        t = SystemClock.uptimeMillis();
        // The tap lies in the rightmost twelfth; for w = 1080 it is at 990.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - w / 12, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w - w / 12, y, 0));
        idle();

        AlertDialog confirm = latestAlert();
        assertEquals(main.getString(R.string.dialog_confirm_title), title(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MedicationDbHelper.getInstance(app).isProfileTableEmpty());
        assertEquals(View.VISIBLE, profiles.findViewById(R.id.no_personnel).getVisibility());
        // Deleting the only profile removes the list's adapter and shows the empty hint.
        assertNull(list.getAdapter());
    }

    @Test
    public void profilesListKeepsOneSwipeLayerAcrossResumes() {
        pharmacy("Apotheke am Markt");
        profile("Erika", "Muster");
        // The controller is kept so that pause and resume can be driven on the same activity.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottomNav)).setSelectedItemId(R.id.action_profiles);
        idle();
        RecyclerView list = page(controller.get().findViewById(R.id.mainFragmentContainer), 0).findViewById(R.id.list_view_persons);
        int layers = list.getItemDecorationCount();
        controller.pause().resume();
        idle();
        // The decoration count must not grow across pause and resume.
        assertEquals(layers, list.getItemDecorationCount());
    }

    @Test
    public void infoTabOpensEachKindOfItem() {
        pharmacy("Apotheke am Markt");
        MainActivity main = start(MainActivity.class, null);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.action_about);
        idle();
        View info = page(main.findViewById(R.id.mainFragmentContainer), 2);
        assertTrue(((TextView) info.findViewById(R.id.version)).getText().toString().contains("2.0.0"));
        RecyclerView list = info.findViewById(R.id.info_list);
        // Ten rows. Rows 0 and 4 open info pages, 6 the feedback screen, 8 the welcome screen, 7
        // the FAQ page when online and a dialog when offline, and 9 the what's-new dialog.
        assertEquals(10, list.getAdapter().getItemCount());

        row(list, 0).performClick();
        InfoItemDetailActivity privacy = follow(main, InfoItemDetailActivity.class);
        assertEquals(main.getString(R.string.privacy), privacy.getSupportActionBar().getTitle().toString());
        String html = shownHtml(privacy);
        assertTrue(html.contains("Alle Daten bleiben auf diesem"));
        shadowOf(privacy).clickMenuItem(android.R.id.home);
        assertTrue(privacy.isFinishing());

        row(list, 4).performClick();
        String licences = shownHtml(follow(main, InfoItemDetailActivity.class));
        // split gives one more piece than there are headings, so length - 1 = 3 means three <h3>
        // headings.
        assertEquals(3, licences.split("<h3>").length - 1);

        row(list, 6).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(list, 8).performClick();
        assertEquals(WelcomeScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        row(list, 7).performClick();
        InfoItemDetailActivity faq = follow(main, InfoItemDetailActivity.class);
        assertEquals("https://faq.app-docs.example/faq/", shadowOf((android.webkit.WebView) faq.findViewById(R.id.aboutText)).getLastLoadedUrl());
        // The progress is dismissed so that the next latestAlert returns the no-internet dialog.
        ProgressDialog.dismissProgress();

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        row(list, 7).performClick();
        AlertDialog offline = latestAlert();
        assertEquals(main.getString(R.string.no_internet_title), title(offline));
        offline.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Offline, the dialog's negative button opens the info screen at item_pos 0 instead of the
        // FAQ page.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("item_pos", -1));

        row(list, 9).performClick();
        assertEquals(main.getString(R.string.whats_new_title), title(latestAlert()));
        // Opening what's new stores 9 as last_shown_version.
        assertEquals(9, app.getSharedPreferences("sp_new_functions", Context.MODE_PRIVATE).getInt("last_shown_version", 0));
    }

    @Test
    public void whatsNewShowsOnResumeOnlyAfterAnOlderVersion() {
        pharmacy("Apotheke am Markt");
        profile("Erika", "Muster");
        start(MainActivity.class, null);
        // After a reset, no dialog shows; with 8 stored, the next start shows what's new and
        // stores 9.
        assertNull(ShadowDialog.getLatestDialog());

        app.getSharedPreferences("sp_new_functions", Context.MODE_PRIVATE).edit().putInt("last_shown_version", 8).commit();
        start(MainActivity.class, null);
        assertEquals(app.getString(R.string.whats_new_title), title(latestAlert()));
        assertEquals(9, app.getSharedPreferences("sp_new_functions", Context.MODE_PRIVATE).getInt("last_shown_version", 0));
    }

    @Test
    public void planDialogsExplainAndOfferTheCopy() {
        pharmacy("Apotheke am Markt");
        long id = profile("Erika", "Muster");
        long origin = plan(id, "Plan A");
        MainActivity main = start(MainActivity.class, null);
        // A one-element array lets the lambda record the call, since captured locals must be
        // effectively final.
        boolean[] closed = {false};

        DialogHelper.showActionDialog(main, origin, (d, w) -> closed[0] = true);
        assertEquals(main.getString(R.string.action_dialog_title), title(latestAlert()));
        // The neutral button leads to the locked dialog, whose positive button runs the passed
        // listener.
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(main.getString(R.string.active_dialog_title_locked), title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(closed[0]);

        // Once a copy names this plan as its origin, the dialog names that copy.
        long copy = plan(id, "Plan A <Kopie>");
        // Once setOriginPlan links the copy to the origin, the origin's item dialog uses the
        // from-active-state title and names the copy in its message.
        MedicationDbHelper.getInstance(app).setOriginPlan(origin, copy);
        AlertDialog named = DialogHelper.createItemDialog(main, origin, null).show();
        assertEquals(main.getString(R.string.active_dialog_title_from_active_state), title(named));
        assertTrue(((TextView) named.findViewById(android.R.id.message)).getText().toString().contains("Plan A <Kopie>"));

        DialogHelper.showInfoDialogAlternate(main);
        assertEquals(main.getString(R.string.no_internet_title), title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button closes the info dialog, so the latest dialog is no longer showing.
        assertFalse(latestAlert().isShowing());
    }
}
