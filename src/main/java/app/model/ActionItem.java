/*
 * Describes one list entry by id and title, plus one payload chosen by the constructor: HTML text,
 * an Intent, a Uri or a Runnable. The other payloads stay null, and toHtml wraps the HTML into a
 * styled page.
 */
package app.model;

import android.content.Intent;
import android.net.Uri;

/**
 * One entry of the Info list: an HTML page, an intent, a URL or an action.
 */
public class ActionItem {
    private final int id;
    private final String title;
    private String html;
    private Intent intent;
    private Uri uri;
    private Runnable action;

    public ActionItem(int id, String title, String html) {
        this.id = id;
        this.title = title;
        this.html = html;
    }

    public ActionItem(int id, String title, Intent intent) {
        // The cast selects the String constructor; a bare null would be ambiguous among the four
        // overloads.
        this(id, title, (String) null);
        this.intent = intent;
    }

    public ActionItem(int id, String title, Uri uri) {
        this(id, title, (String) null);
        this.uri = uri;
    }

    public ActionItem(int id, String title, Runnable action) {
        this(id, title, (String) null);
        this.action = action;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public Intent getIntent() { return intent; }
    public Runnable getAction() { return action; }
    public Uri getUri() { return uri; }

    /** The HTML body as a whole UTF-8 page, light text on a dark background at night. */
    public String toHtml(boolean night) {
        // There are two fixed palettes; only the night one also recolours links.
        String style = night ? "body{background-color:#121212;color:#E0E0E0}a{color:#8AB4F8}"
                : "body{background-color:#FFFFFF;color:#212121}";
        // A null body gives an empty page that still carries the style. The HTML is inserted
        // without escaping.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>" + style + "</style></head><body>"
                + (html == null ? "" : html) + "</body></html>";
    }
}
