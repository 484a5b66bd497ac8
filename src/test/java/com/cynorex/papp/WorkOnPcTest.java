/*
 * Robolectric tests that drive the work-on-PC dialog end to end: each test resets the sandbox,
 * opens the welcome activity, clicks the visible buy button to show the dialog, and then acts as a
 * browser against the HTTP server on port 8080. The setup pairs that browser by requesting the
 * address the dialog shows and adding the cookie from the reply to the session cookie, which every
 * later request sends. Requests run on one background thread, and the test thread keeps idling the
 * main looper meanwhile, so server work that needs the main thread can finish. The tests check the
 * pages, the JSON API, the dialog's status text and list of clients, and that the server stops
 * once the dialog is closed.
 */
package com.cynorex.papp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dialog.WorkOnPcDialog;
import app.util.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The work-on-PC dialog from the onboarding screen, its web page and API on 127.0.0.1:8080. */
@RunWith(RobolectricTestRunner.class)
public class WorkOnPcTest {
  /**
   * A single thread, so requests run one at a time and never on the test thread, which stays free
   * to idle the main looper while it waits; close() shuts it down.
   */
  private final ExecutorService client = Executors.newSingleThreadExecutor();
  private Context app;
  private ActivityController<WelcomeScreenActivity> welcome;
  private WorkOnPcDialog dialog;
  /**
   * Read by every request when it runs. openDialog appends the server's pairing cookie, and one
   * test swaps in "session=test2" for a while to act as a browser that was never paired.
   */
  private String cookie = "session=test1";

  /** A fresh app with no data: MainActivity sends the user to the welcome screen, whose first page opens the dialog. */
  @Before
  public void openDialog() throws Exception {
    app = SandboxState.reset();
    welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().visible();
    // Keeps the first visible touchable view with the buy id, even if several views share it. If
    // there is none, buy stays null and the click throws NullPointerException, which fails the
    // setup.
    View buy = null;
    for (View v : welcome.get().getWindow().getDecorView().getTouchables()) {
      if (v.getId() == R.id.buy_button && v.getVisibility() == View.VISIBLE && buy == null) buy = v;
    }
    buy.performClick();
    // Runs the work the click posted, such as showing the dialog fragment, so that the fragment
    // lookup below finds it.
    idle();
    dialog = (WorkOnPcDialog) welcome.get().getSupportFragmentManager().findFragmentByTag("WorkOnPCDialog");
    // the browser opens the address shown on the phone and keeps the cookie it gets
    String url = text(dialog.getDialog(), R.id.dialog_url_text);
    Object[] opened = http("GET", url.substring(url.indexOf(":8080") + 5), (String) null);
    // Redirects are not followed, so index 3 holds the Location header of the redirect itself.
    assertEquals("/dashboard.html", opened[3]);
    // split(";")[0] keeps only name=value and drops attributes such as Path. A reply without
    // Set-Cookie gives null here, and the split then throws.
    cookie += "; " + ((String) opened[4]).split(";")[0];
  }

  @After
  public void close() {
    // The first test already closes the dialog with its own button, so dismiss is called only if
    // the fragment is still added. The idle lets the dismissal run before the executor is stopped.
    if (dialog.isAdded()) dialog.dismiss();
    idle();
    client.shutdownNow();
  }

