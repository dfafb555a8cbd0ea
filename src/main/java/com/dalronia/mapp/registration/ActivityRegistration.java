/*
 * Signs the user in with an authorization-code flow opened in a Custom Tab, then registers the
 * device with the app's backend. A button click builds the request; the browser result comes back
 * through onActivityResult, which exchanges the code for tokens. On success, handleTokenExchange
 * runs registerUser on a new thread, and registerUser queues a JSON registration request with
 * Volley. The server reply either stores the serialized AuthState in default shared preferences
 * and finishes with result 1, or shows a failure dialog whose OK button runs showLoginError. The
 * progressDialog field is shared across these steps and is replaced between the exchange phase and
 * the registration phase.
 */
package com.dalronia.mapp.registration;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.JsonRequestWithUserAgent;
import com.dalronia.mapp.R;
import com.dalronia.mapp.VolleySingleton;
import com.dalronia.mapp.data.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegistration extends AppCompatActivity {
    /**
     * Created in onCreate and disposed in onDestroy; the same instance launches the authorization
     * request and performs the token exchange, so it must exist before any button can be clicked.
     */
    private AuthorizationService authService;
    /**
     * Holds whichever progress dialog is current, first the sign-on dialog during the code
     * exchange and then the registration dialog; the registration callbacks null-check it before
     * dismissing.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_fragment_meinenew);

        authService = new AuthorizationService(this);

        // Every button starts the same flow and differs only in the suffix appended to the scope
        // string.
        findViewById(R.id.btn_retry)
                .setOnClickListener(v -> onRetryClick(v));

        findViewById(R.id.btn_login_google)
                .setOnClickListener(v -> onGoogleLoginClick(v));

        findViewById(R.id.btn_login_microsoft)
                .setOnClickListener(v -> onMicrosoftLoginClick(v));

        findViewById(R.id.btn_login_facebook)
                .setOnClickListener(v -> onFacebookLoginClick(v));

        findViewById(R.id.btn_login_email)
                .setOnClickListener(v -> onEmailLoginClick(v));
    }

    private void onRetryClick(View v) {

        // An empty suffix requests only the base scopes.
        startAuthorization("");
    }

    private void onGoogleLoginClick(View v) {

        // The leading space keeps the suffix apart from "phone" once it is concatenated onto the
        // base scope string.
        startAuthorization(" signin_google");
    }

    private void onMicrosoftLoginClick(View v) {

        startAuthorization(" signin_microsoft");
    }

    private void onFacebookLoginClick(View v) {

        startAuthorization(" signin_facebook");
    }

    private void onEmailLoginClick(View v) {

        startAuthorization(" signin_email");
    }

    /**
     * Builds an authorization-code request with fixed endpoints and a fixed redirect URI and hands
     * it to AppAuth, which opens the login page in a Custom Tab and returns the result through the
     * pending result.
     */
    private void startAuthorization(String scopeSuffix) {

        Uri redirectUri = Uri.parse("exampleapp://oauth2callback");

        AuthorizationServiceConfiguration serviceConfig =
                new AuthorizationServiceConfiguration(Uri.parse("https://login.provider.example/auth"), Uri.parse("https://login.provider.example/token"));
        AuthorizationRequest.Builder authBuilder =
                new AuthorizationRequest.Builder(serviceConfig,
                        "YOUR_CLIENT_ID",
                        "code",
                        redirectUri);

        // The list has a single element holding the whole space-separated string; for example, the
        // Google button yields "profile email openid apps phone signin_google".
        authBuilder.setScopes(Arrays.asList("profile email openid apps phone" + scopeSuffix));

        AuthorizationRequest authRequest = authBuilder.build();

        // The request's hash only serves as the pending result's request code; onActivityResult
        // matches on the intent action instead.
        int requestCode = authRequest.hashCode();

        // This action string must equal the one checked in onActivityResult, or the response is
        // ignored.
        Intent completionIntent =
                new Intent("de.new_energie.meinenew.HANDLE_AUTHORIZATION_RESPONSE");

        CustomTabsIntent.Builder customTabsBuilder  = new CustomTabsIntent.Builder();
        customTabsBuilder.setShowTitle(true);
        customTabsBuilder.addDefaultShareMenuItem();
        customTabsBuilder.enableUrlBarHiding();
        CustomTabsIntent customTabsIntent = customTabsBuilder.build();
        // FLAG_ACTIVITY_NO_HISTORY keeps the Custom Tab out of the back stack once the user leaves
        // it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Register the pending result and open the authorization request in the custom tab
        PendingIntent pendingIntent = createPendingResult(requestCode, completionIntent, 0);
        authService.performAuthorizationRequest(authRequest, pendingIntent, customTabsIntent);

    }

    /**
     * Acts only on results carrying the authorization-response action; every result, handled or
     * not, is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {
            String action = data.getAction();
            if (action != null) {
                if (action.equals("de.new_energie.meinenew.HANDLE_AUTHORIZATION_RESPONSE")) {
                    // The USED_INTENT extra set below marks this intent as consumed, so a second
                    // delivery of the same intent does not start another exchange.
                    if (!data.hasExtra("USED_INTENT")) {
                        // Non-cancelable while the code exchange runs; handleTokenExchange
                        // dismisses it, and replaces it on success. Without a response (sign-in
                        // cancelled or refused) it is dismissed at once.
                        progressDialog = ProgressDialog.show(this, getString(R.string.signon), getString(R.string.checkregistration), true, false);
                        progressDialog.setIcon(android.R.drawable.ic_lock_lock);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(data);
                        AuthorizationException authException = AuthorizationException.fromIntent(data);
                        // Either the response or the exception may be null; only a non-null
                        // response leads to the code exchange.
                        AuthState authState = new AuthState(authResponse, authException);

                        if (authResponse != null) {
                            TokenRequest tokenRequest = authResponse.createTokenExchangeRequest();
                            // The exchange runs asynchronously, and handleTokenExchange receives
                            // either a token response or an exception.
                            authService.performTokenRequest(tokenRequest, (tokResponse, authEx) ->
                                handleTokenExchange(authState, tokResponse, authEx));
                        } else {
                            progressDialog.dismiss();
                        }

                        data.putExtra("USED_INTENT", true);

                    }


                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On failure, replaces the sign-on progress dialog with a non-cancelable alert; on success,
     * folds the tokens into authState, shows a cancelable registration dialog and starts
     * registerUser off the main thread.
     */
    private void handleTokenExchange(AuthState authState, TokenResponse tokenResponse, AuthorizationException authException) {

        if (authException != null || tokenResponse == null) {
            // authorization failed, check authException for more details
            Log.w("MappDEV", "Token Exchange failed", authException);
            progressDialog.dismiss();

            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle(R.string.authorisation_failure);
            alert.setIcon(android.R.drawable.ic_lock_lock);
            alert.setCancelable(false);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    (dialog, id) -> dismissDialog(dialog, id));
            alert.setMessage(getString(R.string.oauth_token_error));
            alert.show();

        } else {
            // exchange succeeded
            authState.update(tokenResponse, authException);
            progressDialog.dismiss();

            // Runs only when the user confirms a registration failure dialog; it relabels the
            // retry button and explains the login error.
            Callable<Object> callback = () ->  showLoginError();

            progressDialog = ProgressDialog.show(this, getString(R.string.registration), getString(R.string.checkregistration), true, false);
            progressDialog.setIcon(android.R.drawable.ic_lock_lock);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The dismiss listener does nothing, so cancelling this dialog only hides it while the
            // registration request keeps running and its reply is still handled.
            progressDialog.setOnDismissListener((dialog) -> onDialogDismissed(dialog));

            // registerUser only builds the body and enqueues it, so this thread ends quickly;
            // Volley later delivers the listeners on the main thread, where they can touch the
            // dialogs.
            new Thread(() -> registerUser(authState, callback)).start();

        }

    }

    /**
     * Returns null only to fit Callable; the relabelled retry button restarts authorization with
     * the base scopes.
     */
    private Object showLoginError() {
        Button retry = findViewById(R.id.btn_retry);
        retry.setText(getString(R.string.login_retry));

        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(getString(R.string.login_error));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialog, id) -> ignoreDialogClick(dialog, id));
        alert.setMessage(getString(R.string.login_error_summary));
        alert.show();
        return null;
    }

    private static void onDialogDismissed(DialogInterface dialog) {
    // Not required
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    // Not required
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Builds the registration body from the ID token claims and device details, then enqueues it;
     * a JSONException while filling the body is only logged, so a partly filled body is still
     * sent.
     */
    private void registerUser(AuthState authState, Callable callback) {

        JSONObject jsonObject = new JSONObject();
        // The ID token comes from authState, which the token exchange has just updated.
        Bundle info = AppUtils.parseIdTokenClaims(authState.getIdToken());


        try {
            String name;
            // Falls back to the nickname claim, and then to "Kunde", only when both name and
            // family_name are empty; for example, a name of "Ana" with no family_name gives "Ana "
            // with a trailing space.
            if (info.getString("name", "").equals("") && info.getString("family_name", "").equals("")) {
                name = info.getString("nickname", "Kunde");
            } else {
                name = info.getString("name", "") + " " + info.getString("family_name", "");
            }

            jsonObject.put("set", "newregistration");
            jsonObject.put("persid", info.getString("sub"));
            jsonObject.put("email", info.getString("email", ""));
            jsonObject.put("phone", "");
            jsonObject.put("displayname", name);
            jsonObject.put("photourl", "");
            jsonObject.put("providerid", "loginnew");
            jsonObject.put("registrationcode", "W0RFRkFVTFRd+MTo3ODA1MTYxOTcyMzphbmRyb2lkOjIyNTlhODFmMmQ4ODQ0M2E");

            // Add device information
            jsonObject.put("deviceid", AppUtils.getAndroidId(getBaseContext()));
            jsonObject.put("devicetype", Build.MODEL);
            jsonObject.put("osversion", Build.VERSION.RELEASE);
            // The raw ID token is sent along with the claims taken from it.
            jsonObject.put("id_token", authState.getIdToken());

            try {
                // If the version name cannot be read, appversion is left out and registration
                // continues.
                jsonObject.put("appversion", this.getApplicationContext()
                        .getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
            } catch (Exception e) {
                //Ignore
            }


        } catch (JSONException e) {
            AppLog.logMessage(e.toString());
        }

        // Both listeners carry the callback, so every failure path can end in showLoginError.
        Response.Listener<JSONObject> responseListener = response -> onRegistrationResponse(callback, authState, info, response);

        Response.ErrorListener errorListener = error -> onRegistrationError(callback, error);

        JsonRequestWithUserAgent jsonRequest =
                new JsonRequestWithUserAgent(jsonObject, responseListener, errorListener);

        VolleySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(jsonRequest);


    }

    /**
     * Reads status.code from the reply: a code starting with PWD is success, while NOK or any
     * other code shows status.msg in a failure dialog; for example, "ERR" and "NOK1" both show the
     * message.
     */
    private void onRegistrationResponse(Callable callback, final AuthState authState, Bundle info, JSONObject response) {

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        try {
            //Check status code: NOK, PWD or other
            JSONObject status = response.getJSONObject("status");
            if (status.getString("code").startsWith("NOK")) {
                showRegistrationFailure(status.getString("msg"), callback);
            } else if (status.getString("code").startsWith("PWD")) {

                //Success, store credentials
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor ed = sharedPreferences.edit();
                // The whole AuthState, including its tokens, is serialized so it can be restored
                // later, and persid keeps the sub claim.
                ed.putString("authstate", authState.jsonSerialize().toString());
                ed.putString("persid", info.getString("sub"));
                ed.apply();

                // Saves the picture claim as loginnew_pp.jpg in the app's files directory; both
                // listener methods finish with result 1, so the download's outcome does not change
                // the result.
                new Downloader.DownloadTask(info.getString("picture", null), this.getFilesDir() + File.separator + "loginnew_pp.jpg", new Downloader.DownloadListener() {
                    @Override
                    public void onSuccess(String message) {
                        ActivityRegistration.this.setResult(1);
                        ActivityRegistration.this.finish();
                    }

                    @Override
                    public void onFailure(String error) {
                        ActivityRegistration.this.setResult(1);
                        ActivityRegistration.this.finish();
                    }
                }).execute();

            } else {
                showRegistrationFailure(status.getString("msg"), callback);
            }
        } catch (JSONException e) {
            AppLog.logException(e);
            showRegistrationFailure(e.toString(), callback);
        }
    }

    /**
     * A 500 shows the generic server error, and any other HTTP status shows the response body.
     * Without a response, a "NoConnectionError" in the error text maps to the no-internet message.
     */
    private void onRegistrationError(Callable callback, VolleyError error) {

        // Exceptions raised while choosing the message fall through to the catch below, which
        // applies its own UnknownHostException check.
        try {
            if (error.networkResponse != null) {
                //Show the response unless it is a server error, then show server not available
                if (error.networkResponse.statusCode == 500) {
                    showRegistrationFailure(getString(R.string.server_error), callback);
                } else {
                    // The body bytes are decoded with the platform default charset.
                    showRegistrationFailure(new String(error.networkResponse.data), callback);
                }
            } else {
                if (error.toString().contains("NoConnectionError")) {
                    showRegistrationFailure(getString(R.string.nointernet), callback);
                } else {
                    AppLog.logException(error);
                    showRegistrationFailure(error.toString(), callback);
                }
            }
        } catch (Exception e) {
            if (e.toString().contains("UnknownHostException")) {
                showRegistrationFailure(getString(R.string.nointernet) + ":" , callback);
            } else {
                AppLog.logException(e);
                showRegistrationFailure(e.toString(), callback);
            }
        }
    }

    /**
     * Dismisses any progress dialog and shows an alert whose OK button runs the callback, which is
     * showLoginError for every caller in this class.
     */
    private void showRegistrationFailure(String msg, Callable callback) {

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(R.string.registration_failure);
        alert.setIcon(android.R.drawable.ic_lock_lock);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                (dialog, id)  -> runCallback(callback,dialog,id));
        alert.setMessage(msg);
        alert.show();
    }

    /**
     * A null callback, or one that throws, leaves the click with no further effect.
     */
    private static void runCallback(Callable callback, DialogInterface dialog, int id) {
        if (callback != null) {
            try {
                callback.call();
            } catch (Exception e) {
                //Ignore
            }
        }
    }

    @Override
    public void onDestroy() {

        // Releases the AuthorizationService created in onCreate.
        authService.dispose();
        try {
            // Deletes the Firebase instance ID every time this activity is destroyed, whether or
            // not registration succeeded; failures only print a stack trace.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the Custom Tab.
        AppUtils.enforceNoUsbDebugging(this, true);

    }

    @Override
    public void onBackPressed() {

        // Result code 17 marks a back-press exit, distinct from the 1 set after a successful
        // registration.
        setResult(17);
        super.onBackPressed();
    }

}
