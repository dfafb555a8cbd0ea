/*
 * Applies the server's answer to a like toggle. On an OK status it sets the menu item's icon to
 * the returned state, updates the like badge, starts a profile sync, closes the progress dialog
 * and runs the caller's success callback. A non-OK status runs the error callback and shows the
 * server's message.
 */
package com.dalronia.mapp;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.dalronia.mapp.data.DataSync;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
final class SetLikeResponseListener implements Response.Listener<JSONObject> {

    final SetLikeRunnable owner;

    SetLikeResponseListener(SetLikeRunnable owner) {
        this.owner = owner;
    }


    @Override
    public void onResponse(JSONObject response) {
        try {
            JSONObject status = response.getJSONObject("status");
            if (status.getString("code").startsWith("OK")) {
                // A reply without a boolean state throws here, before any view change, and ends in
                // the error dialog below.
                boolean state = response.getBoolean("state");
                // true shows the filled thumb, false the outlined one.
                if (state) {
                    owner.item.setIcon(R.drawable.thumbs_up);
                } else {
                    owner.item.setIcon(R.drawable.thumbs_o_up);
                }
                int count = 0;
                try {
                    // Same fallback as the count load: a missing or non-numeric cnt gives 0.
                    count = Integer.parseInt(response.getString("cnt"));
                } catch (Exception e) {
                    // ignore
                }
                AppUtils.updateBadge(owner.view.thumbUpView, count, owner.view.bottomNavigation, ContextCompat.getColor(owner.view.getBaseContext(), R.color.NEW_Standard));
                DataSync.syncProfile(owner.view.getApplicationContext(), null, null);
                owner.view.dismissProgress(owner.view.progressDialog);
                AppUtils.callQuietly(owner.onSuccess);
            } else {
                AppUtils.callQuietly(owner.onError);
                owner.view.showErrorDialog(status.getString("msg"));
            }
        } catch (JSONException je) {
            // Any malformed reply shows the exception text; a callback runs only if parsing got as
            // far as its call.
            owner.view.showErrorDialog(je.toString());
        }
    }
}
