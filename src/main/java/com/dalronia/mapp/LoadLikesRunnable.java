/*
 * Asks the server for the like count of the article shown in the view. It builds a JSON body of
 * request type, article id and the user's credentials and queues it on the shared Volley queue.
 * The reply goes to LoadLikesResponseListener, failures go to LoadLikesErrorListener.
 */
package com.dalronia.mapp;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.volley.Response;
import com.dalronia.mapp.data.DataSync;

import org.json.JSONException;
import org.json.JSONObject;

final class LoadLikesRunnable implements Runnable {

    final FullscreenArticleView view;

    LoadLikesRunnable(FullscreenArticleView view) {
        this.view = view;
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getApplicationContext());
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("get", "likes");
            jsonData.put("article_id", view.articleId);
            // Falls back to an empty person id when none is stored in the default preferences.
            jsonData.put("persid", prefs.getString("persid", ""));
            jsonData.put("deviceid", AppUtils.getAndroidId(view.getApplicationContext()));
            jsonData.put("pwd", DataSync.getPassword(view.getApplicationContext()));
        } catch (JSONException e) {
            // A failed put is only logged; the request is still sent with the fields added before
            // it.
            AppLog.logMessage(e.toString());
        }
        Response.Listener<JSONObject> responseHandler = new LoadLikesResponseListener(this);
        Response.ErrorListener errorHandler = new LoadLikesErrorListener(this);
        // Both listeners receive this runnable as their owner, which is how they reach the view.
        JsonRequestWithUserAgent jsonObjectRequest = new JsonRequestWithUserAgent(jsonData, responseHandler, errorHandler);

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(view.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }
}
