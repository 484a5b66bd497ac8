/*
 * Clears the static state that outlives a test in one JVM, and makes sure the DrugDbServer is
 * listening. A test calls reset() before it builds its data, so the singletons and cached dialogs
 * are rebuilt for the current application. Any test may call drugDatabase(), which starts the
 * server at most once for its port.
 */
package com.cynorex.papp;

import android.content.Context;
import androidx.core.content.FileProvider;
import app.dialog.ListPickerDialog;
import app.dialog.ProgressDialog;
import app.util.AppPreferences;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import servers.DrugDbServer;

/** What outlives a test in one JVM: the static fields of the app and its libraries, and the stand-in servers. */
public final class SandboxState {
  private SandboxState() {
  }

  /**
   * A fresh app for the next test: forgets the database and settings singletons, the progress and list
   * dialogs (windows of an earlier test's looper) and FileProvider's folders, all of an earlier test.
   */
  public static Context reset() throws Exception {
    // Each pair names a class and one of its static fields. A field holding a Map is emptied in
    // place rather than set to null, so the object stays but its entries of an earlier test go.
    for (Object[] field : new Object[][] {{MedicationDbHelper.class, "instance"}, {AppPreferences.class, "instance"},
        {ProgressDialog.class, "progressDialog"}, {ListPickerDialog.class, "dialog"}, {FileProvider.class, "sCache"}}) {
      Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
      f.setAccessible(true);
      if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
      else f.set(null, null);
    }
    return RuntimeEnvironment.getApplication();
  }

  /**
   * The drug database stand-in on the port of the app's setting (8091), started once per JVM and never stopped:
   * each Robolectric sandbox has its own copy of this class, so a serving port counts as started.
   */
  public static void drugDatabase() throws Exception {
    int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.drug_db_base_url)).getPort();
    // A successful connect means something already listens there, even a server started by another
    // sandbox's copy of this class. Only a ConnectException starts the server; any other
    // IOException reaches the caller.
    try (Socket probe = new Socket("127.0.0.1", port)) {
      // already serving
    } catch (ConnectException notRunning) {
      DrugDbServer.start(port);
    }
  }
}
