/*
 * Runs an embedded HTTP server on port 8080 that lets a browser read and change the app's patient
 * profiles, medication plans and medications, move backups and plan exports in and out, and load
 * the bundled web front end. serve first checks the access key, taken from a cookie or a query
 * parameter, then reports the client through the optional callback and dispatches. Paths under
 * /api go through routeApi, which strips the resource name and hands the rest to a per-resource
 * router. /favicon returns the app logo, and every other path is looked up among the packaged
 * assets. All routers share the database helper and the app preferences, read bodies through
 * readJsonBody, readBodyText or readBodyBytes, and answer through a small set of JSON and file
 * response helpers. Asynchronous app services are tied to the blocking request thread by waiting
 * on a FutureTask that the service callback runs, or by polling a result holder.
 */
package app.util;

import app.info.TrackInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.model.ClientSession;
import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;

import app.scan.ImportException;
import app.scan.PlanXmlImporter;
import app.scan.XmlImporter;

import app.backup.BackupManager;

import app.crypto.CryptoException;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import progress.ProgressManager;
import progress.ProgressTask;

import app.callback.ApiCallback;
import model.DosageUnit;
import app.data.ExtendedJsonObject;
import model.FormEntry;
import app.data.JsonArrayWrapper;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.ResponseException;

import app.editor.MedicationEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct it, optionally register a callback with setCallback, then call startServer; each
 * request is handled by serve on a NanoHTTPD worker thread, so everything below may run for
 * several requests at once.
 */
public class LocalHttpServer extends NanoHTTPD {
    private final Context context;
    /**
     * Singleton helper obtained once in the constructor and shared by all request threads.
     */
    private final MedicationDbHelper database;
    /**
     * Compared against every request's cookie or query parameter, and written verbatim into the
     * Set-Cookie header once a browser has presented it.
     */
    private final String accessKey;
    /**
     * May stay null; when set, it is told about each request that passed the key check, before
     * that request is dispatched.
     */
    private ApiCallback<ClientSession> callback;

    /** accessKey is the key of the address shown on the phone; a browser must bring it to be served. */
    public LocalHttpServer(Context context, String accessKey) {
        // The port is fixed here, but the socket is only bound when startServer is called.
        super(8080);
        this.context = context;
        this.database = MedicationDbHelper.getInstance(context);
        this.accessKey = accessKey;
    }

    /**
     * A null key is always rejected. Both strings are turned into UTF-8 bytes and compared with
     * MessageDigest.isEqual, so keys of different length or content give false. The field
     * accessKey must be non-null, or getBytes throws for any non-null key.
     */
    private boolean isAccessKey(String key) {
        return key != null && MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8), accessKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a numeric id from a path segment. The leading slash makes element 0 empty, so for
     * "/plan/12/meds" index 2 gives "12" and the result is 12. "current" gives -1 here, which
     * callers treat as no id.
     */
    private long pathLong(String path, int index){
        return pathLongOr(path, index, -1);
    }

    /**
     * "current" yields defaultValue. A segment that is missing (empty string) or not a number
     * makes parseLong throw; that is logged and -1 is returned, whatever defaultValue was.
     */
    private long pathLongOr(String path, int index, long defaultValue) {
        String pathSegment = pathSegment(path, index);
        if(pathSegment.equals("current")){
            return defaultValue;
        }
        try {
            return Long.parseLong(pathSegment);
        }catch (Exception e){ AppLog.printException(e); }
        return -1;
    }

    /**
     * String.split drops trailing empty strings, so "/plan/" splits into ["", "plan"] and index 2
     * returns "" rather than throwing. Any index past the end also yields "".
     */
    private String pathSegment(String path, int index){
        String[] parts = path.split("/");
        if(parts.length >= (index+1)){
            return parts[index];
        }
        return "";
    }

