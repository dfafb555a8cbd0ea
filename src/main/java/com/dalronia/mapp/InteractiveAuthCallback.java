/*
 * Handles the outcome of an interactive ADAL token request for the article view. A usable result
 * is stored on the view and handed to an InteractiveAuthRunnable on the UI thread, which reloads
 * the current article. A failure is logged and mapped to an error page on the view. The shared
 * static authInProgress flag is cleared after a usable result and after every error, so another
 * authentication can start.
 */
package com.dalronia.mapp;

import android.text.TextUtils;

import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;

final class InteractiveAuthCallback implements AuthenticationCallback<AuthenticationResult> {

    final FullscreenArticleView view;

    InteractiveAuthCallback(FullscreenArticleView view) {
        this.view = view;
    }

    @Override
    public void onSuccess(AuthenticationResult authenticationResult) {
        // A result is usable only when it is non-null, has a non-empty access token and has status
        // Succeeded; failing any one of these shows an error page.
        if (authenticationResult == null || TextUtils.isEmpty(authenticationResult.getAccessToken())
                || authenticationResult.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
            AppLog.logMessage("Authentication Result is invalid");
            view.showErrorPage("Authentication Result ist ungültig!", null);
        } else {
            // Stored before the runnable is posted, so the view already holds the token when the
            // reload runs.
            view.authResult = authenticationResult;
            view.runOnUiThread(new InteractiveAuthRunnable(this, authenticationResult));
            FullscreenArticleView.authInProgress.set(false);
        }
    }

    @Override
    public void onError(Exception e) {
        AppLog.logMessage("InteractiveAuthentication failed: " + e.toString());
        // Only AuthenticationException gets an error page; any other exception is only logged
        // above.
        if (e instanceof AuthenticationException) {
            ADALError error = ((AuthenticationException) e).getCode();
            if (error == ADALError.AUTH_FAILED_CANCELLED) {
                AppLog.logMessage("The user cancelled the authorization request");
                view.showErrorPage("Der Benutzer hat die Authorisierungsanforderung abgebrochen.", e.getMessage());
            } else if (error == ADALError.AUTH_FAILED_NO_TOKEN) {
                // Besides the error page, this case also sends message 2 to the view's
                // authHandler.
                view.authHandler.sendEmptyMessage(2);
                view.showErrorPage("Ein Token wurde im Cache gefunden konnte aber nicht abgerufen werden.", e.getMessage());
            } else if (error == ADALError.NO_NETWORK_CONNECTION_POWER_OPTIMIZATION) {
                AppLog.logMessage("Device is in doze mode or the app is in standby mode");
                view.showErrorPage("Das Gerät befindet sich im Doze- oder Standby-Modus.", e.getMessage());
            } else if (error == ADALError.DEVICE_CONNECTION_IS_NOT_AVAILABLE) {
                view.showErrorPage("Es konnte keine Internetverbindung hergestellt werden.", e.getMessage());
            } else if (error == ADALError.BROKER_AUTHENTICATOR_ERROR_GETAUTHTOKEN) {
                // Uses a string resource rather than a literal text, with the exception message as
                // detail.
                view.showErrorPage(view.getString(R.string.adal_error_generic_communication), e.getMessage());
            } else {
                // Codes not listed above are logged with their stack trace and shown with the
                // library's own description of the code.
                AppLog.logException(e);
                view.showErrorPage(error.getDescription(), e.getMessage());
            }
        }
        FullscreenArticleView.authInProgress.set(false);

        }
    }
