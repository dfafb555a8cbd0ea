/*
 * Reads the like count from the server's reply and shows it as a badge on the article's like view
 * in the bottom navigation.
 */
package com.dalronia.mapp;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LoadLikesResponseListener implements Response.Listener<JSONObject> {

    final LoadLikesRunnable owner;

    LoadLikesResponseListener(LoadLikesRunnable owner) {
        this.owner = owner;
    }


    @Override
    public void onResponse(JSONObject response) {
        try {
            JSONObject status = response.getJSONObject("status");
            // Any status code starting with OK counts as success; any other code, or a reply
            // missing status or code, leaves the badge untouched.
            if (status.getString("code").startsWith("OK")) {
                int count = 0;
                try {
                    // A missing or non-numeric cnt falls back to 0, so "12" shows 12 but "n/a"
                    // shows 0.
                    count = Integer.parseInt(response.getString("cnt"));
                } catch (Exception e) {
                    // ignore
                }
                AppUtils.updateBadge(owner.view.thumbUpView, count, owner.view.bottomNavigation, ContextCompat.getColor(owner.view.getBaseContext(), R.color.NEW_Standard));
            }
        } catch (JSONException je) {
            // ignore
        }
    }
}
