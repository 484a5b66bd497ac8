/*
 * Captures who sent a NanoHTTPD request: the remote IP, the session cookie (or "" when there is
 * none) and the arrival time in epoch milliseconds. Identity is host plus session id, so sets and
 * maps treat repeat requests from one client as one entry, and the time only feeds formatTime.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import fi.iki.elonen.NanoHTTPD;

/**
 * One web client of the local server: its host, the session cookie and the time of its request.
 */
public class ClientSession {
    private final String host;
    private final String sessionId;
    private final long time;

    private ClientSession(String host, String sessionId, long time) {
        this.host = host;
        this.sessionId = sessionId;
        this.time = time;
    }

    public static ClientSession fromRequest(NanoHTTPD.IHTTPSession request) {
        // A request with no cookies, or with no session cookie, stores "" here, so all such
        // clients of one host compare equal.
        String session = request.getCookies() == null ? null : request.getCookies().read("session");
        return new ClientSession(request.getRemoteIpAddress(), session == null ? "" : session, System.currentTimeMillis());
    }

    public String getHost() { return host; }
    public String getSessionId() { return sessionId; }

    public String formatTime() {
        // A new formatter on every call, so no formatter is shared between callers; it uses the
        // default time zone.
        return new SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(new Date(time));
    }

    /** Same host and session id; the time is ignored. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClientSession)) return false;
        ClientSession other = (ClientSession) o;
        return Objects.equals(host, other.host) && Objects.equals(sessionId, other.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, sessionId);
    }
}
