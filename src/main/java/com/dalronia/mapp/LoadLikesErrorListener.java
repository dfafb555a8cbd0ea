/*
 * Error callback for the like-count request: a failure is only logged, and the badge keeps its
 * current value.
 */
package com.dalronia.mapp;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class LoadLikesErrorListener implements Response.ErrorListener {

    final LoadLikesRunnable owner;

    LoadLikesErrorListener(LoadLikesRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        AppLog.logException(e);
    }
}
