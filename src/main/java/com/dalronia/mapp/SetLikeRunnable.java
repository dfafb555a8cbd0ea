/*
 * Sends a like toggle for one article to the server. The JSON body carries the request type,
 * article id and the user's credentials. The request is queued on the shared Volley queue, with
 * SetLikeResponseListener and SetLikeErrorListener as its handlers; both receive this runnable as
 * owner to reach its fields.
 */
package com.dalronia.mapp;

import android.content.SharedPreferences;
import android.view.MenuItem;

import androidx.preference.PreferenceManager;

import com.android.volley.Response;
import com.dalronia.mapp.data.DataSync;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class SetLikeRunnable implements Runnable {

    final FullscreenArticleView view;
    /**
     * Article id sent to the server; passed in rather than read from the view.
     */
    final long articleId;
    /**
     * Menu item whose icon the response listener switches to match the returned state.
     */
    final MenuItem item;
    /**
     * Run by the response listener after a successful toggle.
     */
    final Callable onSuccess;
    /**
     * Run by both listeners on failure, before the error dialog is shown.
     */
    final Callable onError;

    SetLikeRunnable(FullscreenArticleView view, long articleId, MenuItem item, Callable onSuccess, Callable onError) {
        this.view = view;
        this.articleId = articleId;
        this.item = item;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getApplicationContext());
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("set", "like");
            jsonData.put("article_id", articleId);
            // Empty person id when none is stored in the default preferences.
            jsonData.put("persid", prefs.getString("persid", ""));
            jsonData.put("deviceid", AppUtils.getAndroidId(view.getApplicationContext()));
            jsonData.put("pwd", DataSync.getPassword(view.getApplicationContext()));
        } catch (JSONException e) {
            // Logged only; the request still goes out with the fields added so far.
            AppLog.logMessage(e.toString());
        }
        Response.Listener<JSONObject> responseHandler = new SetLikeResponseListener(this);
        Response.ErrorListener errorHandler = new SetLikeErrorListener(this);
        JsonRequestWithUserAgent jsonObjectRequest = new JsonRequestWithUserAgent(jsonData, responseHandler, errorHandler);

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(view.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }
}
