package com.dalronia.mapp;

import android.text.TextUtils;

import com.microsoft.aad.adal.AuthenticationResult;

final class InteractiveAuthRunnable implements Runnable {

    final InteractiveAuthCallback callback;
    final AuthenticationResult result;

    InteractiveAuthRunnable(InteractiveAuthCallback callback, AuthenticationResult result) {

        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // Runs on the UI thread. A non-empty user id stops the trace and reloads the current
        // article; otherwise, also without user info, an error page is shown.
        if (this.result.getUserInfo() != null && !TextUtils.isEmpty(this.result.getUserInfo().getUserId())) {
            callback.view.adalTrace.stop();

            // reload request
            callback.view.loadArticle(FullscreenArticleView.currentArticle);
        } else {
            callback.view.showErrorPage("Dieses Gerät wird nicht von der Musterfirma verwaltet", null);
        }
    }
}
