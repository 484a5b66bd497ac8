// Stand-in for the interaction-check server behind InteractionChecker (known PZNs, contingent, check); data in interactions.json.
package servers;

import fi.iki.elonen.NanoHTTPD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /check/known {"pzns":[…]}: the PZNs the file knows and the contingent.
 * POST /check {"pzns":[…]}: uses one of the global contingent (409 when none is left) and returns
 * one interaction per pair of medications whose substances form a recorded pair, one monograph
 * per substance in two or more medications, and the unknown PZNs. PZNs are echoed as sent.
 */
public class InteractionServer {
    private final JSONObject data;
    private final JSONObject contingent;
    private final NanoHTTPD http;
    private int global;

    public InteractionServer(int port, String json) throws Exception {
        data = new JSONObject(json);
        contingent = data.getJSONObject("contingent");
        global = contingent.getInt("global");
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return InteractionServer.this.serve(session);
            }
        };
    }

    /**
     * A running server on 127.0.0.1:port with the data of interactions.json.
     */
    public static InteractionServer start(int port) throws Exception {
        return start(port, DrugDbServer.readData(InteractionServer.class, "interactions.json"));
    }

    /**
     * With the given data instead of the file's (e.g. another contingent).
     */
    public static InteractionServer start(int port, String json) throws Exception {
        InteractionServer server = new InteractionServer(port, json);
        server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public void stop() {
        http.stop();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("interaction-check stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "8092"));
        Thread.currentThread().join();
    }

    private NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            if (session.getMethod() != NanoHTTPD.Method.POST) {
                return DrugDbServer.json(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED, "{}");
            }
            Map<String, String> body = new HashMap<>();
            session.parseBody(body);
            JSONArray pzns = new JSONObject(body.get("postData")).getJSONArray("pzns");
            if (session.getUri().equals("/check/known")) {
                return DrugDbServer.json(NanoHTTPD.Response.Status.OK, known(pzns).toString());
            }
            if (session.getUri().equals("/check")) {
                synchronized (this) {
                    if (global <= 0) {
                        return DrugDbServer.json(NanoHTTPD.Response.Status.CONFLICT, "{}");
                    }
                    global--;
                }
                return DrugDbServer.json(NanoHTTPD.Response.Status.OK, check(pzns).toString());
            }
            return DrugDbServer.json(NanoHTTPD.Response.Status.NOT_FOUND, "{}");
        } catch (Exception e) {
            return DrugDbServer.json(NanoHTTPD.Response.Status.INTERNAL_ERROR, "{}");
        }
    }

    private JSONObject drug(String pzn) {
        JSONObject drugs = data.optJSONObject("drugs");
        for (java.util.Iterator<String> keys = drugs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (DrugDbServer.stripZeros(key).equals(DrugDbServer.stripZeros(pzn))) {
                return drugs.optJSONObject(key);
            }
        }
        return null;
    }

    private JSONObject known(JSONArray pzns) throws Exception {
        JSONArray known = new JSONArray();
        for (int i = 0; i < pzns.length(); i++) {
            if (drug(pzns.getString(i)) != null) {
                known.put(pzns.getString(i));
            }
        }
        JSONObject reply = new JSONObject().put("enabled", global > 0)
                .put("frequency", contingent.getString("frequency"))
                .put("interval", contingent.getInt("interval"))
                .put("message", contingent.optString("message"));
        return new JSONObject().put("known", known).put("contingent", reply);
    }

    private JSONObject check(JSONArray pzns) throws Exception {
        List<String> found = new ArrayList<>();
        JSONArray missing = new JSONArray();
        for (int i = 0; i < pzns.length(); i++) {
            if (drug(pzns.getString(i)) != null) {
                found.add(pzns.getString(i));
            } else {
                missing.put(pzns.getString(i));
            }
        }
        JSONArray interactions = new JSONArray();
        JSONArray pairs = data.getJSONArray("pairs");
        for (int i = 0; i < found.size(); i++) {
            for (int j = i + 1; j < found.size(); j++) {
                for (int k = 0; k < pairs.length(); k++) {
                    JSONObject pair = pairs.getJSONObject(k);
                    JSONArray subs = pair.getJSONArray("substances");
                    if ((has(found.get(i), subs.getString(0)) && has(found.get(j), subs.getString(1)))
                            || (has(found.get(i), subs.getString(1)) && has(found.get(j), subs.getString(0)))) {
                        interactions.put(new JSONObject().put("position", "I" + (interactions.length() + 1))
                                .put("severity", pair.getString("severity")).put("score", pair.getInt("score"))
                                .put("medication1", medication(found.get(i))).put("medication2", medication(found.get(j)))
                                .put("effectText", pair.optString("effectText")).put("mechanismText", pair.optString("mechanismText"))
                                .put("actionText", pair.optString("actionText")).put("description", pair.optString("description")));
                    }
                }
            }
        }
        Map<String, JSONArray> bySubstance = new java.util.TreeMap<>();
        for (String pzn : found) {
            JSONArray subs = drug(pzn).getJSONArray("substances");
            for (int k = 0; k < subs.length(); k++) {
                bySubstance.computeIfAbsent(subs.getString(k), s -> new JSONArray()).put(medication(pzn));
            }
        }
        JSONArray monographs = new JSONArray();
        JSONObject duplicate = data.getJSONObject("duplicate");
        for (Map.Entry<String, JSONArray> entry : bySubstance.entrySet()) {
            if (entry.getValue().length() >= 2) {
                monographs.put(new JSONObject().put("position", "M" + (monographs.length() + 1))
                        .put("common", entry.getKey()).put("commonType", "SUBSTANCE")
                        .put("maxSeverity", duplicate.getString("severity")).put("maxScore", duplicate.getInt("score"))
                        .put("medications", entry.getValue()));
            }
        }
        JSONArray groups = new JSONArray();
        if (interactions.length() > 0) {
            groups.put(new JSONObject().put("name", "Wechselwirkungen").put("interactions", interactions).put("monographs", new JSONArray()));
        }
        if (monographs.length() > 0) {
            groups.put(new JSONObject().put("name", "Doppelte Wirkstoffe").put("interactions", new JSONArray()).put("monographs", monographs));
        }
        return new JSONObject().put("checkDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()))
                .put("missing", missing).put("groups", groups);
    }

    private boolean has(String pzn, String substance) throws Exception {
        JSONArray subs = drug(pzn).getJSONArray("substances");
        for (int i = 0; i < subs.length(); i++) {
            if (subs.getString(i).equalsIgnoreCase(substance)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject medication(String pzn) throws Exception {
        return new JSONObject().put("pzn", pzn).put("name", drug(pzn).getString("name"));
    }
}