  /**
   * Runs the tasks now queued on the main looper. Nothing else in these tests runs them, so
   * dialogs, clicks and server callbacks take effect only after this call.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** {status, content type, body bytes, Location, Set-Cookie}; the main looper runs meanwhile (drug lookups, the restore dialog). */
  private Object[] http(String method, String path, byte[] body) throws Exception {
    // The lambda reads the cookie field when it runs, so a change made before the call applies to
    // this request.
    Future<Object[]> reply = client.submit(() -> {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
      c.setInstanceFollowRedirects(false);
      c.setReadTimeout(30000);
      c.setRequestMethod(method);
      c.setRequestProperty("Cookie", cookie);
      if (body != null) {
        c.setDoOutput(true);
        // The JSON content type is sent for every body, including XML and the binary backup.
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body);
      }
      int status = c.getResponseCode();
      // For a status of 400 or more, getInputStream throws, so the error stream is read instead.
      // It can be null when there is no body, hence the check below.
      InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (in != null) in.transferTo(out);
      return new Object[] {status, c.getContentType(), out.toByteArray(), c.getHeaderField("Location"), c.getHeaderField("Set-Cookie")};
    });
    // Polls every 10 ms and idles the main looper each time. Without this, a handler waiting on
    // the main thread would never answer, and the request would hang until the 30 s read timeout.
    while (!reply.isDone()) {
      Thread.sleep(10);
      idle();
    }
    // A failed request comes back as an ExecutionException. The first test uses this to see the
    // ConnectException once the server has stopped.
    return reply.get();
  }

  /**
   * Call sites pass (String) null so that this overload, and not the byte[] one, is chosen. A null
   * JSON string means the request has no body.
   */
  private Object[] http(String method, String path, String json) throws Exception {
    return http(method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject json(String method, String path, String body) throws Exception {
    Object[] r = http(method, path, body);
    // The path is the assertion message, so a failure names the request that went wrong.
    assertEquals(path, 200, r[0]);
    return new JSONObject(new String((byte[]) r[2], StandardCharsets.UTF_8));
  }

  private JSONArray array(String path) throws Exception {
    Object[] r = http("GET", path, (String) null);
    assertEquals(path, 200, r[0]);
    return new JSONArray(new String((byte[]) r[2], StandardCharsets.UTF_8));
  }

  private static String text(Dialog d, int id) {
    return ((TextView) d.findViewById(id)).getText().toString();
  }

  /**
   * Returns null unless the latest dialog is a showing AlertDialog. Callers use the result
   * directly, so a missing alert fails them with NullPointerException.
   */
  private static AlertDialog alert() {
    Dialog d = ShadowDialog.getLatestDialog();
    return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
  }

  /**
   * Opens the scan picker, clicks the first child of its layout_main and returns the
   * "scanned_data" extra of the result intent. The tests post this text as a BMP XML import.
   */
  private String sample1() {
    Activity picker = Robolectric.buildActivity(SelectToSimulateScanActivity.class).setup().get();
    ((android.view.ViewGroup) picker.findViewById(R.id.layout_main)).getChildAt(0).performClick();
    return shadowOf(picker).getResultIntent().getStringExtra("scanned_data");
  }

  @Test
  public void dialogServesThePageListsClientsAndEndsOnboarding() throws Exception {
    Dialog window = dialog.getDialog();
    // The address must name port 8080 and carry a key query parameter made of word characters.
    assertTrue(text(window, R.id.dialog_url_text).matches("http://.*:8080/\\?key=\\w+"));
    // a browser that has not opened the shown address is refused and not listed
    String paired = cookie;
    // test2 never opened the shown address, so it has no pairing cookie. Both the API and a wrong
    // key are refused with 403, and the paired cookie is restored afterwards.
    cookie = "session=test2";
    assertEquals(403, http("GET", "/api/profiles", (String) null)[0]);
    assertEquals(403, http("GET", "/?key=wrong", (String) null)[0]);
    cookie = paired;

    Object[] root = http("GET", "/", (String) null);
    assertEquals(303, root[0]);
    assertEquals("/dashboard.html", root[3]);
    Object[] page = http("GET", "/dashboard.html", (String) null);
    assertEquals(200, page[0]);
    assertTrue(new String((byte[]) page[2], StandardCharsets.UTF_8).contains("/app.js"));
    assertEquals("application/javascript", http("GET", "/app.js", (String) null)[1]);
    idle();
    // The status text lists each paired client's address with its session name in brackets. test2
    // was refused, so it is not listed.
    assertTrue(text(window, R.id.dialog_status_text).contains("127.0.0.1\n  (test1)"));
    assertFalse(text(window, R.id.dialog_status_text).contains("test2"));
    ((androidx.appcompat.widget.Toolbar) window.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_info, 0);
    alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(InfoItemDetailActivity.class.getName(), shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());

    JSONObject profile = json("POST", "/api/profiles", "{firstName:'Erika',lastName:'Muster',birthDate:'01.02.1950',sex:'W'}");
    // The new profile's id becomes the current profile in AppPreferences.
    assertEquals(profile.getLong("id"), AppPreferences.getInstance(app).getCurrentProfile());
    // A body with none of the profile's name fields is answered with 404.
    assertEquals(404, http("POST", "/api/profiles", "{email:'no mail'}")[0]);

    // Closing finishes the welcome activity with RESULT_OK and stops the server, so the next
    // connection is refused.
    window.findViewById(R.id.closeButton).performClick();
    idle();
    assertTrue(welcome.get().isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(welcome.get()).getResultCode());
    try {
      http("GET", "/", (String) null);
      fail("server still running");
    } catch (java.util.concurrent.ExecutionException e) {
      assertTrue(e.getCause() instanceof ConnectException);
    }
  }

  @Test
  public void serverThatCannotStartIsReportedAndNotAdvertised() throws Exception {
    // Between pause and resume the test binds port 8080 itself, so the server started on resume
    // finds the port taken. try-with-resources frees the port again afterwards.
    welcome.pause();
    try (ServerSocket taken = new ServerSocket(8080)) {
      welcome.resume();
      idle();
      assertEquals(app.getString(R.string.error_GenericError), text(dialog.getDialog(), R.id.dialog_status_text));
      NsdServiceInfo service = new NsdServiceInfo();
      service.setServiceName("PApp Web");
      service.setServiceType("_http._tcp");
      // No NSD registration exists for the service name and type, so the failed server was never
      // advertised.
      assertNull(shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE)).getRegistrationListener(service));
    }
  }

  @Test
  public void plansAndMedicationsAreWorkedOnThroughTheApi() throws Exception {
    JSONObject config = json("GET", "/api/config", null);
    assertEquals(2, config.getJSONArray("sectionSelection").length());
    json("POST", "/api/profiles", "{firstName:'Jürgen',lastName:'Wernersen'}");

    JSONObject plan = json("POST", "/api/profile/current/import/bmp-xml?title=Scan", sample1());
    assertEquals("Scan", plan.getString("title"));
    long id = plan.getLong("id");
    assertEquals(1, array("/api/profile/current/plans").length());
    // The medications come in groups. Every row must have a type, and only rows of type "M" are
    // counted: the sample plan has 6 of them.
    JSONArray groups = array("/api/plan/" + id + "/meds");
    int meds = 0;
    for (int i = 0; i < groups.length(); i++) {
      JSONArray list = groups.getJSONObject(i).getJSONArray("medications");
      for (int j = 0; j < list.length(); j++) {
        String type = list.getJSONObject(j).getString("type");
        assertFalse("a section header row", type.isEmpty());
        meds += "M".equals(type) ? 1 : 0;
      }
    }
    assertEquals(6, meds);

    // a plan made on the PC is not locked, so medications can be added, changed and deleted
    JSONObject own = json("POST", "/api/profile/current/plans", "{title:'Neu',creatorName:'Praxis'}");
    long ownId = own.getLong("id");
    // Dosage type F with a morning amount; the PUT then replaces it with type T and a free text.
    JSONObject med = json("POST", "/api/plan/" + ownId + "/meds", "{type:'M',pzn:'2223945',drugName:'Pressoval',dosage:{type:'F',morning:'1'}}");
    long medId = med.getLong("id");
    assertEquals("bei Bedarf", json("PUT", "/api/med/" + medId, "{type:'M',drugName:'Pressoval 5 mg',dosage:{type:'T',text:'bei Bedarf'}}")
        .getJSONObject("dosage").getString("text"));
    assertEquals("Pressoval 5 mg", json("GET", "/api/med/" + medId, null).getString("drugName"));
    // the server kept the PUT's body in a temporary file, deleted once it answered; the file is not left open
    try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
      assertEquals(0, open.filter(fd -> {
        try {
          String file = Files.readSymbolicLink(fd).toString();
          return file.contains("NanoHTTPD-") && file.endsWith("(deleted)");
        } catch (java.io.IOException e) {
          return false;
        }
      }).count());
    }
    assertTrue(json("DELETE", "/api/med/" + medId, null).getBoolean("success"));
    assertEquals(404, http("GET", "/api/med/" + medId, (String) null)[0]);

    assertTrue(new String((byte[]) http("GET", "/api/plan/" + id + "/export/bmp-xml", (String) null)[2], StandardCharsets.UTF_8).startsWith("<MP"));
    // ISO-8859-1 maps each byte to one char, so the binary PDF's first bytes can be compared as
    // text.
    assertTrue(new String((byte[]) http("GET", "/api/plan/" + id + "/export/pdf", (String) null)[2], StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    String xml = json("GET", "/api/plan/" + id + "/export/backup-xml", null).getString("xml");
    assertTrue(xml.startsWith("<Plan"));
    // The backup XML comes wrapped in the JSON field "xml". Importing it again makes a new plan
    // with its own id.
    JSONObject copy = json("POST", "/api/profile/current/import/plan-backup-xml", xml);
    assertNotEquals(id, copy.getLong("id"));
    // a plan text without a plan, or with a plan without its id, is refused
    assertEquals(404, http("POST", "/api/profile/current/import/plan-backup-xml", "<Datenbank/>")[0]);
    // Removes only the first id attribute, which is the plan's own id.
    assertEquals(404, http("POST", "/api/profile/current/import/plan-backup-xml", xml.replaceFirst(" id=\"\\d+\"", ""))[0]);
    // no pharmacy info yet (onboarding): the copy keeps the plan's creator
    assertEquals("Praxis", json("POST", "/api/plan/" + ownId + "/copy", null).getString("creatorName"));
    // Four plans: the scan, the PC-made plan, the imported copy and the copy made by /copy.
    assertEquals(4, array("/api/profile/current/plans").length());
    assertEquals(404, http("GET", "/api/plan/99999", (String) null)[0]);
    assertEquals(404, http("GET", "/api/profile/current/image", (String) null)[0]);
  }

  @Test
  public void drugLookupsWaitForTheDrugDatabase() throws Exception {
    SandboxState.drugDatabase();
    // The PZN is looked up with a leading zero here; the last request below uses it without one.
    assertEquals("Pressoval 5 mg Tabletten", json("GET", "/api/data/pzn/02223945", null).getString("drugName"));
    assertEquals(404, http("GET", "/api/data/pzn/11111111", (String) null)[0]);
    JSONArray found = array("/api/data/drugname/somni");
    assertEquals(2, found.length());
    assertEquals("7052750", found.getJSONObject(1).getString("pzn"));
    assertEquals(0, array("/api/data/drugname/xyz").length());
    // the setting pointed at a port where no drug database serves
    int closed;
    // Binding port 0 yields a free port, and closing the socket leaves nothing listening there.
    try (ServerSocket free = new ServerSocket(0)) {
      closed = free.getLocalPort();
    }
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("drug_db_base_url", "http://127.0.0.1:" + closed).commit();
    assertEquals(404, http("GET", "/api/data/pzn/2223945", (String) null)[0]);
  }

  @Test
  public void backupIsDownloadedAndRestoredAfterConfirmation() throws Exception {
    json("POST", "/api/profiles", "{firstName:'Erika',lastName:'Muster'}");
    long planId = json("POST", "/api/profile/current/import/bmp-xml", sample1()).getLong("id");
    byte[] backup = (byte[]) http("GET", "/api/backup?password=pw", (String) null)[2];
    assertEquals("PAPPDB", new String(backup, 0, 6, StandardCharsets.US_ASCII));
    assertEquals(3, backup[14]);
    // The plan is deleted so that a restore can be seen to bring it back: one plan is expected at
    // the end.
    json("DELETE", "/api/plan/" + planId, null);

    // wrong password, then cancelled, then restored
    String[] expected = {app.getString(R.string.backup_import_fail_invalid_password), app.getString(R.string.backup_import_cancelled),
        app.getString(R.string.backup_import_success)};
    // Round 0 confirms with a wrong password, round 1 cancels, round 2 confirms with the right
    // one; each round's message is in expected[i].
    String[] query = {"?password=nein", "?password=pw", "?password=pw"};
    for (int i = 0; i < 3; i++) {
      JSONObject task = new JSONObject(new String((byte[]) http("POST", "/api/backup" + query[i], backup)[2], StandardCharsets.UTF_8));
      // The POST only starts a task. The confirmation alert appears once the main looper idles.
      assertFalse(task.getBoolean("done"));
      idle();
      assertEquals(app.getString(R.string.menu_import_database), text(alert(), androidx.appcompat.R.id.alertTitle));
      // the restore runs off the main thread: it waits for the database the test holds while the main looper idles
      synchronized (MedicationDbHelper.getInstance(app)) {
        alert().getButton(i == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // While the test holds the database helper's monitor, the confirmed restore cannot finish,
        // so the task must still be reported as not done.
        if (i == 2) assertFalse(progress.ProgressManager.getInstance().find(task.getString("id")).getResult().getBoolean("done"));
      }
      // After the monitor is released, the task must be done by the time this request returns,
      // with the round's expected message.
      JSONObject done = json("GET", "/api/task/" + task.getString("id"), null);
      assertTrue(done.getBoolean("done"));
      assertEquals(expected[i], done.getString("message"));
    }
    assertEquals(1, array("/api/profiles").length());
    assertEquals(1, array("/api/profile/current/plans").length());
    assertEquals(404, http("GET", "/api/task/unknown", (String) null)[0]);
  }
}