    /**
     * Receives the URI with "/api" already removed and picks a router by prefix. A branch that
     * leaves response null ends in an empty HTML 404. JSONException from routeProfiles is not
     * caught here, and serve turns it into a 500.
     */
    private Response routeApi(String path, final IHTTPSession httpServerRequest) throws JSONException {
        Response response = null;
        // "/profiles" must be tested before "/profile", because "/profiles..." also starts with
        // "/profile"; substring(9) removes exactly the 9 characters of "/profiles".
        if (path.startsWith("/profiles")) {
            response = routeProfiles(path.substring(9), httpServerRequest);
        } else if (path.startsWith("/profile")) {
            String pathSegment = pathSegment(path, 2);
            // "current" resolves to the profile stored in the preferences; any other segment must
            // be a number, otherwise pathLong gives -1 and the request gets a JSON 404.
            long profileId = (pathSegment.equals("current"))? AppPreferences.getInstance(context).getCurrentProfile() : pathLong(path, 2);
            if (profileId >= 0) {
                final Patient patient = database.getProfile(profileId);
                if (patient != null) {
                    // Removes "/profile/" plus the segment as it was written, so
                    // "/profile/current/plans" leaves "/plans" for routeProfile.
                    response = routeProfile(path.substring(("/profile/"+pathSegment).length()), httpServerRequest, patient);
                }else {
                    response = notFoundResponse();
                }
            }else {
                response = notFoundResponse();
            }
        } else if (path.startsWith("/plan")) {
            // A non-numeric or missing plan id leaves response null, so the request falls through
            // to the empty 404 at the end.
            long planId = pathLong(path, 2);
            if (planId >= 0) {
                MedicationPlan plan = database.getPlan(planId);
                // The prefix is rebuilt from the parsed id, so "/plan/7/export/pdf" leaves
                // "/export/pdf" for routePlan.
                response = plan == null ? notFoundResponse() : routePlan(path.substring(("/plan/"+planId).length()), httpServerRequest, plan);
            }
        } else if (path.startsWith("/med")) {
            long medicationEntryId = pathLong(path, 2);
            if (medicationEntryId >= 0) {
                MedicationEntry medicationEntry = database.getMedication(medicationEntryId);
                if (medicationEntry != null) {
                    MedicationEditor editor = new MedicationEditor(context, medicationEntry);
                    // Only "/med" is stripped, so the remainder still starts with the id;
                    // routeMedication chooses its action from the HTTP method alone.
                    response = routeMedication(path.substring("/med".length()), httpServerRequest, editor);
                }else {
                    response = notFoundResponse();
                }
            }else {
                response = notFoundResponse();
            }
        } else if(path.startsWith("/data")){
            response = routeData(path.substring("/data".length()), httpServerRequest);
        }else if(path.startsWith("/backup")) {
            response = routeBackup(path.substring("/backup".length()), httpServerRequest);
        }else if(path.startsWith("/task")) {
            response = routeTask(path.substring("/task".length()), httpServerRequest);
        }else if (path.startsWith("/config")) {
            // Returns fixed choice lists for the front end: the two category names, the catalog's
            // dosage forms as code, desc and name objects, and the unit names. A JSONException is
            // only logged, so a partly filled object is still sent.
            ExtendedJsonObject jsonObject = new ExtendedJsonObject();
            try {
                JsonArrayWrapper jsonArray = new JsonArrayWrapper();
                jsonArray.put(new MedicationCategory.PermanentCategory().toString());
                jsonArray.put(new MedicationCategory.AsNeededCategory().toString());
                jsonObject.put ("sectionSelection", jsonArray);
                jsonArray = new JsonArrayWrapper();
                for(FormEntry entry : PharmaCatalog.getForms()){
                    JSONObject node = new ExtendedJsonObject();
                    node.put("code", entry.getCode());
                    node.put("desc", entry.getDescription());
                    node.put("name", entry.getName());
                    jsonArray.put(node);
                }
                jsonObject.put("defaultForms", jsonArray);
                jsonArray = new JsonArrayWrapper();
                for(DosageUnit entry : PharmaCatalog.getUnits()){
                    jsonArray.put(entry.getName());
                }
                jsonObject.put("defaultUnits", jsonArray);
            } catch (JSONException e) {
                AppLog.printException(e);
            }
            response = jsonResponse(jsonObject);
        }
        // When AppUtils.isFeatureDisabled() is true, headers allowing any origin, any header and
        // the four methods are added to every API response.
        if (AppUtils.isFeatureDisabled()) {
            response.addHeader("Access-Control-Allow-Methods", "POST, GET, DELETE, PUT");
            response.addHeader("Access-Control-Allow-Headers", "*");
            response.addHeader("Access-Control-Allow-Origin", "*");
        }
        // Discard whatever is left of the request body.
        try {
            InputStream inputStream = httpServerRequest.getInputStream();
            // skip(available()) discards only the bytes already available without blocking. A read
            // failure becomes a RuntimeException, which serve turns into a 500.
            inputStream.skip(inputStream.available());
        } catch (IOException ioException) {
            throw new RuntimeException(ioException);
        }
        if (response != null) {
            return response;
        } else {
            // Reached when no prefix matched or a branch produced no response; the body is empty
            // HTML, unlike the JSON 404 from notFoundResponse.
            return NanoHTTPD.newFixedLengthResponse(
                    Status.NOT_FOUND, "text/html", "");
        }
    }

    /**
     * Maps a URI to an asset under html/dist, so "/app.css" opens "html/dist/app.css" and is typed
     * text/css. Only .css, .js and .svg get a looked-up type; everything else is sent as
     * text/html. A path without a leading slash returns null.
     */
    private Response serveStaticAsset(String path) {
        try {
            if(!path.startsWith("/")){
                return null;
            }
            InputStream inputStream = context.getAssets().open("html/dist" + path);

            String mimeType = "text/html";
            if (path.endsWith(".css")) {
                mimeType = NanoHTTPD.mimeTypes().get("css");
            }
            if (path.endsWith(".js")) {
                mimeType = NanoHTTPD.mimeTypes().get("js");
            }
            if (path.endsWith(".svg")) {
                mimeType = NanoHTTPD.mimeTypes().get("svg");
            }

            // The asset stream is sent chunked. The content-type header is also added explicitly,
            // with the same value.
            Response response = NanoHTTPD.newChunkedResponse(Status.OK, mimeType, inputStream);
            response.addHeader("content-type",mimeType );
            return response;
        } catch (IOException ioException) {
            AppLog.printException(ioException);
            // A missing asset is answered with a 303 redirect to the dashboard page instead of a
            // 404, so unknown URLs land on the front end.
            Response response = NanoHTTPD.newFixedLengthResponse(Status.REDIRECT_SEE_OTHER, "text/html","");
            response.addHeader("Location", "/dashboard.html");
            return response;
        }
    }

    /**
     * GET exports a backup file and streams it. POST imports the uploaded bytes and answers with
     * the JSON result of the task started by importBackupAsync. Only the first "password" value is
     * used; when it is absent, null is passed, for both export and import.
     */
    private Response routeBackup(String path, IHTTPSession httpServerRequest) {
        if(httpServerRequest.getMethod().equals(Method.GET)){
            Map<String, List<String>> parameters = httpServerRequest.getParameters();
            if(parameters.containsKey("password")){
                String password = parameters.get("password").get(0);
                File raw = new BackupManager(context).exportBackupFile(password);
                return serveDatabaseFile(raw);
            }else{
                File raw = new BackupManager(context).exportBackupFile(null);
                return serveDatabaseFile(raw);
            }
        }else if(httpServerRequest.getMethod().equals(Method.POST)){
            // The body is consumed as raw bytes and is never parsed as a form, so on import the
            // password has to come from the request parameters, not from the body.
            byte[] rawBytes = readBodyBytes(httpServerRequest);
            Map<String, List<String>> parameters = httpServerRequest.getParameters();
            if(parameters.containsKey("password")){
                String password = parameters.get("password").get(0);
                return serveTaskResult(new BackupManager(context).importBackupAsync(rawBytes, password));
            }else{
                return serveTaskResult(new BackupManager(context).importBackupAsync(rawBytes, null));
            }
        } else {
            return noContentOrNotAllowed();
        }
    }

