// Stand-in for the multipart request of the Volley variant the feedback upload was written for; runs on Google
// Volley 1.2.1 and writes its body with the app's own app.multipart classes.
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import app.multipart.ProgressMultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;

public class SimpleMultiPartRequest extends Request<String> {

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    private final Response.Listener<String> listener;
    private final ProgressMultipartEntity entity = new ProgressMultipartEntity();

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener, ErrorListener errorListener) {
        super(method, url, e -> errorListener.onErrorResponse(e instanceof VolleyError ? (VolleyError) e : new VolleyError(e)));
        this.listener = listener;
    }

    public void addStringParam(String name, String value) {
        entity.addPart(name, value);
    }

    public void addFile(String name, String filePath) {
        entity.addPart(name, new File(filePath));
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        return out.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)));
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
