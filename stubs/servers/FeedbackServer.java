// Stand-in for the feedback server that FeedbackFragment posts its form to (multipart POST on /feedback/). It keeps
// every accepted message in its store folder (one numbered folder each: fields.properties and the uploaded files);
// received() reads them back. Start: java -cp <classes>:<nanohttpd jar> servers.FeedbackServer [port] [store folder]
package servers;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FeedbackServer extends NanoHTTPD {
    private final File store;

    public FeedbackServer(String host, int port, File store) {
        super(host, port);
        this.store = store;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getUri().equals("/feedback/") && !session.getUri().equals("/feedback")) {
            return text(Response.Status.NOT_FOUND, "Not found");
        }
        if (session.getMethod() != Method.POST) {
            return text(Response.Status.METHOD_NOT_ALLOWED, "POST only");
        }
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return text(Response.Status.BAD_REQUEST, String.valueOf(e.getMessage()));
        }
        Map<String, List<String>> params = session.getParameters();
        Properties fields = new Properties();
        Map<String, File> uploads = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, String> part : files.entrySet()) {
                List<String> names = params.get(part.getKey());
                String fileName = names == null || names.isEmpty() ? null : names.get(0);
                if (part.getValue().isEmpty()) {
                    fields.setProperty(part.getKey(), "");
                } else if (fileName != null) {
                    uploads.put(new File(fileName).getName(), new File(part.getValue()));
                } else {
                    fields.setProperty(part.getKey(), new String(Files.readAllBytes(new File(part.getValue()).toPath()), StandardCharsets.UTF_8));
                }
            }
            for (Map.Entry<String, List<String>> p : params.entrySet()) {
                if (!files.containsKey(p.getKey()) && !p.getValue().isEmpty() && p.getValue().get(0) != null) {
                    fields.setProperty(p.getKey(), p.getValue().get(0));
                }
            }
            if (fields.getProperty("msg", "").trim().isEmpty()) {
                return text(Response.Status.BAD_REQUEST, "msg missing");
            }
            save(fields, uploads);
        } catch (IOException e) {
            return text(Response.Status.INTERNAL_ERROR, String.valueOf(e.getMessage()));
        }
        return text(Response.Status.OK, "OK");
    }

    private synchronized void save(Properties fields, Map<String, File> uploads) throws IOException {
        File dir = new File(store, String.valueOf(count()));
        File fileDir = new File(dir, "files");
        fileDir.mkdirs();
        for (Map.Entry<String, File> upload : uploads.entrySet()) {
            Files.copy(upload.getValue().toPath(), new File(fileDir, upload.getKey()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        fields.setProperty("files", String.join(",", uploads.keySet()));
        fields.setProperty("time", String.valueOf(System.currentTimeMillis()));
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "fields.properties")), StandardCharsets.UTF_8)) {
            fields.store(out, null);
        }
    }

    private int count() {
        int n = 0;
        while (new File(store, String.valueOf(n)).exists()) {
            n++;
        }
        return n;
    }

    /** The stored messages in arrival order: their fields plus "files" (comma-separated names) and "time". */
    public synchronized List<Map<String, String>> received() throws IOException {
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 0; i < count(); i++) {
            Properties fields = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(new File(store, i + "/fields.properties")), StandardCharsets.UTF_8)) {
                fields.load(in);
            }
            Map<String, String> map = new HashMap<>();
            for (String key : fields.stringPropertyNames()) {
                map.put(key, fields.getProperty(key));
            }
            result.add(map);
        }
        return result;
    }

    /** The stored copy of an uploaded file of message number {@code index}. */
    public File storedFile(int index, String name) {
        return new File(store, index + "/files/" + name);
    }

    private static Response text(Response.IStatus status, String body) {
        return newFixedLengthResponse(status, "text/plain", body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File store = new File(args.length > 1 ? args[1] : "target/servers/feedback");
        new FeedbackServer("127.0.0.1", port, store).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Feedback server stand-in on http://127.0.0.1:" + port + "/feedback/, store " + store.getAbsolutePath());
    }
}
