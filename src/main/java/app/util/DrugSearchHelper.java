/*
 * Looks up drugs in an HTTP drug database and turns scanned plan pages into stored plans and
 * medications. startParse parses a page, fills each medication by its PZN through lookUp,
 * fetchDrugDetails and fillEntry, and then either stores a new plan or appends the page to an open
 * multi-page session. The session's state (count, index, sessionId, data) comes in through the
 * constructor and goes back out through EntryListener, so the caller builds the next helper from
 * what the previous one reported. The static executor and main-thread handler run loadDrugDetails,
 * requestDrugDetails and searchPzn off the main thread and post their results back. The network
 * methods report the HTTP status, or -1 when the request could not complete.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cynorex.papp.DialogHelper;
import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import app.callback.ApiCallback;
import app.model.MedicationEntry;
import app.scan.PlanXmlImporter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the drug database (lookups by PZN and name) and the parser of scanned plan codes.
 */
public class DrugSearchHelper {

	/**
	 * onItemParsed carries the session state to pass to the next helper's constructor. onItemSaved
	 * gets a plan or entry id and a position (-1 from startParse). onFailed means nothing was
	 * stored. onFinished ends a session whose insert failed and carries that session's plan id.
	 */
	public interface EntryListener {
		void onItemParsed(int count, int index, long sessionId, String data);

		void onItemSaved(long id, int position);

		void onFailed();

		void onFinished(long id);
	}

	private final Activity activity;
	// An open multi-page session: page count, last page index, id of the stored plan and
	// "<U>|<pages read, comma separated>"; sessionId -1 means no session.
	private final int count;
	private final int index;
	private final long sessionId;
	private final String data;

	public DrugSearchHelper(Activity activity) {
		// No session: count 0, index -1, sessionId -1 and empty data.
		this(activity, 0, -1, -1, "");
	}

	public DrugSearchHelper(Activity activity, int count, int index, long sessionId, String data) {
		this.activity = activity;
		this.count = count;
		this.index = index;
		this.sessionId = sessionId;
		this.data = data;
	}

	/**
	 * Parses one scanned page (BMP XML), fills the drugs by PZN from the drug database and stores
	 * it, or appends it to the open session's plan. Runs on a worker thread; every listener call
	 * is posted to the main thread.
	 */
	public void startParse(String code, long userId, EntryListener listener) {
		PlanXmlImporter.ParsedPlan page;
		try {
			// Any exception from parsing, not only a format error, lands in the catch below.
			// Nothing in this method moves work off the calling thread, so the blocking PZN
			// lookups further down need the caller to already be on a worker thread.
			page = PlanXmlImporter.parse(code);
		} catch (Exception e) {
			AppLog.printException(e);
			activity.runOnUiThread(() -> {
				Toast.makeText(activity, R.string.error_GenericError, Toast.LENGTH_SHORT).show();
				// With an open session, a bad scan echoes the unchanged session state so scanning
				// can go on; without one, the listener hears onFailed.
				if (sessionId >= 0) {
					listener.onItemParsed(count, index, sessionId, data);
				} else {
					listener.onFailed();
				}
			});
			return;
		}
		MedicationDbHelper db = MedicationDbHelper.getInstance(activity);

		// Without a session, every entry is looked up, the plan is tagged with userId, and the
		// plan and its entries are stored in one call.
		if (sessionId < 0) {
			for (MedicationEntry e : page.entries) {
				lookUp(e);
			}
			page.plan.setProfileId(userId);
			long planId = PlanXmlImporter.store(db, page.plan, page.entries);
			// A plan with a count of 0 or 1 is finished at once. Otherwise the new plan's id
			// becomes the sessionId and data starts as "<uuid>|<index>"; for example, page 1 of 3
			// of plan U gives "U|1".
			if (page.count <= 1) {
				activity.runOnUiThread(() -> listener.onItemSaved(planId, -1));
			} else {
				String newData = page.uuid + "|" + page.index;
				activity.runOnUiThread(() -> listener.onItemParsed(page.count, page.index, planId, newData));
			}
			return;
		}

		// The split limit of 2 keeps everything after the first '|' together: "U|1,2" gives ["U",
		// "1,2"] and then pages ["1", "2"]. Data without a '|' leaves the page list empty.
		String[] session = data.split("\\|", 2);
		List<String> pagesRead = new ArrayList<>(Arrays.asList(session.length > 1 ? session[1].split(",") : new String[0]));
		if (!session[0].equals(page.uuid) || pagesRead.contains(String.valueOf(page.index))) {
			// Another plan or a page already read: the session goes on unchanged.
			activity.runOnUiThread(() -> listener.onItemParsed(count, index, sessionId, data));
			return;
		}
		try {
			// Each entry is attached to the session's plan and inserted one by one.
			for (MedicationEntry e : page.entries) {
				lookUp(e);
				e.setPlanId(sessionId);
				db.insertMedication(e, false);
			}
		} catch (RuntimeException e) {
			AppLog.printException(e);
			activity.runOnUiThread(() -> listener.onFinished(sessionId));
			return;
		}
		pagesRead.add(String.valueOf(page.index));
		// Duplicates were turned away above, so the size counts distinct pages. For example, with
		// a count of 3 and "U|1,2", reading page 3 gives a size of 3 and so onItemSaved.
		if (pagesRead.size() >= page.count) {
			activity.runOnUiThread(() -> listener.onItemSaved(sessionId, -1));
		} else {
			// The page index is appended to the existing data: "U|1" becomes "U|1,2".
			String newData = data + "," + page.index;
			activity.runOnUiThread(() -> listener.onItemParsed(page.count, page.index, sessionId, newData));
		}
	}

