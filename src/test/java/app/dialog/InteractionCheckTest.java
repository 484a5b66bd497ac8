/*
 * Robolectric tests that drive the plan screen's interaction check and the medication editor's
 * drug-name suggestions against local HTTP servers. seed resets the app state, stores a pharmacy,
 * a profile and a plan, and points the interaction base URL setting at PORT. Each check test adds
 * medications, starts InteractionServer with the bundled data (optionally with another contingent
 * object), opens the check through the menu, and polls with waitFor until the expected child
 * fragment or alert appears. The tests cover the contingent step, the unmatched list, surviving
 * recreation and pause, blocked contingents, the failure alerts, the personal contingent count and
 * the suggestion flow.
 */
package app.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.info.TrackInfo;
import app.interaction.ContingentState;
import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;
import app.search.SuggestionAdapter;
import app.text.ScoreTexts;
import app.util.AppPreferences;

import com.cynorex.papp.DisplayMedsActivity;
import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.MedikationAendern;
import com.cynorex.papp.R;
import com.cynorex.papp.SandboxState;

import cyreno.model.Frequency;
import cyreno.model.Reminder;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import app.data.ExtendedJsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servers.DrugDbServer;
import servers.InteractionServer;

/** Drug-name suggestions and the interaction check against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class InteractionCheckTest {
  /**
   * A fixed port; the test that expects "no server" relies on nothing listening here.
   */
  private static final int PORT = 18092;
  private Context app;
  private MedicationDbHelper db;
  private long planId;
  private InteractionServer server;

  @Before
  public void seed() throws Exception {
    app = SandboxState.reset();
    db = MedicationDbHelper.getInstance(app);
    TrackInfo pharmacy = new TrackInfo();
    pharmacy.setName("Adler-Apotheke");
    AppPreferences.getInstance(app).savePharmacyInfo(pharmacy);
    long profileId = db.insertProfile(new Patient("Erika", "Muster", "", "", "01.02.1950", "", "", "", 2, "", "", "", "", ""));
    AppPreferences.getInstance(app).setCurrentProfile(profileId);
    MedicationPlan plan = MedicationPlan.fromJson(new ExtendedJsonObject("{title:'Plan',patientFirstname:'Erika',"
        + "patientLastname:'Muster',patientBirthdate:'01.02.1950',creatorName:'Praxis'}"));
    plan.setProfileId(profileId);
    planId = db.insertPlan(plan);
    // the interaction stand-in on a port of its own, set through the app's setting
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("interaction_base_url", "http://127.0.0.1:" + PORT).commit();
  }

  @After
  public void stop() {
    // Stopping the server frees PORT for the next test's server.
    if (server != null) server.stop();
  }

  private void add(String... pzns) throws Exception {
    for (String pzn : pzns) {
      // An argument starting with "{" is taken as a whole entry. Any other argument becomes a
      // type-M entry with that PZN and the name "D" plus the PZN: "230272" gives drugName
      // "D230272".
      MedicationEntry entry = MedicationEntry.fromJson(new ExtendedJsonObject(pzn.startsWith("{") ? pzn : "{type:'M',pzn:'" + pzn + "',drugName:'D" + pzn + "'}"));
      entry.setPlanId(planId);
      db.insertMedication(entry, false);
    }
  }

  private void startServer(String contingent) throws Exception {
    String data = DrugDbServer.readData(InteractionServer.class, "interactions.json");
    // The pattern runs from the first "contingent" object to its first '}', so a replacement
    // object must contain no nested braces, and none of those passed do.
    if (contingent != null) data = data.replaceFirst("\"contingent\": \\{[^}]*\\}", "\"contingent\": " + contingent);
    server = InteractionServer.start(PORT, data);
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Up to 200 rounds of 25 ms, about 5 seconds. Each round idles the main looper so posted
    // callbacks run before the condition is checked again.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** Plan screen → menu "send" (the check). */
  private DisplayMedsActivity check() {
    DisplayMedsActivity screen = Robolectric.buildActivity(DisplayMedsActivity.class,
        new Intent(app, DisplayMedsActivity.class).putExtra("current_plan", (int) planId)).setup().visible().get();
    shadowOf(screen).clickMenuItem(R.id.action_send);
    shadowOf(Looper.getMainLooper()).idle();
    return screen;
  }

  private static Fragment content(DisplayMedsActivity screen) {
    InteractionCheckFragment checkFragment = (InteractionCheckFragment) screen.getSupportFragmentManager().findFragmentByTag("InteractionCheckDialog");
    // Null until the check dialog exists; otherwise the child fragment currently shown in its
    // content container.
    return checkFragment == null ? null : checkFragment.getChildFragmentManager().findFragmentById(R.id.content_container);
  }

  private static AlertDialog alert() {
    // Searches from the newest dialog backwards and skips dismissed ones, since earlier alerts
    // stay in the shown list.
    for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
      Dialog dialog = ShadowDialog.getShownDialogs().get(i);
      if (dialog instanceof AlertDialog && dialog.isShowing()) return (AlertDialog) dialog;
    }
    return null;
  }

  private static String alertText(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void checkRunsFromContingentToDetailsAndIsReusedTheSameDay() throws Exception {
    startServer(null);
    add("230272", "2223945", "558736", "9900751", "2239828", "2455874");
    DisplayMedsActivity screen = check();
    waitFor(() -> content(screen) instanceof ContingentFragment);
    View contingent = content(screen).getView();
    TextView notice = contingent.findViewById(R.id.drug_check_contingent_notice);
    // The spaces around 10 keep values such as 100 or 2010 from matching.
    assertTrue(notice.getText().toString().contains(" 10 "));
    assertTrue(contingent.findViewById(R.id.drug_check_proceed).isEnabled());

    contingent.findViewById(R.id.drug_check_proceed).performClick();
    waitFor(() -> content(screen) instanceof CheckedItemsFragment);
    RecyclerView list = content(screen).getView().findViewById(R.id.list_checked);
    // Measuring and laying out makes the RecyclerView create view holders; otherwise
    // findViewHolderForAdapterPosition returns null.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 3000);
    // header + three interactions of plan 1, the one without action text gets the score's advice
    assertEquals(4, list.getAdapter().getItemCount());
    // A completed check records exactly one used date, and the last-update line shows today's date
    // in dd.MM.yyyy.
    assertEquals(1, AppPreferences.getInstance(app).loadUsedDates().size());
    TextView date = content(screen).getView().findViewById(R.id.text_last_update);
    assertTrue(date.getText().toString().contains(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new Date())));

    // the serious one (citalopram/fentanyl) shows its texts
    RecyclerView.ViewHolder row = null;
    // Position 0 is the header, so rows 1 to 3 are searched for the one whose header reads
    // string_black.
    for (int i = 1; i < 4; i++) {
      RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
      if (((TextView) holder.itemView.findViewById(R.id.txt_header)).getText().toString().equals(app.getString(R.string.string_black))) row = holder;
    }
    row.itemView.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    InteractionDetailsFragment details = (InteractionDetailsFragment) screen.getSupportFragmentManager().findFragmentByTag("InteractionCheckDetailsDialog");
    String text = ((TextView) details.getView().findViewById(R.id.detailsTV)).getText().toString();
    assertTrue(text, text.contains("Serotonin-Syndroms") && text.contains("serotonerge"));
    // The measure label and the action text ScoreTexts gives for 9 must appear on consecutive
    // lines.
    assertTrue(text, text.contains(app.getString(R.string.tab_label_measure) + "\n" + ScoreTexts.getActionText(9)));

    // The same plan again shows the stored result without the contingent step
    server.stop();
    server = null;
    // The new server offers a different contingent. Reaching the results directly and keeping the
    // used-date count at 1 shows that the stored result was reused and no further use was
    // recorded.
    startServer("{\"global\":0,\"frequency\":\"MONTHLY\",\"interval\":10,\"message\":\"\"}");
    DisplayMedsActivity again = check();
    waitFor(() -> content(again) instanceof CheckedItemsFragment);
    assertEquals(1, AppPreferences.getInstance(app).loadUsedDates().size());
  }

  @Test
  public void uncheckableMedsAreListedBeforeTheResults() throws Exception {
    startServer(null);
    // Four PZNs and one free-text entry of type X, which has no PZN.
    add("7052750", "3909372", "2223945", "1418931", "{type:'X',text:'Viel trinken'}");
    DisplayMedsActivity screen = check();
    waitFor(() -> content(screen) instanceof ContingentFragment);
    content(screen).getView().findViewById(R.id.drug_check_proceed).performClick();
    waitFor(() -> content(screen) instanceof UnmatchedMedicineFragment);
    View unmatched = content(screen).getView();
    RecyclerView list = unmatched.findViewById(R.id.list_unmatched);
    // "not found by PZN" with the lactulose syrup, "no PZN" with the free text
    assertEquals(4, list.getAdapter().getItemCount());
    // The button that continues from the unmatched list to the results.
    assertEquals(View.VISIBLE, unmatched.findViewById(R.id.fab_unmatched).getVisibility());

    unmatched.findViewById(R.id.fab_unmatched).performClick();
    waitFor(() -> content(screen) instanceof CheckedItemsFragment);
    RecyclerView results = content(screen).getView().findViewById(R.id.list_checked);
    results.measure(0, 0);
    results.layout(0, 0, 1000, 3000);
    // no interaction among them, only the doubled substance
    assertEquals("Doppelte Wirkstoffe", ((TextView) results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText());
    View monograph = results.findViewHolderForAdapterPosition(1).itemView;
    assertEquals("Zopiclon", ((TextView) monograph.findViewById(R.id.txt_second_label)).getText());
    monograph.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    InteractionDetailsFragment details = (InteractionDetailsFragment) screen.getSupportFragmentManager().findFragmentByTag("InteractionCheckDetailsDialog");
    String text = ((TextView) details.getView().findViewById(R.id.detailsTV)).getText().toString();
    // The details begin with the agent and then list both products that contain it.
    assertTrue(text, text.startsWith("Wirkstoff: Zopiclon\n• Somnival 3,75 mg Filmtabletten\n• Somnival 7,5 mg Filmtabletten"));
  }

  @Test
  public void checkGoesOnWhenTheScreenIsTurnedOrLeft() throws Exception {
    startServer(null);
    add("2239828", "2455874");
    ActivityController<DisplayMedsActivity> screen = Robolectric.buildActivity(DisplayMedsActivity.class,
        new Intent(app, DisplayMedsActivity.class).putExtra("current_plan", (int) planId)).setup().visible();
    shadowOf(screen.get()).clickMenuItem(R.id.action_send);
    shadowOf(Looper.getMainLooper()).idle();
    // The first reply comes after the screen was turned, the check's result while the user is elsewhere.
    screen.recreate();
    waitFor(() -> content(screen.get()) instanceof ContingentFragment);
    content(screen.get()).getView().findViewById(R.id.drug_check_proceed).performClick();
    // The check goes on while the screen is stopped; its result still replaces the content, and
    // the fragment is resumed once the screen returns.
    screen.pause().stop();
    waitFor(() -> content(screen.get()) instanceof CheckedItemsFragment);
    screen.start().resume();
    assertTrue(content(screen.get()).isResumed());
  }

  @Test
  public void missingOrUsedUpContingentBlocksTheCheck() throws Exception {
    add("230272", "2223945");
    // This contingent has a global count and a message but an interval of 0; proceeding is
    // disabled and the notice shows the message.
    startServer("{\"global\":5,\"frequency\":\"MONTHLY\",\"interval\":0,\"message\":\"Bitte Apotheke fragen\"}");
    DisplayMedsActivity screen = check();
    waitFor(() -> content(screen) instanceof ContingentFragment);
    View personal = content(screen).getView();
    assertFalse(personal.findViewById(R.id.drug_check_proceed).isEnabled());
    assertTrue(((TextView) personal.findViewById(R.id.drug_check_contingent_notice)).getText().toString().contains("Bitte Apotheke fragen"));
    server.stop();

    // The notice must equal Debit_not_possible formatted with this contingent's message.
    startServer("{\"global\":0,\"frequency\":\"WEEKLY\",\"interval\":3,\"message\":\"leer\"}");
    DisplayMedsActivity secondScreen = check();
    waitFor(() -> content(secondScreen) instanceof ContingentFragment);
    assertFalse(content(secondScreen).getView().findViewById(R.id.drug_check_proceed).isEnabled());
    assertEquals(app.getString(R.string.Debit_not_possible, "leer"),
        ((TextView) content(secondScreen).getView().findViewById(R.id.drug_check_contingent_notice)).getText().toString());
  }

  @Test
  public void tooFewCheckableMedsOrNoServerEndInAnAlert() throws Exception {
    // Only one entry has a PZN and no server is started, so the too-few alert comes before any
    // request is sent.
    add("230272", "{type:'M',drugName:'Ohne PZN'}");
    DisplayMedsActivity screen = check();
    waitFor(() -> alert() != null);
    assertEquals(app.getString(R.string.add_at_least_two_medications), alertText(alert()));
    alert().dismiss();

    // A second PZN makes the plan checkable, but nothing listens on PORT, so the request fails.
    // The positive button then removes the whole check dialog.
    add("2223945");
    DisplayMedsActivity secondScreen = check();   // no server on the port
    waitFor(() -> alert() != null);
    assertEquals(app.getString(R.string.failed_to_send_request), alertText(alert()));
    alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(secondScreen.getSupportFragmentManager().findFragmentByTag("InteractionCheckDialog"));
  }

  @Test
  public void refusedCheckEndsInAnAlert() throws Exception {
    add("230272", "2223945");
    startServer("{\"global\":1,\"frequency\":\"MONTHLY\",\"interval\":5,\"message\":\"\"}");
    DisplayMedsActivity screen = check();
    waitFor(() -> content(screen) instanceof ContingentFragment);
    // A direct POST to the server's /check endpoint, sent before proceeding, uses up the check
    // that the contingent screen still offers.
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + PORT + "/check").openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.getOutputStream().write("{\"pzns\":[\"1484543\"]}".getBytes());
    assertEquals(200, connection.getResponseCode());   // another client used the last check meanwhile
    content(screen).getView().findViewById(R.id.drug_check_proceed).performClick();
    waitFor(() -> alert() != null);
    assertEquals(app.getString(R.string.failed_to_send_request), alertText(alert()));
  }

  @Test
  public void personalContingentCountsUsesInItsWindow() {
    AppPreferences prefs = AppPreferences.getInstance(app);
    // One use recorded today: the weekly window of 3 has 2 left, and a null reminder text gives
    // empty additional info.
    prefs.recordUsageToday();
    ContingentState weekly = new ContingentState(app, new Reminder(true, Frequency.WEEKLY, 3, null));
    assertEquals(2, weekly.getPersonalContingentAmount());
    assertEquals("", weekly.getAdditionalInfo());
    ContingentState used = new ContingentState(app, new Reminder(true, Frequency.QUARTER_YEAR, 1, "x"));
    assertFalse(used.isPersonalContingentAvailable());
    // The quarter-year contingent is used up. It renews on the first day of a month whose
    // zero-based index is divisible by 3, and its current window ends before that date.
    Calendar next = Calendar.getInstance();
    next.setTime(used.getNewContingentAtDate());
    assertEquals(1, next.get(Calendar.DAY_OF_MONTH));
    assertEquals(0, next.get(Calendar.MONTH) % 3);
    assertTrue(used.getContingentUntilDate().before(used.getNewContingentAtDate()));
  }

  @Test
  public void typedNameSuggestsDrugsAndPickingOneFillsTheEditor() throws Exception {
    SandboxState.drugDatabase();
    MedikationAendern editor = Robolectric.buildActivity(MedikationAendern.class, new Intent(app, MedikationAendern.class)
        .putExtra("plan_id", planId).putExtra("section", new MedicationCategory.PermanentCategory().toString())).setup().visible().get();
    AutoCompleteTextView search = editor.findViewById(R.id.searchMedication);
    SuggestionAdapter adapter = (SuggestionAdapter) search.getAdapter();
    // Only the last query counts, so the two rows expected are results for "lip".
    adapter.getFilter().filter("li");
    adapter.getFilter().filter("lip");
    waitFor(() -> adapter.getCount() == 2);
    View row = adapter.getView(1, null, (android.view.ViewGroup) search.getParent());
    assertEquals("Lipidan 40 mg Filmtabletten", ((TextView) row.findViewById(R.id.text)).getText());
    // The subtext is "PZN " plus the PZN, a comma, and the package size.
    assertEquals("PZN 9533264, 100 St", ((TextView) row.findViewById(R.id.subtext)).getText());

    // Picked from the drop-down while the details lookup fails: the field holds the drug's name.
    int closed;
    // Binding port 0 and closing the socket yields a port with nothing listening, so the details
    // lookup cannot connect.
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      closed = free.getLocalPort();
    }
    // drug_db_base_url is the setting DrugSearchHelper.drugDbUrl reads, so the lookup goes to the
    // closed port.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("drug_db_base_url", "http://127.0.0.1:" + closed).commit();
    search.showDropDown();
    shadowOf(Looper.getMainLooper()).idle();
    ((android.widget.ListPopupWindow) org.robolectric.util.ReflectionHelpers.getField(search, "mPopup")).performItemClick(1);
    // Waits until the dialog shown during the lookup has closed.
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Lipidan 40 mg Filmtabletten", search.getText().toString());
    // The failed lookup leaves the field holding the row's name and the usual intake empty.
    assertEquals("", ((TextView) editor.findViewById(R.id.usualIntake)).getText().toString());

    // Removing the setting makes drugDbUrl fall back to the string resource for the second pick.
    PreferenceManager.getDefaultSharedPreferences(app).edit().remove("drug_db_base_url").commit();
    search.getOnItemClickListener().onItemClick(null, row, 1, 1);
    // This time the lookup succeeds and the usual intake is filled, while the search field keeps
    // the drug's name.
    waitFor(() -> "Simvastatin".equals(((TextView) editor.findViewById(R.id.usualIntake)).getText().toString()));
    assertEquals("Lipidan 40 mg Filmtabletten", search.getText().toString());
  }
}
