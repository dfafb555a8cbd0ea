/*
 * Handles the outcome of a silent ADAL token request for the article view. A usable result is
 * stored on the view and passed to a SilentAuthRunnable on the UI thread, which reloads the
 * current article. An unusable result, a refresh that would need a prompt, or a non-ADAL exception
 * each send message 1 to the view's authHandler. Doze-mode and other ADAL errors are only logged,
 * so no message is sent for them.
 */
package com.dalronia.mapp;

import android.text.TextUtils;

import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;

final class SilentAuthCallback implements AuthenticationCallback<AuthenticationResult> {

    final FullscreenArticleView view;

    SilentAuthCallback(FullscreenArticleView view) {
        this.view = view;
    }

    @Override
    public void onSuccess(AuthenticationResult authenticationResult) {
        // A result counts as usable only with a non-null object, a non-empty access token and
        // status Succeeded; failing any one of these sends message 1 rather than showing an error.
        if (authenticationResult == null || TextUtils.isEmpty(authenticationResult.getAccessToken())
                || authenticationResult.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
            AppLog.logMessage("Silent acquire token Authentication Result is invalid, retrying with interactive");
            view.authHandler.sendEmptyMessage(1);
        } else {
            view.authResult = authenticationResult;
            view.runOnUiThread(new SilentAuthRunnable(this, authenticationResult));
        }
    }

    @Override
    public void onError(Exception e) {
        AppLog.logMessage("SilentAuthentication failed: " + e.toString());

        if (e instanceof AuthenticationException) {
            AuthenticationException authException = (AuthenticationException) e;
            ADALError error = authException.getCode();
            // Every ADAL error goes to the view's error logger before its code is examined.
            FullscreenArticleView.logAuthenticationError(view, authException);

            // Only this code leads to message 1; the branches below just log.
            if (error == ADALError.AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED){
                view.authHandler.sendEmptyMessage(1);
            } else if (error == ADALError.NO_NETWORK_CONNECTION_POWER_OPTIMIZATION) {
                AppLog.logMessage("Device is in doze mode or the app is in standby mode");
            } else {
                AppLog.logMessage( authException.getMessage() );
            }

        } else {
            // Exceptions that are not AuthenticationException also send message 1.
            view.authHandler.sendEmptyMessage(1);
        }
    }
}
