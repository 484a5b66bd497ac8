// Stand-in for the drug database server behind DrugSearchHelper (name search, details by PZN); data in drugs.json.
package servers;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /drugs?name=text: up to 20 drugs whose name or an agent holds the text (any case), by name.
 * GET /drugs/PZN: the drug, leading zeros ignored on both sides; 404 when unknown.
 */
public class DrugDbServer {
    private final JSONArray drugs;
    private final NanoHTTPD http;

    public DrugDbServer(int port) throws Exception {
        drugs = new JSONArray(readData(DrugDbServer.class, "drugs.json"));
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return DrugDbServer.this.serve(session);
            }
        };
    }

    /**
     * A running server on 127.0.0.1:port.
     */
    public static DrugDbServer start(int port) throws Exception {
        DrugDbServer server = new DrugDbServer(port);
        server.start();
        return server;
    }

    public void start() throws IOException {
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public void stop() {
        http.stop();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("drug database stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "8091"));
        Thread.currentThread().join();
    }

    private NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            String uri = session.getUri();
            if (uri.equals("/drugs") && session.getParameters().containsKey("name")) {
                return json(NanoHTTPD.Response.Status.OK, search(session.getParameters().get("name").get(0)).toString());
            }
            if (uri.startsWith("/drugs/")) {
                JSONObject drug = find(uri.substring("/drugs/".length()));
                if (drug != null) {
                    return json(NanoHTTPD.Response.Status.OK, drug.toString());
                }
            }
            return json(NanoHTTPD.Response.Status.NOT_FOUND, "{}");
        } catch (Exception e) {
            return json(NanoHTTPD.Response.Status.INTERNAL_ERROR, "{}");
        }
    }

    private JSONArray search(String text) throws Exception {
        String needle = text.toLowerCase(Locale.GERMAN);
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < drugs.length(); i++) {
            JSONObject drug = drugs.getJSONObject(i);
            boolean match = drug.getString("name").toLowerCase(Locale.GERMAN).contains(needle);
            JSONArray agents = drug.getJSONArray("agents");
            for (int j = 0; j < agents.length() && !match; j++) {
                match = agents.getJSONObject(j).getString("name").toLowerCase(Locale.GERMAN).contains(needle);
            }
            if (match) {
                hits.add(drug);
            }
        }
        hits.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
        JSONArray result = new JSONArray();
        for (JSONObject drug : hits.subList(0, Math.min(20, hits.size()))) {
            result.put(new JSONObject().put("pzn", drug.getString("pzn")).put("name", drug.getString("name"))
                    .put("packageSize", drug.getString("packageSize")));
        }
        return result;
    }

    private JSONObject find(String pzn) throws Exception {
        String key = stripZeros(pzn);
        for (int i = 0; i < drugs.length() && !key.isEmpty(); i++) {
            if (stripZeros(drugs.getJSONObject(i).getString("pzn")).equals(key)) {
                return drugs.getJSONObject(i);
            }
        }
        return null;
    }

    static String stripZeros(String pzn) {
        return pzn.trim().replaceFirst("^0+", "");
    }

    static NanoHTTPD.Response json(NanoHTTPD.Response.Status status, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", body);
    }

    /**
     * The data file next to the class (stubs/ as a resource root), else stubs/servers/ of the working folder.
     */
    public static String readData(Class<?> owner, String name) throws IOException {
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            in = new FileInputStream("stubs/servers/" + name);
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
