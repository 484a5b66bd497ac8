package com.cynorex.papp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.model.Patient;
import app.util.AppPreferences;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import servers.FeedbackServer;

/** The feedback screen, posting to the feedback server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
  private static final String MESSAGE = "Die App stürzt beim Öffnen ab.";
  private Context app;
  private FeedbackServer server;
  private FeedbackActivity activity;

  @Before
  public void start() throws Exception {
    // The profile's name and email are the values the screen is expected to prefill;
    // setCurrentProfile makes it the profile the activity reads.
    app = SandboxState.reset();
    long id = MedicationDbHelper.getInstance(app).insertProfile(new Patient("Max", "Muster", "", "max@example.org",
        "01.02.1950", "", "", "", 1, "", "", "", "", ""));
    AppPreferences.getInstance(app).setCurrentProfile(id);
    // The server is started before the activity is built, so it is already listening when a test
    // sends.
    server = new FeedbackServer("127.0.0.1", 8089, new File(app.getFilesDir(), "feedback-server"));
    server.start();
    activity = Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class)).setup().visible().get();
  }

  @After
  public void stop() {
    server.stop();
  }

  private EditText field(int id) {
    return activity.findViewById(id);
  }

  /**
   * Sets both fields and clicks send, then idles the main looper once so that posted work such as
   * the first dialog runs; outcomes that come later need waitFor.
   */
  private void send(String email) {
    field(R.id.message).setText(MESSAGE);
    field(R.id.email).setText(email);
    activity.findViewById(R.id.feedback_btn_send).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Takes the dialog that ShadowDialog recorded last, asserts that it is showing and that the
   * appcompat title view holds the given string resource, then returns it so the caller can click
   * its buttons. The cast throws if the latest dialog is not an appcompat AlertDialog.
   */
  private static AlertDialog dialog(int title) {
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    assertEquals(RuntimeEnvironment.getApplication().getString(title),
        ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    return d;
  }

  /**
   * Polls up to 400 times with 50 ms sleeps, about 20 seconds in all, and idles the main looper
   * after each sleep so callbacks posted from other threads run. The final assert fails with
   * "timed out" if the condition never held.
   */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  @Test
  public void screenPrefilledAndUpFinishes() {
    assertNotNull(activity.getSupportActionBar());
    String msg = field(R.id.message).getText().toString();
    // The prefilled message is expected to contain both version markers.
    assertTrue(msg, msg.contains("2.0.0") && msg.contains("v156"));
    assertEquals("Max Muster", field(R.id.name).getText().toString());
    assertEquals("max@example.org", field(R.id.email).getText().toString());
    // Up navigation is driven by passing the home item id straight to onOptionsItemSelected.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void sendWithoutMailReachesServer() throws Exception {
    send("");
    // An empty email first brings up the no-mail dialog. Its negative button sends anyway, and
    // waitFor then waits until a different dialog has replaced it.
    Dialog noMail = dialog(R.string.feedback_dialog_no_mail_title);
    ((AlertDialog) noMail).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() != noMail);
    AlertDialog sent = dialog(R.string.feedback_sent);
    // received() holds one map per post, and the empty address still arrives as an empty email
    // field.
    List<Map<String, String>> received = server.received();
    assertEquals(1, received.size());
    assertEquals("Max Muster", received.get(0).get("name"));
    assertEquals("", received.get(0).get("email"));
    assertEquals(MESSAGE, received.get(0).get("msg"));
    sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void checksStopSending() throws Exception {
    // The default text, a short text and a broken address are refused on the fields.
    activity.findViewById(R.id.feedback_btn_send).performClick();
    // The untouched prefilled message and the short one both get the same empty-field warning
    // string, while "x@" fails the address check.
    assertEquals(app.getString(R.string.feedback_message_field_empty_warning), field(R.id.message).getError().toString());
    field(R.id.message).setText("zu kurz");
    field(R.id.email).setText("x@");
    activity.findViewById(R.id.feedback_btn_send).performClick();
    assertEquals(app.getString(R.string.feedback_message_field_empty_warning), field(R.id.message).getError().toString());
    assertEquals(app.getString(R.string.feedback_email_invalid_warning), field(R.id.email).getError().toString());
    // Offline: the no-internet dialog.
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active default network, send shows the no-internet dialog and the server receives
    // nothing.
    shadowOf(cm).setDefaultNetworkActive(false);
    send("max@example.org");
    dialog(R.string.no_internet_title);
    assertEquals(0, server.received().size());
  }

  @Test
  public void serverErrorOffersMail() throws Exception {
    // Stopping the server first makes the post fail, and the message field is expected to be
    // enabled again afterwards.
    server.stop();
    send("max@example.org");
    // The failure dialog appears later than one idle, so the wait checks for a showing
    // AlertDialog.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    AlertDialog failed = dialog(R.string.feedback_not_sent);
    assertTrue(field(R.id.message).isEnabled());
    // The neutral button offers sending by mail; in this sandbox the test expects the toast with
    // the email-app error.
    failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.googledrive_email_app_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void logsCheckboxAndViewer() {
    View label = activity.findViewById(R.id.label_details);
    // A click on the label ticks the attach-logs checkbox, and a long click opens the log viewer,
    // whose text must contain the marker LAST LAST.
    label.performClick();
    assertTrue(((CheckBox) activity.findViewById(R.id.chbox_attach_logs)).isChecked());
    label.performLongClick();
    AlertDialog logs = dialog(R.string.settings_logs_view_title);
    assertTrue(((TextView) logs.findViewById(android.R.id.message)).getText().toString().contains("LAST LAST"));
  }

  @Test
  public void keywordShowsTipLeadingToFaq() {
    EditText message = field(R.id.message);
    ViewGroup parent = (ViewGroup) message.getParent();
    int children = parent.getChildCount();
    // Typing the keyword string adds exactly one child after the field's siblings. Clicking that
    // child's first view and then the hint dialog's positive button starts InfoItemDetailActivity
    // with item_pos 7.
    message.setText("Wie kann ich den Plan " + app.getString(R.string.keywordOTM) + "?");
    assertEquals(children + 1, parent.getChildCount());
    ((ViewGroup) parent.getChildAt(children)).getChildAt(0).performClick();
    dialog(R.string.hintOTM).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(InfoItemDetailActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(7, next.getIntExtra("item_pos", -1));
  }
}
