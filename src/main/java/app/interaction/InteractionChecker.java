/*
 * Posts PZN sets as JSON to the interaction server on a shared thread pool and hands the results
 * back through a main-thread Handler. requestInteractions asks which PZNs are known and reads the
 * contingent. runCheck runs the full check, writes the reply to a per-set file and records a use;
 * loadStoredCheck replays that file. deliver turns a check reply into Substance headers, each
 * followed by its Interaction and Monograph items. Failures are logged and reported through the
 * callbacks.
 */
package app.interaction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.AppPreferences;

import com.cynorex.papp.R;

import cyreno.model.Frequency;
import cyreno.model.Interaction;
import cyreno.model.Monograph;
import cyreno.model.ParcelableBase;
import cyreno.model.Reminder;
import cyreno.model.Substance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the interaction-check server. Results are delivered on the main thread; a finished
 * check is kept in files/interaction_checks, so the same set of PZNs can be shown again that day.
 */
public class InteractionChecker {
    /**
     * Shared by all calls. A cached pool starts threads as needed, so concurrent checks do not
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Runs every callback on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Known PZNs and the contingent; on any error onResult(true, empty, null).
     */
    public static void requestInteractions(Context context, Set<String> pzns, InteractionCallback callback) {
        // The body is built on the caller's thread before the task is queued, so later changes to
        // pzns do not affect the request.
        String body = requestBody(pzns);
        executor.execute(() -> {
            Set<String> known = new HashSet<>();
            Reminder contingent = null;
            try {
                Object[] reply = post(context, "/check/known", body);
                // A non-200 status skips parsing and leaves contingent null, which is then
                // reported as an error.
                if ((int) reply[0] == HttpURLConnection.HTTP_OK) {
                    JSONObject json = new JSONObject((String) reply[1]);
                    JSONArray array = json.getJSONArray("known");
                    for (int i = 0; i < array.length(); i++) {
                        known.add(array.getString(i));
                    }
                    JSONObject contingentJson = json.getJSONObject("contingent");
                    // A missing key or an unknown frequency name throws and ends in the catch. The
                    // PZNs already collected are then dropped as well.
                    contingent = new Reminder(contingentJson.getBoolean("enabled"), Frequency.valueOf(contingentJson.getString("frequency")),
                            contingentJson.getInt("interval"), contingentJson.optString("message"));
                }
            } catch (Exception e) {
                AppLog.printException(e);
                contingent = null;
            }
            // The error is judged by the contingent alone; the known PZNs are passed on only when
            // it parsed.
            boolean hasError = contingent == null;
            Set<String> result = hasError ? new HashSet<>() : known;
            Reminder reminder = contingent;
            mainHandler.post(() -> callback.onResult(hasError, result, reminder));
        });
    }

    public static boolean hasStoredCheck(Context context, Set<String> pzns) {
        try {
            // A missing or unreadable file gives false. Otherwise the stored checkDate must fall
            // on today's date in the device's time zone. An unparseable checkDate falls back to
            // now in parseDate and so counts as today.
            JSONObject json = new JSONObject(AppUtils.readFileText(storedFile(context, pzns)));
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return day.format(parseDate(json.optString("checkDate"))).equals(day.format(new Date()));
        } catch (Exception e) {
            return false;
        }
    }

    public static void loadStoredCheck(Context context, Set<String> pzns, InteractionListener listener) {
        executor.execute(() -> {
            try {
                // The read runs on the pool; any failure, including a missing file, ends in
                // onCheckFailed on the main thread.
                String body = AppUtils.readFileText(storedFile(context, pzns));
                deliver(body, listener);
            } catch (Exception e) {
                AppLog.printException(e);
                mainHandler.post(listener::onCheckFailed);
            }
        });
    }

