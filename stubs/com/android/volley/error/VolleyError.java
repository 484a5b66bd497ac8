// Stand-in for the error type of the Volley variant the feedback upload was written for; wraps Google Volley's error.
package com.android.volley.error;

public class VolleyError extends com.android.volley.VolleyError {

    public VolleyError(com.android.volley.VolleyError cause) {
        super(cause.networkResponse);
        initCause(cause);
    }
}
