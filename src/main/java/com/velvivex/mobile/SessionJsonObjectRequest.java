package com.velvivex.mobile;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON call to the web app that carries the web app session: the session cookie that App looks
 * up is sent as the Cookie header when there is one.
 */
public class SessionJsonObjectRequest extends JsonObjectRequest {
    private final App app;

    public SessionJsonObjectRequest(App app, int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.app = app;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        String sessionCookie = app.getSessionCookie();
        if (!TextUtils.isEmpty(sessionCookie)) {
            headers.put("Cookie", app.getSessionCookieName() + "=" + sessionCookie);
        }
        return headers;
    }
}
