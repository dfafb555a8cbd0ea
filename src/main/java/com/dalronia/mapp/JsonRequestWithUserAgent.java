/*
 * A Volley JsonObjectRequest that adds a User-Agent to every request, naming the app and the
 * Android release. One constructor POSTs to the API endpoint; the other leaves the method and URL
 * to the caller. Both deliver the parsed JSON answer to the listener.
 */
package com.dalronia.mapp;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * POSTs a JSON body to the app's API endpoint with the app's User-Agent and delivers the JSON
 * answer. The endpoint lies under AppConfig.getApiUrl(), or under the system property
 * "mapp.api.url" where that is set (a local stand-in server).
 */
public class JsonRequestWithUserAgent extends JsonObjectRequest {

	@SuppressWarnings("unchecked")
	public JsonRequestWithUserAgent(JSONObject body, Response.Listener listener, Response.ErrorListener errorListener) {
		// When the system property is set, it replaces the configured base URL. Either way "/api"
		// is appended, so a base X gives X/api.
		super(Request.Method.POST, System.getProperty("mapp.api.url", AppConfig.getApiUrl()) + "/api", body, listener, errorListener);
	}

	/**
	 * Here the method and URL come from the caller, and no "/api" is added.
	 */
	public JsonRequestWithUserAgent(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, body, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// The superclass map is copied into a HashMap so the header can be added whatever kind of
		// map the superclass returns.
		Map<String, String> headers = new HashMap<>(super.getHeaders());
		// The value is the app id followed by the Android release in parentheses. Any User-Agent
		// already in the map is overwritten.
		headers.put("User-Agent", AppConfig.getAppId() + " (Android " + Build.VERSION.RELEASE + ")");
		return headers;
	}
}