    /**
     * Looks up drug data for "/pzn/<value>" (details for one code) or "/drugname/<value>" (search
     * by name). The value is segment 2 because the path still starts with a slash, e.g. "/pzn/123"
     * splits into ["", "pzn", "123"]. Unmatched subpaths, failed lookups and timeouts all end in a
     * JSON 404.
     */
    private Response routeData(String path, IHTTPSession httpServerRequest) {
        if (path.startsWith("/pzn")) {
            if (httpServerRequest.getMethod().equals(Method.GET)) {
                String pzn = pathSegment(path, 2);
                MedicationEntry medicationEntry = new MedicationEntry();
                medicationEntry.setPzn(pzn);
                try {
                    // The one-element array carries the result out of the anonymous callback. The
                    // FutureTask wraps a no-op and works as a one-shot latch: run() completes it
                    // and get() returns.
                    final MedicationEntry[] entry = new MedicationEntry[1];
                    FutureTask<Void> futureTask = new FutureTask<>(() -> {}, null);
                    DrugSearchHelper.requestDrugDetails(context, medicationEntry, new DrugSearchHelper.DrugCallback() {
                        @Override
                        public void onSuccess(MedicationEntry result) {
                            entry[0] = result;
                            // Every callback outcome runs the task, so a failure or an unknown
                            // code releases the waiting thread at once instead of after the full
                            // timeout.
                            futureTask.run();
                        }

                        @Override
                        public void onFailure() {
                            futureTask.run();
                        }

                        @Override
                        public void onNotFound(String name) {
                            futureTask.run();
                        }
                    });
                    // Blocks the request thread for at most 3 seconds. A TimeoutException is
                    // caught below and logged, and the request ends in the 404.
                    futureTask.get(3, java.util.concurrent.TimeUnit.SECONDS);
                    // A result counts as found only if at least one of drug name, form, active
                    // agent or strength is non-blank; an entry with all four blank is answered
                    // with a 404.
                    if(entry[0] != null && (AppUtils.isNotBlank(entry[0].getDrugName()) || AppUtils.isNotBlank(entry[0].getForm()) || AppUtils.isNotBlank(entry[0].getActiveAgent()) || AppUtils.isNotBlank(entry[0].getStrength()))){
                        ExtendedJsonObject jsonObject = new ExtendedJsonObject();
                        jsonObject.put("pzn", entry[0].getPzn());
                        jsonObject.put("drugName", entry[0].getDrugName());
                        jsonObject.put("form", entry[0].getForm());
                        jsonObject.put("activeAgent", entry[0].getActiveAgent());
                        jsonObject.put("strength", entry[0].getStrength());
                        return jsonResponse(jsonObject);
                    }
                }catch (InterruptedException | ExecutionException | java.util.concurrent.TimeoutException | JSONException e){
                    AppLog.printException(e);
                }
            }else{
                return noContentOrNotAllowed();
            }
        }else if (path.startsWith("/drugname")) {
            if (httpServerRequest.getMethod().equals(Method.GET)) {
                String name = pathSegment(path, 2);
                try {
                    final ArrayList<DrugSearchHelper.DrugItem> items = new ArrayList<>();
                    FutureTask<Void> futureTask = new FutureTask<>(() -> {}, null);
                    // The callback replaces the list contents and then releases the waiting
                    // thread; if it never comes within 3 seconds, the catch below logs the timeout
                    // and a 404 follows.
                    DrugSearchHelper.searchPzn(context, name, resultList -> {
                        items.clear();
                        items.addAll(resultList);
                        futureTask.run();
                    });
                    futureTask.get(3, java.util.concurrent.TimeUnit.SECONDS);
                    // Each search hit is turned into JSON by its own toJsonObject; an empty result
                    // gives an empty JSON array with status 200.
                    JsonArrayWrapper jsonArray = new JsonArrayWrapper();

                    for(DrugSearchHelper.DrugItem item : items){
                        jsonArray.put(item.toJsonObject());
                    }
                    return jsonArrayResponse(jsonArray);
                }catch (InterruptedException | ExecutionException | java.util.concurrent.TimeoutException e){
                    AppLog.printException(e);
                }
            }else{
                 return noContentOrNotAllowed();
            }
        }
        return notFoundResponse();
    }