    /**
     * Runs the check on the server (this uses up one of the contingent), stores the result and
     * counts the use.
     */
    public static void runCheck(Context context, Set<String> pzns, InteractionListener listener) {
        String body = requestBody(pzns);
        executor.execute(() -> {
            try {
                Object[] reply = post(context, "/check", body);
                if ((int) reply[0] == HttpURLConnection.HTTP_OK) {
                    String result = (String) reply[1];
                    File file = storedFile(context, pzns);
                    // Creates the interaction_checks folder on first use. The reply is written
                    // before the use is recorded, so a failed write counts no use and reports
                    // failure. A reply that then fails in deliver has already been stored and
                    // counted.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(result.getBytes(StandardCharsets.UTF_8));
                    }
                    AppPreferences.getInstance(context).recordUsageToday();
                    deliver(result, listener);
                    // Returns here, so the failure post below runs only for non-200 replies or
                    // exceptions.
                    return;
                }
            } catch (Exception e) {
                AppLog.printException(e);
            }
            mainHandler.post(listener::onCheckFailed);
        });
    }

    private static void deliver(String body, InteractionListener listener) throws Exception {
        JSONObject json = new JSONObject(body);
        ArrayList<ParcelableBase> items = new ArrayList<>();
        boolean found = false;
        JSONArray groups = json.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            items.add(new Substance(group.optString("name")));
            JSONArray interactions = group.optJSONArray("interactions");
            // The loop update sets found after each item it adds. found therefore means that at
            // least one interaction or monograph exists beyond the substance headers.
            for (int j = 0; interactions != null && j < interactions.length(); j++, found = true) {
                items.add(Interaction.fromJson(interactions.getJSONObject(j)));
            }
            JSONArray monographs = group.optJSONArray("monographs");
            for (int j = 0; monographs != null && j < monographs.length(); j++, found = true) {
                items.add(Monograph.fromJson(monographs.getJSONObject(j)));
            }
        }
        ArrayList<String> missing = new ArrayList<>();
        JSONArray array = json.optJSONArray("missing");
        for (int i = 0; array != null && i < array.length(); i++) {
            missing.add(array.getString(i));
        }
        // True only when no interaction or monograph came back and no PZN is missing, for example
        // groups with empty lists and an empty missing array.
        boolean allFound = !found && missing.isEmpty();
        Date checkDate = parseDate(json.optString("checkDate"));
        mainHandler.post(() -> listener.onCheckResult(allFound, missing, items, checkDate));
    }

    /**
     * Any parse failure, including the empty string that optString gives for a missing key, yields
     * the current time.
     */
    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(text);
        } catch (Exception e) {
            return new Date();
        }
    }

    private static File storedFile(Context context, Set<String> pzns) {
        // Sorting the PZNs in a TreeSet makes the file name independent of set order:
        // {"222","111"} becomes 111_222.json, and an empty set gives ".json".
        return new File(new File(context.getFilesDir(), "interaction_checks"), String.join("_", new TreeSet<>(pzns)) + ".json");
    }

    private static String requestBody(Set<String> pzns) {
        JSONObject json = new JSONObject();
        try {
            // The PZNs go out as a JSON array under "pzns"; a failure here leaves an empty object
            // as the body.
            json.put("pzns", new JSONArray(new ArrayList<>(pzns)));
        } catch (Exception e) {
            AppLog.printException(e);
        }
        return json.toString();
    }

    /**
     * Base URL: the setting "interaction_base_url" (default preferences), else the string resource.
     */
    private static String baseUrl(Context context) {
        // The setting is read again on every request, so a change applies from the next call.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("interaction_base_url", context.getString(R.string.interaction_base_url));
    }

    /**
     * Returns {status, body}.
     */
    private static Object[] post(Context context, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl(context) + path).openConnection();
        try {
            // Timeouts are in milliseconds: 5 s to connect and 10 s to read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // A non-200 answer returns an empty body without reading the error stream.
                return new Object[]{status, ""};
            }
            return new Object[]{status, AppUtils.readStreamText(connection.getInputStream())};
        } finally {
            // Disconnects on every path, including after an exception.
            connection.disconnect();
        }
    }
}
