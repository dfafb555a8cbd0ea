/*
 * Handles a failed like request by running the caller's error callback and then showing one error
 * dialog on the view.
 */
package com.dalronia.mapp;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class SetLikeErrorListener implements Response.ErrorListener {

    final SetLikeRunnable owner;

    SetLikeErrorListener(SetLikeRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // The caller's error callback runs first, before any dialog text is chosen.
            AppUtils.callQuietly(owner.onError);
            if (error.networkResponse != null) {
                // A server reply with status 500 gets the fixed server-error text; any other
                // status shows the raw response description.
                if (error.networkResponse.statusCode == 500) {
                    owner.view.showErrorDialog(owner.view.getString(R.string.server_error));
                } else {
                    owner.view.showErrorDialog(error.networkResponse.toString());
                }
            } else if (error.toString().contains("NoConnectionError")) {
                owner.view.showErrorDialog(owner.view.getString(R.string.nointernet));
            } else if (error.toString().contains("TimeoutError")) {
                owner.view.showErrorDialog(owner.view.getString(R.string.timeouterror));
            } else {
                owner.view.showErrorDialog(error.toString());
            }
        } catch (Exception e) {
            // Reached if any step above throws; the thrown exception is inspected, and an unknown
            // host is shown as no internet with a trailing colon.
            if (e.toString().contains("UnknownHostException")) {
                owner.view.showErrorDialog(owner.view.getString(R.string.nointernet) + ":");
            } else if (error.toString().contains("TimeoutError")) {
                owner.view.showErrorDialog(owner.view.getString(R.string.timeouterror));
            } else {
                owner.view.showErrorDialog(e.toString());
            }
        }
    }
}