    /**
     * Exports one plan in the format named by the next path segment: a PDF, optionally
     * password-protected, the athina bytes, the bmp XML, or the backup XML wrapped in JSON. Only
     * GET is accepted for each format.
     */
    private Response routeExport(String path, IHTTPSession httpServerRequest, MedicationPlan plan) {
        if (path.startsWith("/pdf")) {
            if (httpServerRequest.getMethod().equals(Method.GET)) {
                String password = httpServerRequest.getParameters().containsKey("password") ? httpServerRequest.getParameters().get("password").get(0) : null;
                // The one-element array lets the generator callback hand the finished file back to
                // this thread, which polls it every 100 ms.
                final File[] file = new File[]{null};
                PdfReportGenerator generator = new PdfReportGenerator(context, plan.getPlanId(), result -> file[0] = result.getFile());
                generator.generateNow();
                // Wait until the generator has delivered the report file.
                while (file[0] == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interruptedException) {
                    }
                }
                File downloadFile;
                if (AppUtils.isNotBlank(password)) {
                    try {
                        // With a password, the report is encrypted into a fixed file name in the
                        // PDF directory. Any earlier copy is deleted first, and an encryption
                        // IOException is answered with a 404.
                        downloadFile = new File(AppUtils.pdfDirectory(context), "export_with_password.pdf");
                        downloadFile.delete();
                        PdfUtils.encryptFile(file[0], downloadFile, password);
                    } catch (IOException ioException) {
                        AppLog.printException(ioException);
                        return notFoundResponse();
                    }
                } else {
                    downloadFile = file[0];
                }
                return servePdf(downloadFile);
            }else{
                return noContentOrNotAllowed();
            }
        } else if (path.startsWith("/athina")) {
            if (httpServerRequest.getMethod().equals(Method.GET)) {
                String password = httpServerRequest.getParameters().containsKey("password") ? httpServerRequest.getParameters().get("password").get(0) : null;
                try {
                    // Without a "password" parameter null is passed to exportBytes. A
                    // CryptoException is logged and answered with a 404.
                    byte[] bytes = plan.exportBytes(context, password);
                    return NanoHTTPD.newChunkedResponse(Status.OK, "application/xml", new ByteArrayInputStream(bytes));
                } catch (CryptoException cryptoException) {
                    AppLog.printException(cryptoException);
                    return notFoundResponse();
                }
            }else{
                return noContentOrNotAllowed();
            }
        } else if (path.startsWith("/bmp-xml")) {
            if (httpServerRequest.getMethod().equals(Method.GET)) {
                // Plain XML from the plan and its entries; this format takes no password.
                String xml = plan.toXmlWithEntries(context);
                return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/xml", xml);
            }else{
                return noContentOrNotAllowed();
            }
        } else if (path.startsWith("/backup-xml")) {
            if (httpServerRequest.getMethod().equals(Method.GET)) {
                try {
                    // Unlike the other formats, the backup XML is sent as the "xml" string inside
                    // a JSON object marked success true.
                    ExtendedJsonObject jsonObject = new ExtendedJsonObject();
                    jsonObject.put("success", true);
                    jsonObject.put("xml", BackupManager.exportPlanXml(context, plan));
                    return jsonResponse(jsonObject);
                }catch (JSONException jsonException){
                    return notFoundResponse();
                }
            }else{
                return noContentOrNotAllowed();
            }
        } else {
            return notFoundResponse();
        }
    }

    /**
     * Imports a plan for the given profile from a POST body in one of three formats. Each format
     * yields a plan id where -1 means the import failed and gets a 404; on success the stored plan
     * is read back by that id and returned as JSON. The title comes from the "title" parameter and
     * defaults to "".
     */
    private Response routeImport(String path, IHTTPSession httpServerRequest, Patient patient) {
        if (httpServerRequest.getMethod().equals(Method.POST)) {
            long planId = -1;
            if(path.startsWith("/athina")){
                Map<String, List<String>> parameters = httpServerRequest.getParameters();
                String importTitle = parameters.containsKey("title") ? parameters.get("title").get(0) : "";
                byte[] fileBytes = readBodyBytes(httpServerRequest);
                String content = null;
                // With a password, the body is decrypted by AesCipher; a CryptoException is logged
                // and content stays null. Without one, the body is decoded as UTF-8.
                if (parameters.containsKey("password")) {
                    String password = parameters.get("password").get(0);
                    try {
                        AesCipher encryptor = new AesCipher(password);
                        content = encryptor.decryptToString(fileBytes);
                    } catch (CryptoException cryptoException) {
                        AppLog.printException(cryptoException);
                    }
                } else {
                    content = new String(fileBytes, StandardCharsets.UTF_8);
                }
                // result starts at -1 and is overwritten with the plan id by applyUpdate. The
                // FutureTask wraps a no-op with a placeholder plan and only serves as the signal
                // that the importer has called back.
                final long [] result =new long[]{-1};
                try {
                    FutureTask<MedicationPlan> futureTask = new FutureTask<>(() -> {}, new MedicationPlan());
                    XmlImporter.getInstance().importXml(context, content, plan -> applyUpdate(futureTask, patient, importTitle, result, plan));
                    // Waits at most 3 seconds. If the callback has not stored an id by then,
                    // result stays -1 and the request gets a 404.
                    futureTask.get(3, java.util.concurrent.TimeUnit.SECONDS);
                }catch (ExecutionException | InterruptedException | java.util.concurrent.TimeoutException |
                        ImportException importException){
                    AppLog.printException(importException);
                }
                planId = result[0];
                if (planId == -1) {
                    return notFoundResponse();
                }
            } else if (path.startsWith("/bmp-xml")) {
                Map<String, List<String>> parameters = httpServerRequest.getParameters();
                String importTitle = parameters.containsKey("title") ? parameters.get("title").get(0) : "";
                byte[] fileBytes = readBodyBytes(httpServerRequest);
                String content = new String(fileBytes, StandardCharsets.UTF_8);
                final long [] result =new long[]{-1};
                try{
                    FutureTask<MedicationPlan> futureTask = new FutureTask<>(() -> {}, new MedicationPlan());
                    // Same bridge as the athina import, but using the PlanXmlImporter callback and
                    // applyImportedUpdate.
                    PlanXmlImporter.getInstance().importPlan(context, content, new PlanXmlImporter.ImportCallback() {
                        @Override
                        public void onImportComplete(MedicationPlan plan) {
                            applyImportedUpdate(futureTask, patient, importTitle, result, plan);
                        }
                    });
                    futureTask.get(3, java.util.concurrent.TimeUnit.SECONDS);
                }catch (ExecutionException | InterruptedException | java.util.concurrent.TimeoutException |
                        ImportException importException){
                    AppLog.printException(importException);
                }
                planId = result[0];
                if (planId == -1) {
                    return notFoundResponse();
                }
            }else if(path.startsWith("/plan-backup-xml")){
                byte[] fileBytes = readBodyBytes(httpServerRequest);
                String content = new String(fileBytes, StandardCharsets.UTF_8);
                // This import is synchronous and ties the plan to the profile directly through its
                // id, returning -1 on failure.
                planId = BackupManager.importPlanXml(context, content, patient.getId());
                if (planId == -1) {
                    return notFoundResponse();
                }
            }else{
                return notFoundResponse();
            }
            return jsonResponse(database.getPlan(planId).toJson());
        }else{
            return noContentOrNotAllowed();
        }
    }

    /**
     * The editor already wraps the medication picked by routeApi, so the path is not inspected;
     * GET, PUT and DELETE act on that entry.
     */
    private Response routeMedication(String path, IHTTPSession httpServerRequest, MedicationEditor editor) {
        if (httpServerRequest.getMethod().equals(Method.GET)) {
            return jsonResponse(editor.toJson());
        } else if (httpServerRequest.getMethod().equals(Method.PUT)) {
            ExtendedJsonObject jsonObject = readJsonBody(httpServerRequest);
            if (jsonObject != null) {
                // The JSON is applied to the editor and the reply is re-read from the database by
                // id, so it shows the stored state. An editor that is not valid afterwards gets a
                // 404.
                editor.updateFromJson(jsonObject);
                if (editor.isValid()) {
                    long medicationId = editor.getMedicationId();
                    return jsonResponse(database.getMedication(medicationId).toJson());
                } else {
                    return notFoundResponse();
                }
            } else {
                return notFoundResponse();
            }
        } else if (httpServerRequest.getMethod().equals(Method.DELETE)) {
            // The entry is fetched again by the editor's id and passed to deleteMedication, after
            // which a plain success object is returned.
            database.deleteMedication(database.getMedication(editor.getMedicationId()));
            return successResponse();
        } else {
            return noContentOrNotAllowed();
        }
    }

    /**
     * Handles subresources of one profile (image, plans, import) and, for any other path, GET, PUT
     * and DELETE on the profile itself. /image answers every method and returns a 404 when no
     * bitmap loads from the profile's image path.
     */
    private Response routeProfile(String path, IHTTPSession httpServerRequest, Patient profile) {
        if (path.startsWith("/image")) {
            Bitmap bitmap = BitmapLoader.loadBitmap(context, profile.getImagePath());
            return bitmap == null ? notFoundResponse() : serveWebpBitmap(bitmap);
        } else if (path.startsWith("/plans")) {
            if (httpServerRequest.getMethod().equals(Method.GET)) {
                List<MedicationPlan> plans;
                Map<String, List<String>> parameters = httpServerRequest.getParameters();
                boolean useArchived = false;
                if (parameters.containsKey("archived")) {
                    // Only the first "archived" value counts, and it matches "true" in any letter
                    // case; a missing parameter lists the active plans.
                    useArchived = parameters.get("archived").get(0).toLowerCase(Locale.GERMAN).equals("true");
                }
                if (useArchived) {
                    plans = database.getArchivedPlans(profile.getId());
                } else {
                    plans = database.getActivePlans(profile.getId());
                }

                JsonArrayWrapper jsonArray = new JsonArrayWrapper();
                for (MedicationPlan plan : plans) {
                    jsonArray.put(plan.toJsonSummary());
                }
                return jsonArrayResponse(jsonArray);
            } else if (httpServerRequest.getMethod().equals(Method.POST)) {
                ExtendedJsonObject jsonObject = readJsonBody(httpServerRequest);
                if (jsonObject != null) {
                    // A plan created through the browser is always locked and bound to this
                    // profile. The creator fields are filled from the saved pharmacy info when
                    // there is any, and the patient data are copied in before validation; an
                    // invalid plan is not inserted and gets a 404.
                    MedicationPlan newPlan = MedicationPlan.fromJson(jsonObject);
                    TrackInfo pharmacyInfo = AppPreferences.getInstance(context).loadPharmacyInfo();
                    newPlan.setProfileId(profile.getId());
                    newPlan.setLocked(true);
                    if (pharmacyInfo != null) {
                    newPlan.setCreatorName(pharmacyInfo.getName());
                    newPlan.setCreatorPhone(pharmacyInfo.getPhone());
                    newPlan.setCreatorMail(pharmacyInfo.getEmail());
                    newPlan.setCreatorStreet(pharmacyInfo.getStreet());
                    newPlan.setCreatorPLZ(pharmacyInfo.getPostalCode());
                    newPlan.setCreatorTown(pharmacyInfo.getCity());
                    }
                    newPlan.applyPatient(profile);
                    newPlan.markUpdated();
                    if (newPlan.isValid()) {
                        // The inserted row is read back by its new id, so the reply carries values
                        // assigned by the database.
                        long planId = database.insertPlan(newPlan);
                        return jsonResponse(database.getPlan(planId).toJson());
                    } else {
                        return notFoundResponse();
                    }
                } else {
                    return notFoundResponse();
                }
            } else {
                return noContentOrNotAllowed();
            }
        }else if(path.startsWith("/import")){
            return routeImport(path.substring("/import".length()), httpServerRequest, profile);
        } else if (httpServerRequest.getMethod().equals(Method.GET)) {
            return jsonResponse(profile.toJson());
        } else if (httpServerRequest.getMethod().equals(Method.PUT)) {
            ExtendedJsonObject jsonObject = readJsonBody(httpServerRequest);
            if (jsonObject != null) {
                // A demo profile is never changed: a PUT to it gets a 404 even with valid JSON.
                if (!profile.isDemoProfile()) {
                    Patient updatedProfile = Patient.fromJson(jsonObject);
                    if (updatedProfile.isValid()) {
                        // The parsed profile carries no id of its own, so the existing id is
                        // copied in so that updateProfile changes this row; the reply is read back
                        // from the database.
                        updatedProfile.setId(profile.getId());
                        database.updateProfile(updatedProfile);
                        return jsonResponse(database.getProfile(updatedProfile.getId()).toJson());
                    } else {
                        return notFoundResponse();
                    }
                } else {
                    return notFoundResponse();
                }
            } else {
                return notFoundResponse();
            }
        } else if (httpServerRequest.getMethod().equals(Method.DELETE)) {
            long profileId = profile.getId();
            boolean deletion = database.deleteProfile(profileId);
            if (deletion) {
                // The current-profile choice is repaired only when the deleted profile was the
                // current one, and the replacement id is looked up after the delete.
                if (AppPreferences.getInstance(context).getCurrentProfile() == profileId) {
                    AppPreferences.getInstance(context).setCurrentProfile(database.getLastProfileId());
                }
                return successResponse();
            } else {
                return notFoundResponse();
            }
        }else {
            return noContentOrNotAllowed();
        }
    }

    /**
     * Handles the medications list of one plan, export, unlock and copy, and GET, PUT and DELETE
     * on the plan itself. Subpaths are tested before methods, so a GET to "/meds" lists
     * medications rather than returning the plan.
     */
    private Response routePlan(String path, IHTTPSession httpServerRequest, MedicationPlan plan) {
        if (path.startsWith("/meds")) {
            if (httpServerRequest.getMethod().equals(Method.POST)) {
                ExtendedJsonObject jsonObject = readJsonBody(httpServerRequest);
                if (jsonObject != null) {
                    MedicationEntry medicationEntry = MedicationEntry.fromJson(jsonObject);
                    medicationEntry.setPlanId(plan.getPlanId());
                    // A new medication is inserted only if it is active and the plan is neither
                    // locked nor archived; otherwise nothing is stored and the reply is a 404.
                    if (medicationEntry.isActive() && !plan.isLockedFlag() && !plan.isArchived()) {
                        long medicationId = database.insertMedication(medicationEntry, true);
                        return jsonResponse(database.getMedication(medicationId).toJson());
                    } else {
                        return notFoundResponse();
                    }
                } else {
                    return notFoundResponse();
                }
            } else if (httpServerRequest.getMethod().equals(Method.GET)) {
                List<MedicationEntry> medicationEntries;
                Map<String, List<String>> parameters = httpServerRequest.getParameters();
                boolean onlyshowPausedMeds = false;
                if (parameters.containsKey("paused")) {
                    onlyshowPausedMeds = parameters.get("paused").get(0).toLowerCase(Locale.GERMAN).equals("true");
                }
                medicationEntries = database.getAllMeds(plan.getPlanId());

                JsonArrayWrapper jsonArray = new JsonArrayWrapper();
                try {
                    String currentTitle = "";
                    JSONObject node = new ExtendedJsonObject();
                    JSONArray entries = new JSONArray();
                    node.put("title", currentTitle);
                    node.put("medications", entries);
                    // Group the visible medications into sections by their title.
                    for (MedicationEntry medicationEntry : medicationEntries) {
                        if(medicationEntry.isVisible() && !medicationEntry.isSectionHeader()){
                            if (!medicationEntry.getSectionTitle().equals(currentTitle)) {
                                if(entries.length() > 0){
                                    // The section in progress is emitted only if it holds entries,
                                    // which drops the empty starting section when the first
                                    // medication has a title.
                                    jsonArray.put(node);
                                }
                                currentTitle = medicationEntry.getSectionTitle();
                                node = new ExtendedJsonObject();
                                entries = new JSONArray();
                                node.put("title", currentTitle);
                                node.put("medications", entries);
                            }
                            // entries was already put into node, and JSONArray holds it by
                            // reference, so medications added afterwards still show up in the
                            // output.
                            entries.put(medicationEntry.toJson());
                        }
                    }
                    // The last section is always added, so a plan without visible medications
                    // yields [{"title":"","medications":[]}].
                    jsonArray.put(node);
                } catch (JSONException jsonException) {
                    AppLog.printException(jsonException);
                }

                return jsonArrayResponse(jsonArray);
            }else{
                return noContentOrNotAllowed();
            }
        } else if(path.startsWith("/export")){
            return routeExport(path.substring("/export".length()), httpServerRequest, plan);
        } else if((path.startsWith("/unlock") || path.startsWith("/copy"))){
            if (httpServerRequest.getMethod().equals(Method.POST)) {
                // Both paths duplicate the plan and return the new copy; the flag passed says
                // whether the path was /unlock.
                long planId = database.duplicatePlan(plan.getPlanId(), path.startsWith("/unlock"));
                return jsonResponse(database.getPlan(planId).toJson());
            }else{
                return noContentOrNotAllowed();
            }
        }else if (httpServerRequest.getMethod().equals(Method.GET)){
            return jsonResponse(plan.toJson());
        } else if (httpServerRequest.getMethod().equals(Method.PUT)) {
            ExtendedJsonObject jsonObject = readJsonBody(httpServerRequest);
            if (jsonObject != null) {
                // The archived flag is written to the database right after loading the JSON and
                // before the validity check, so it is stored even when an invalid plan gets a 404
                // and the rest is not saved.
                plan.loadFromJson(jsonObject);
                database.setPlanArchived(plan.getPlanId(), plan.isArchived());
                if (plan.isValid()) {
                    database.updatePlan(plan, true);
                    return jsonResponse(database.getPlan(plan.getPlanId()).toJson());
                } else {
                    return notFoundResponse();
                }
            } else {
                return notFoundResponse();
            }
        } else if (httpServerRequest.getMethod().equals(Method.DELETE)) {
            boolean deletion = database.deletePlan(plan.getPlanId());
            if (deletion) {
                return successResponse();
            } else {
                return notFoundResponse();
            }
        } else {
            return noContentOrNotAllowed();
        }
    }


    /**
     * path is what follows "/profiles". GET and POST are tested before the subpath, so a GET to
     * any subpath lists all profiles. A new profile becomes the current one, and "PUT /select"
     * with a body like {"id": 3} switches the current profile to 3.
     */
    private Response routeProfiles(String path, IHTTPSession httpServerRequest) throws JSONException {
        if (httpServerRequest.getMethod().equals(Method.GET)) {
            List<Patient> profiles = database.getAllProfiles();
            JsonArrayWrapper jsonArray = new JsonArrayWrapper();
            for (Patient profile : profiles) {
                jsonArray.put(profile.toJson());
            }

            return jsonArrayResponse(jsonArray);
        } else if (httpServerRequest.getMethod().equals(Method.POST)) {
            Patient newProfile = Patient.fromJson(readJsonBody(httpServerRequest));
            if (newProfile.isValid()) {
                long profileId = database.insertProfile(newProfile);
                AppPreferences.getInstance(context).setCurrentProfile(profileId);
                return jsonResponse(database.getProfile(profileId).toJson());
            } else {
                return notFoundResponse();
            }
        } else if (path.startsWith("/select") && httpServerRequest.getMethod().equals(Method.PUT)) {
            JSONObject jsonObject = readJsonBody(httpServerRequest);
            // getLong throws a JSONException when "id" is missing; it propagates through routeApi
            // to serve, which answers with a 500.
            long patientId = jsonObject.getLong("id");
            Patient profile = database.getProfile(patientId);

            if(profile != null){
                AppPreferences.getInstance(context).setCurrentProfile(patientId);
                return jsonResponse(profile.toJson());
            }else{
                return notFoundResponse();
            }
        }else{
            return noContentOrNotAllowed();
        }
    }

    /**
     * path is "/<taskId>", which splits into ["", taskId], so the id is segment 1. A known task is
     * waited on with await(20000) before its result is returned; an unknown id gets a 404.
     */
    private Response routeTask(String path, IHTTPSession httpServerRequest) {
        if (httpServerRequest.getMethod().equals(Method.GET)) {
            String taskId = pathSegment(path, 1);

            ProgressTask handle = ProgressManager.getInstance().find(taskId);
            if (handle!=null) {
                handle.await(20000);
                return serveTaskResult(handle);
            }else {
                return notFoundResponse();
            }
        } else {
            return noContentOrNotAllowed();
        }
    }

    /**
     * Callback for the athina import. It completes futureTask first, which releases the request
     * thread waiting in get, and only then binds the plan to the patient, sets the requested
     * title, saves it and stores the plan id in result[0].
     */
    private void applyUpdate(FutureTask<MedicationPlan> futureTask, Patient patient, String importTitle, long [] result, MedicationPlan plan) {
        futureTask.run();
        plan.setProfileId(patient.getId());
        plan.setTitle(importTitle);
        database.updatePlan(plan, false);
        result[0] = plan.getPlanId();
    }

    /**
     * Same steps as applyUpdate, used as the callback of the bmp-xml import.
     */
    private void applyImportedUpdate(FutureTask<MedicationPlan> futureTask, Patient patient, String importTitle, long [] result, MedicationPlan plan) {
        futureTask.run();
        plan.setProfileId(patient.getId());
        plan.setTitle(importTitle);
        database.updatePlan(plan, false);
        result[0] = plan.getPlanId();
    }

    private Response servePdf(File file) {
        return serveFile(file, "application/pdf");
    }

    /**
     * Sends whatever getResult() holds when it is called; this method does not wait for the task.
     */
    private Response serveTaskResult(ProgressTask handle){
        return jsonResponse(handle.getResult());
    }

    /**
     * Backup files are sent with the app-specific MIME type application/pappdb.
     */
    private Response serveDatabaseFile(File file) {
        return serveFile(file, "application/pappdb");
    }

    /**
     * Compresses the bitmap to WEBP at quality 80 in memory and streams the bytes back as
     * image/webp.
     */
    private Response serveWebpBitmap(Bitmap bitmap) {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, ostream);
        byte[] bitmapData = ostream.toByteArray();
        ByteArrayInputStream streamIn = new ByteArrayInputStream(bitmapData);
        return NanoHTTPD.newChunkedResponse(Status.OK, "image/webp", streamIn);
    }

    /**
     * Used by all routers for every kind of failure: not found, invalid input or a failed import.
     * The reply is {"success":false} with status 404.
     */
    private Response notFoundResponse() {
        ExtendedJsonObject jsonObject = new ExtendedJsonObject();
        try {
            jsonObject.put("success", false);
        }catch (JSONException jsonException){
            AppLog.printException(jsonException);
        }
        return jsonResponseWithStatus(Status.NOT_FOUND, jsonObject);
    }

    /**
     * A missing or unreadable file is logged and answered with the JSON 404 instead of an error
     * status.
     */
    private Response serveFile(File file, String mimeType) {
        try {
            return NanoHTTPD.newChunkedResponse(Status.OK, mimeType, new FileInputStream(file));
        } catch (FileNotFoundException fileNotFoundException) {
            AppLog.printException(fileNotFoundException);
            return notFoundResponse();
        }
    }

    private Response jsonArrayResponse(JsonArrayWrapper jsonArray) {
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", jsonArray.toString());
    }

    private Response jsonResponse(ExtendedJsonObject jsonObject) {
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", jsonObject.toString());
    }

    private Response jsonResponseWithStatus(Status status, ExtendedJsonObject jsonObject) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", jsonObject.toString());
    }

    /**
     * Returns an empty reply without a MIME type: 204 when AppUtils.isFeatureDisabled() is true,
     * the same switch that adds the allow-any-origin headers, otherwise 405.
     */
    private Response noContentOrNotAllowed() {
        return NanoHTTPD.newFixedLengthResponse(
                AppUtils.isFeatureDisabled() ? Status.NO_CONTENT : Status.METHOD_NOT_ALLOWED,
                null, null
        );
    }

    /**
     * {"success":true} with status 200, the reply of the DELETE handlers.
     */
    private Response successResponse() {
        ExtendedJsonObject jsonObject = new ExtendedJsonObject();
        try {
            jsonObject.put("success", true);
        }catch (JSONException jsonException){
            AppLog.printException(jsonException);
        }
        return jsonResponse(jsonObject);
    }

    /**
     * Returns null when the body is not valid JSON, an empty body included. Most callers answer
     * null with a 404, but routeProfiles passes it on to Patient.fromJson or dereferences it.
     */
    ExtendedJsonObject readJsonBody(IHTTPSession httpServerRequest) {
        try {
            String postData = readBodyText(httpServerRequest);
            return new ExtendedJsonObject(postData);
        }catch (JSONException jsonException){
            AppLog.printException(jsonException);
        }
        return null;
    }

    byte[] readBodyBytes(IHTTPSession httpServerRequest) {
        // NanoHTTPD stores header names in lower case. A missing Content-Length makes parseInt
        // throw a NumberFormatException outside the try, which serve turns into a 500.
        int contentLength = Integer.parseInt(httpServerRequest.getHeaders().get("content-length"));
        byte[] buffer = new byte[contentLength];
        int read = 0;
        try {
            InputStream inputStream = httpServerRequest.getInputStream();
            // Reads until the buffer holds Content-Length bytes, advancing the offset by each
            // chunk read. Any exception is logged, and the buffer is returned with the bytes not
            // yet read left as zeros.
            while (read < contentLength) {
                read += inputStream.read(buffer, read, contentLength - read);
            }
        } catch (Exception e) {
            AppLog.printException(e);
        }
        return buffer;
    }

    String readBodyText(IHTTPSession httpServerRequest) {
        String postData = "";
        Map<String, String> postFiles = new HashMap<>();
        try {
            // parseBody puts a raw POST body, one that is not form data, under "postData", and a
            // PUT body into a temporary file whose path is stored under "content"; a parse error
            // is only logged.
            httpServerRequest.parseBody(postFiles);
        } catch (IOException | ResponseException exception) {
            AppLog.printException(exception);
        }
        // The body is either passed inline or stored in a temporary file.
        if (postFiles.get("postData") != null) {
            postData = postFiles.get("postData");
        } else if (postFiles.get("content") != null) {
            File file = new File(postFiles.get("content"));
            postData = AppUtils.readFileText(file);
        }
        // When neither key is present, an empty string is returned, which readJsonBody turns into
        // null.
        return postData;
    }

    @Override
    public Response serve(IHTTPSession request) {
        // Only a browser that opened the address shown on the phone is served: the key in that
        // address is kept as a cookie, which each further request brings.
        if (!isAccessKey(request.getCookies().read("key"))) {
            // A request without a valid cookie may still bring the key as the "key" query
            // parameter; a missing or wrong key gets an empty 403.
            List<String> key = request.getParameters().get("key");
            if (key == null || !isAccessKey(key.get(0))) {
                return NanoHTTPD.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "");
            }
            // A correct parameter is not served directly: the reply sets the cookie and redirects
            // to the dashboard, so later requests pass the cookie check above.
            Response response = NanoHTTPD.newFixedLengthResponse(Status.REDIRECT_SEE_OTHER, "text/html", "");
            response.addHeader("Set-Cookie", "key=" + accessKey + "; Path=/; HttpOnly; SameSite=Strict");
            response.addHeader("Location", "/dashboard.html");
            return response;
        }
        // Runs only for requests that passed the key check, before any routing.
        if (callback != null) callback.onResult(ClientSession.fromRequest(request));
        try {
            String path = request.getUri();
            if (path.startsWith("/api")) {
                // Removing the 4 characters of "/api" turns "/api/plan/3" into "/plan/3" for
                // routeApi.
                return routeApi(request.getUri().substring(4), request);
            } else if (path.startsWith("/favicon")) {
                // The logo is decoded from the app resources on every favicon request and sent as
                // WEBP.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.apparent_logo_circle);
                return serveWebpBitmap(bitmap);
            } else {
                return serveStaticAsset(request.getUri());
            }
        } catch (Exception exception) {
            AppLog.printException(exception);
            // Any exception thrown while routing ends here. The body sets success to the string
            // "false", where the other replies use a boolean.
            JSONObject jsonObject = new ExtendedJsonObject();
            try {
                jsonObject.put("success", "false");
            } catch (JSONException jsonException) {
                AppLog.printException(jsonException);
            }
            Response response = NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json", jsonObject.toString());
            if (AppUtils.isFeatureDisabled()) {
                // With the feature switch on, an OPTIONS request that ends in an exception is
                // answered with 200 instead of 500, and CORS headers are added in both cases.
                if (request.getMethod().equals(Method.OPTIONS)) {
                    response = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", jsonObject.toString());
                }
                response.addHeader("Access-Control-Allow-Methods", "POST, GET, DELETE, PUT");
                response.addHeader("Access-Control-Allow-Headers", "*");
                response.addHeader("Access-Control-Allow-Origin", "*");
            }
            return response;
        }
    }

    /**
     * Replaces any earlier callback; passing null stops the notifications.
     */
    public void setCallback(ApiCallback<ClientSession> callback) {
        this.callback = callback;
    }

    public void startServer() throws IOException {
        // NanoHTTPD's start(int) takes the socket read timeout in milliseconds, so an idle
        // connection is dropped after 10 seconds.
        super.start(10 * 1000);
    }
}
