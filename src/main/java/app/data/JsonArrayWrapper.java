package app.data;

import org.json.JSONArray;

/**
 * Plain JSON array used by the local web server's answers.
 */
public class JsonArrayWrapper extends JSONArray {
}
