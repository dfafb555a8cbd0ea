/*
 * Asks the user for the app password, either to unlock a session ("OnlyCheck" mode) or to have the
 * server confirm it. In check mode the typed text is salted and hashed with
 * AppUtils.sha256WithSalt and compared with the hash stored under the "pwd" setting. A match, or
 * an accepted fingerprint when that prompt is enabled and available, marks the application session
 * active and restarts its timer. It then opens the article named by the "openArticle" extra if
 * there is one, and finishes with result 13. In the other mode the hash goes to the server in a
 * "chkpwd" request: an "OK" status stores it locally and finishes with result 2, and a "PWD"
 * status shows an error and clears the field. Going back finishes with 17 or 18, and submit stays
 * disabled until at least six characters are typed.
 */
package com.dalronia.mapp.authorisation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.FullscreenArticleView;
import com.dalronia.mapp.JsonRequestWithUserAgent;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;
import com.dalronia.mapp.VolleySingleton;
import com.dalronia.mapp.activity_settings_prefscreen;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorisationActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and reset to null in onDestroy.
     */
    public static AuthorisationActivity instance = null;
    Toolbar toolbar;
    EditText passwordField;
    private Button submitButton;
    /**
     * True when the "OnlyCheck" extra asks for a local unlock check instead of a server check; it
     * also decides which result code the back key sets.
     */
    private boolean onlyCheck = false;
    /**
     * Set from the "UseBiometric" extra; false keeps the fingerprint prompt away.
     */
    Boolean biometricEnabled = true;
    /**
     * Set to true by the fingerprint success callback.
     */
    boolean fingerprintAuthenticated = false;
    /**
     * Created and shown only in check mode when fingerprint unlock is enabled, permitted and has
     * enrolled fingerprints; otherwise it stays null.
     */
    FingerprintDialogFragment fingerprintDialog;

    /**
     * Sets up the toolbar, reads the mode extras, may show the fingerprint prompt, then binds the
     * submit button and the password field. The button is bound before passwordField is looked up;
     * this works because the field is read only when the button is clicked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.authorisation_activity);

        instance = this;

        toolbar = findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar();
        // The toolbar arrow goes through onBackPressed, so it sets the same result codes as the
        // back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        if (null != getIntent() && null != getIntent().getExtras()) {
            if (getIntent().getExtras().containsKey("OnlyCheck")) {
                onlyCheck = getIntent().getExtras().getBoolean("OnlyCheck");
                // "UseBiometric" is read only inside this branch; a false value turns off the
                // fingerprint prompt even when the app setting allows it.
                if (getIntent().getExtras().containsKey("UseBiometric")) {
                    biometricEnabled = getIntent().getExtras().getBoolean("UseBiometric");
                }
                if (onlyCheck) {
                    // Fingerprint unlock needs all four checks to pass: the app setting, API level
                    // 23 (M) or higher where FingerprintManager exists, biometricEnabled, and the
                    // USE_FINGERPRINT permission. If any check fails, the user must type the
                    // password.
                    if (activity_settings_prefscreen.isFingerprintEnabled((MainApplication) getApplicationContext())
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && biometricEnabled &&
                            ActivityCompat.checkSelfPermission(this,
                                    Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {

                        final FingerprintManager fingerprintManager =
                                (FingerprintManager) getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
                        // The device must also report fingerprint hardware and at least one
                        // enrolled fingerprint before the prompt is shown.
                        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                            if (fingerprintManager.hasEnrolledFingerprints()) {
                                fingerprintDialog = new FingerprintDialogFragment();
                                // Shown with an empty tag; the success callback is attached right
                                // after showing.
                                fingerprintDialog.show(getFragmentManager(), "");
                                // Runs when the fingerprint is accepted and performs the same
                                // steps as a correct typed password in check mode.
                                fingerprintDialog.successCallback = () -> {
                                    fingerprintAuthenticated = true;
                                    if (onlyCheck) {
                                        // Marks the app session as unlocked and restarts the
                                        // session timer by cancelling and starting it again; a
                                        // null timer is skipped.
                                        MainApplication app = (MainApplication) getApplicationContext();
                                        app.sessionActive = true;
                                        if (null != app.sessionTimer) {
                                            app.sessionTimer.cancel();
                                            app.sessionTimer.start();
                                        }
                                        // Only a positive "openArticle" id opens
                                        // FullscreenArticleView, under request code 4, before this
                                        // activity finishes.
                                        if (getIntent().hasExtra("openArticle")) {
                                            long openArticleId =
                                                    getIntent().getExtras().getLong("openArticle");
                                            if (openArticleId > 0) {
                                                Context context = getApplicationContext();
                                                Intent openArticleIntent =
                                                        new Intent(context,
                                                                FullscreenArticleView.class);
                                                openArticleIntent.putExtra("id",
                                                        openArticleId);
                                                startActivityForResult(openArticleIntent,
                                                        4);
                                            }
                                        }
                                        // Result 13 marks a passed local check; it is set whether
                                        // or not an article was opened.
                                        setResult(13);
                                        finish();
                                    } else {
                                        // Same server check as the typed-password path in the
                                        // submit handler below.
                                        final String sha256 =
                                                AppUtils.sha256WithSalt(passwordField.getText().toString());
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("get", "chkpwd");
                                            jsonObject.put("persid",
                                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
                                                            "persid", ""));
                                            jsonObject.put("deviceid",
                                                    AppUtils.getAndroidId(getApplicationContext()));
                                            jsonObject.put("pwd", sha256);

                                        } catch (JSONException e) {
                                            AppLog.logMessage(e.toString());
                                        }


                                        Response.Listener<JSONObject> responseListener =
                                                response -> {
                                                    try {
                                                        JSONObject status =
                                                                response.getJSONObject("status");
                                                        if (status.getString("code").equals(
                                                                "OK")) {
                                                            //hide keyboard
                                                            InputMethodManager inputMethodManager =
                                                                    (InputMethodManager) getSystemService(
                                                                            INPUT_METHOD_SERVICE);
                                                            inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                                                            MainApplication app =
                                                                    (MainApplication) getApplicationContext();
                                                            app.getDatabase().setSettings("pwd", sha256);
                                                            setResult(2);

                                                            AuthorisationActivity.this.finish();
                                                        } else if (status.getString("code").equals(
                                                                "PWD")) {
                                                            AlertDialog.Builder builder =
                                                                    new AlertDialog.Builder(AuthorisationActivity.this);

                                                            builder.setTitle(R.string.error);
                                                            builder.setMessage(R.string.error_pwd);

                                                            builder.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                                                            });
                                                            builder.show();

                                                            passwordField.setText("");
                                                        }

                                                    } catch (JSONException e) {
                                                        AppLog.logMessage(e.toString());
                                                    }
                                                };


                                        Response.ErrorListener errorListener = error -> {
                                            if (null != error.networkResponse) {
                                                AppLog.logMessage(String.valueOf(error.networkResponse.statusCode));
                                            }
                                            AppLog.logException(error);
                                        };

                                        JsonRequestWithUserAgent jsonRequestWithUserAgent =
                                                new JsonRequestWithUserAgent(jsonObject,
                                                        responseListener,
                                                        errorListener);
                                        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonRequestWithUserAgent);
                                    }

                                    return null;
                                };
                            }

                        }
                    }
                }
            }
        }

        submitButton = findViewById(R.id.buttonAuthorisationPwd);
        // On click, check mode compares hashes locally, while the other mode asks the server to
        // confirm the password.
        submitButton.setOnClickListener(v -> {
            // The typed text is salted and hashed before comparing, because only the hash is kept
            // under "pwd"; getSettingOrDefault supplies "" when nothing has been stored. On a
            // mismatch the error dialog is shown and the field is emptied.
            if (onlyCheck && !AppUtils.sha256WithSalt(passwordField.getText().toString()).equals(((MainApplication) getApplicationContext()).getDatabase().getSettingOrDefault("pwd", ""))) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(AuthorisationActivity.this);

                builder.setTitle(R.string.error);
                builder.setMessage(R.string.error_pwd);

                builder.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                });
                builder.show();

                passwordField.setText("");
            } else {
                if (onlyCheck) {
                    // Same session unlock as the fingerprint path: the session becomes active and
                    // the timer restarts if one exists.
                    MainApplication app = (MainApplication) getApplicationContext();
                    app.sessionActive = true;
                    if (null != app.sessionTimer) {
                        app.sessionTimer.cancel();
                        app.sessionTimer.start();
                    }

                    if (getIntent().hasExtra("openArticle")) {
                        // For example, openArticle=42 opens FullscreenArticleView with id 42 under
                        // request code 4, while a value of 0 opens nothing.
                        long openArticleId =
                                getIntent().getExtras().getLong("openArticle");
                        if (openArticleId > 0) {
                            Context context = getApplicationContext();
                            Intent openArticleIntent =
                                    new Intent(context, FullscreenArticleView.class);
                            openArticleIntent.putExtra("id", openArticleId);
                            startActivityForResult(openArticleIntent,
                                    4);
                        }
                    }

                    setResult(13);
                    finish();
                } else {
                    // Server mode sends the hash, not the typed text, as "pwd". It goes with the
                    // stored "persid" preference (empty if never stored) and the device's Android
                    // id.
                    final String sha256 =
                            AppUtils.sha256WithSalt(passwordField.getText().toString());
                    JSONObject jsonObject = new JSONObject();
                    // A JSONException here is only logged, so the request is still sent with
                    // whatever fields were added before it.
                    try {
                        jsonObject.put("get", "chkpwd");
                        jsonObject.put("persid",
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("persid", ""));
                        jsonObject.put("deviceid", AppUtils.getAndroidId(getApplicationContext()));
                        jsonObject.put("pwd", sha256);

                    } catch (JSONException e) {
                        AppLog.logMessage(e.toString());
                    }


                    // Only the status codes "OK" and "PWD" are handled; any other code leaves the
                    // screen unchanged. A reply lacking "status" or "code" throws a JSONException,
                    // which is logged.
                    Response.Listener<JSONObject> responseListener = response -> {
                        try {
                            JSONObject status = response.getJSONObject("status");
                            if (status.getString("code").equals("OK")) {
                                //hide keyboard
                                InputMethodManager inputMethodManager =
                                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                                MainApplication app =
                                        (MainApplication) getApplicationContext();
                                // On "OK" the confirmed hash becomes the locally stored password,
                                // so later check-mode unlocks compare against it; result 2 then
                                // marks server confirmation.
                                app.getDatabase().setSettings("pwd", sha256);
                                setResult(2);

                                AuthorisationActivity.this.finish();
                            } else if (status.getString("code").equals("PWD")) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(AuthorisationActivity.this);

                                builder.setTitle(R.string.error);
                                builder.setMessage(R.string.error_pwd);

                                builder.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                                });
                                builder.show();

                                // Clearing the field also disables submit again, because the text
                                // watcher re-evaluates the length.
                                passwordField.setText("");
                            }

                        } catch (JSONException e) {
                            AppLog.logMessage(e.toString());
                        }
                    };


                    // Network failures are only logged, with the HTTP status when a response
                    // exists; the user sees no message and can press submit again.
                    Response.ErrorListener errorListener = error -> {
                        if (null != error.networkResponse) {
                            AppLog.logMessage(String.valueOf(error.networkResponse.statusCode));
                        }
                        AppLog.logException(error);
                    };

                    JsonRequestWithUserAgent jsonRequestWithUserAgent =
                            new JsonRequestWithUserAgent(jsonObject, responseListener, errorListener);
                    // Volley sends the request asynchronously, and the listeners above run when it
                    // completes.
                    VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonRequestWithUserAgent);
                }
            }
        });

        passwordField = findViewById(R.id.editTextAuthorisationPwd);
        // Re-evaluates the submit state after every edit; the other two callbacks are left empty.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable newText) {
                updateSubmitState();
            }

        });
        // Sets the starting state, so submit begins disabled for an empty field.
        updateSubmitState();
    }

    /**
     * Enables submit only at six or more characters: "12345" keeps it disabled, while "123456"
     * enables it.
     */
    private void updateSubmitState() {
        if (passwordField.getText().toString().length() >= 6) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Check mode always returns 17. Otherwise the result is 17 when a positive "openArticle" id
     * was passed, and 18 when it was not.
     */
    @Override
    public void onBackPressed() {
        if (onlyCheck) {
            setResult(17);
            finish();
        } else {
            // getLong yields 0 when the key is absent, so a missing extra also leads to result 18.
            long openArticleId = 0;
            if (null != getIntent().getExtras()) {
                openArticleId = getIntent().getExtras().getLong("openArticle");
            }
            if (openArticleId > 0) {
                setResult(17);
                // super.onBackPressed finishes the activity after the result has been set.
                super.onBackPressed();
            } else {
                setResult(18);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When enforceNoUsbDebugging returns true, the keyboard setup below is skipped.
        if (AppUtils.enforceNoUsbDebugging(this, true)) return;

        // Posted to the field's queue so it runs once the view is attached and has a window token;
        // the keyboard is then forced open and the field focused.
        passwordField.post(() -> {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(passwordField.getApplicationWindowToken(),
                    InputMethodManager.SHOW_FORCED,
                    0);

            passwordField.requestFocus();
        });
    }

    @Override
    public void onDestroy() {
        // Clears the static reference so it no longer points at the destroyed activity.
        instance = null;

        super.onDestroy();
    }
}