	/**
	 * A medication given only by its PZN gets name, form, agents and strengths from the drug
	 * database; offline or unknown it keeps the PZN only.
	 */
	private void lookUp(MedicationEntry e) {
		// Only entries of type "M" with a non-blank PZN that are not unlocked are looked up.
		if ("M".equals(e.getType()) && AppUtils.isNotBlank(e.getPzn()) && !e.isUnlocked()) {
			// The returned status is ignored, so a failed lookup never stops the page from being
			// stored.
			fetchDrugDetails(activity, e);
		}
	}

	/**
	 * Base URL of the drug database: the setting "drug_db_base_url" (default preferences), else
	 * the string resource of that name.
	 */
	static String drugDbUrl(Context context) {
		// packageName + "_preferences" is the file that
		// PreferenceManager.getDefaultSharedPreferences uses, so a value put there through the
		// default preferences wins. Removing the key falls back to the resource.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString("drug_db_base_url", context.getString(R.string.drug_db_base_url));
	}

	/**
	 * Synchronous (call it off the main thread): fills e from the drug database entry
	 * of its PZN. Returns the HTTP status, or -1 when the server cannot be reached.
	 */
	public static int fetchDrugDetails(Context context, MedicationEntry e) {
		HttpURLConnection connection = null;
		try {
			// A null PZN makes URLEncoder throw inside the try, which gives -1.
			URL url = new URL(drugDbUrl(context) + "/drugs/" + URLEncoder.encode(e.getPzn(), "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			// Connecting and reading are each limited to 5 seconds; a timeout ends in the catch
			// and -1.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			int status = connection.getResponseCode();
			// Any status other than 200, such as 404, is returned without touching e.
			if (status != HttpURLConnection.HTTP_OK) {
				return status;
			}
			// A body that is not a JSON object also ends in -1, and fillEntry is not reached then.
			JSONObject json = new JSONObject(AppUtils.readStreamText(connection.getInputStream()));
			fillEntry(e, json);
			return status;
		} catch (Exception ex) {
			AppLog.printException(ex);
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies a drug database record into e. The PZN is kept when the record has none, while
	 * missing text fields become "" through optString. The form name prefers formText and then the
	 * catalog name for the form code; when neither exists it stays formText, possibly "". Agents
	 * and strengths are joined with newlines in the same order, so line n of one belongs to line n
	 * of the other: two agents give "A\nB" and "10 mg\n5 mg". The package size goes into the
	 * comment.
	 */
	static void fillEntry(MedicationEntry e, JSONObject json) {
		e.setPzn(json.optString("pzn", e.getPzn()));
		e.setDrugName(json.optString("name"));
		String form = json.optString("form");
		String formText = json.optString("formText");
		e.setFormCode(form);
		if (AppUtils.isNotBlank(formText) || PharmaCatalog.findForm(form) == null) {
			e.setForm(formText);
		} else {
			e.setForm(PharmaCatalog.findForm(form).getName());
		}
		List<String> agents = new ArrayList<>();
		List<String> strengths = new ArrayList<>();
		JSONArray array = json.optJSONArray("agents");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject agent = array.optJSONObject(i);
			agents.add(agent.optString("name"));
			strengths.add(agent.optString("strength"));
		}
		e.setActiveAgent(String.join("\n", agents));
		e.setStrength(String.join("\n", strengths));
		e.setComment(json.optString("packageSize"));
	}

	/**
	 * The outcomes of requestDrugDetails: status 200, status 404, and every other status including
	 * -1.
	 */
	public interface DrugCallback {
		void onSuccess(MedicationEntry e);

		void onNotFound(String pzn);

		void onFailure();
	}

	/**
	 * One row of a name search.
	 */
	public static class DrugItem {
		private final String pzn;
		private final String drugName;
		private final String packageSize;

		public DrugItem(String pzn, String drugName, String packageSize) {
			this.pzn = pzn;
			this.drugName = drugName;
			this.packageSize = packageSize;
		}

		public String getPzn() {
			return pzn;
		}

		public String getDrugName() {
			return drugName;
		}

		public String getPackageSize() {
			return packageSize;
		}

		/**
		 * Lookups go by PZN, so the PZN is the drug's id.
		 */
		public String getDrugId() {
			return pzn;
		}

		/**
		 * The drop-down writes this into the search field when a row is picked.
		 */
		@Override
		public String toString() {
			return drugName;
		}

		/**
		 * The keys here ("drugName") differ from the server's search record ("name"). A
		 * JSONException is only logged, so the result may be incomplete.
		 */
		public JSONObject toJsonObject() {
			JSONObject json = new JSONObject();
			try {
				json.put("pzn", pzn);
				json.put("drugName", drugName);
				json.put("packageSize", packageSize);
			} catch (JSONException e) {
				AppLog.printException(e);
			}
			return json;
		}
	}

	/**
	 * Shared by every helper because the field is static; the cached pool gives each request its
	 * own thread when none is idle.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Offline, the info dialog is shown on the UI thread and false is returned.
	 */
	public boolean ensureOnline() {
		// The dialog goes through runOnUiThread, so this may be called from any thread.
		if (AppUtils.isNetworkAvailable(activity)) {
			return true;
		}
		activity.runOnUiThread(() -> DialogHelper.showInfoDialog(activity));
		return false;
	}

	/**
	 * Fills e from the drug database by its PZN; with insert the entry is stored afterwards. The
	 * listener hears on the main thread: onItemSaved, or onFailed when nothing was found or the
	 * request failed (nothing is stored then; a toast tells it unless silent).
	 */
	public void loadDrugDetails(MedicationEntry e, boolean insert, boolean touchPlan, boolean silent, EntryListener listener) {
		executor.execute(() -> {
			int status = fetchDrugDetails(activity, e);
			if (status == HttpURLConnection.HTTP_OK) {
				// The database insert runs on the worker thread. Without insert, the entry's
				// existing id is reported.
				long id = insert ? MedicationDbHelper.getInstance(activity).insertMedication(e, touchPlan) : e.getEntryId();
				mainHandler.post(() -> listener.onItemSaved(id, e.getPosition()));
			} else {
				mainHandler.post(() -> {
					if (!silent) {
						// A 404 shows the "not found by PZN" message; every other failure,
						// including -1, shows the failed-request message.
						Toast.makeText(activity, status == HttpURLConnection.HTTP_NOT_FOUND ? R.string.section_did_not_find_using_pzn : R.string.failed_to_send_request, Toast.LENGTH_SHORT).show();
					}
					listener.onFailed();
				});
			}
		});
	}

	/**
	 * Fills a fresh entry carrying the given entry's PZN (the given one stays as it is)
	 * and reports on the main thread.
	 */
	public static void requestDrugDetails(Context context, MedicationEntry given, DrugCallback callback) {
		// The PZN is read before the worker starts, so onNotFound reports the PZN the caller gave.
		String pzn = given.getPzn();
		MedicationEntry e = new MedicationEntry();
		e.setPzn(pzn);
		executor.execute(() -> {
			int status = fetchDrugDetails(context, e);
			mainHandler.post(() -> {
				if (status == HttpURLConnection.HTTP_OK) {
					callback.onSuccess(e);
				} else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
					callback.onNotFound(pzn);
				} else {
					callback.onFailure();
				}
			});
		});
	}

	/**
	 * Drugs whose name holds the text. Always an ArrayList, empty on failure; delivered
	 * on the main thread.
	 */
	public static void searchPzn(Context context, String text, ApiCallback<List<DrugItem>> callback) {
		executor.execute(() -> {
			ArrayList<DrugItem> items = new ArrayList<>();
			HttpURLConnection connection = null;
			try {
				URL url = new URL(drugDbUrl(context) + "/drugs?name=" + URLEncoder.encode(text, "UTF-8"));
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				// A status other than 200 leaves the list empty without an error.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					JSONArray array = new JSONArray(AppUtils.readStreamText(connection.getInputStream()));
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						items.add(new DrugItem(o.optString("pzn"), o.optString("name"), o.optString("packageSize")));
					}
				}
			} catch (Exception ex) {
				AppLog.printException(ex);
				// Cleared so that rows parsed before a failure are not delivered.
				items.clear();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// Posted on every path, so the callback always runs exactly once.
			mainHandler.post(() -> callback.onResult(items));
		});
	}
}
