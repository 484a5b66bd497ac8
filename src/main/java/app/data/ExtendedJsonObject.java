/*
 * Subclass of org.json's JSONObject whose typed reads turn the checked JSONException into an
 * IllegalArgumentException wrapping it, so callers need no try/catch. getJSONObject always hands
 * back this subclass.
 */
package app.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose reads throw unchecked exceptions (callers test has() first). getBoolean also
 * takes numbers (non-zero = true), as toJson writes some flags as 0/1.
 */
public class ExtendedJsonObject extends JSONObject {
	public ExtendedJsonObject() {
		super();
	}

	public ExtendedJsonObject(String json) throws JSONException {
		super(json);
	}

	@Override
	public Object get(String name) {
		try {
			return super.get(name);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public long getLong(String name) {
		try {
			return super.getLong(name);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String getString(String name) {
		try {
			return super.getString(name);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public boolean getBoolean(String name) {
		// A missing key already throws IllegalArgumentException here, through the overridden get.
		Object value = get(name);
		// Numbers are tested first: 0 or 0.0 give false, and any other value, such as 1 or 2.5,
		// gives true. All other values fall through to JSONObject's own boolean rule.
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		try {
			return super.getBoolean(name);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public ExtendedJsonObject getJSONObject(String name) {
		Object value = get(name);
		if (value instanceof ExtendedJsonObject) {
			return (ExtendedJsonObject) value;
		}
		try {
			// A nested plain JSONObject is serialised and reparsed into a new ExtendedJsonObject.
			// Each call therefore returns a fresh copy, and changes to that copy do not reach this
			// object.
			return new ExtendedJsonObject(super.getJSONObject(name).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
