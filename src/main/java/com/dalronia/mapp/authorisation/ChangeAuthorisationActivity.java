/*
 * Lets the user change the app password, or set a new one without the old one when a
 * "registrationcode" extra is given; that extra hides the old-password field and retitles the
 * screen. The submit button stays disabled until the new password and its confirmation match and
 * are at least six characters long. Submitting shows a progress dialog and, from a background
 * thread, queues a "set pwd" request carrying salted SHA-256 hashes of the old and new passwords.
 * A status code beginning with "OK" stores the new hash as the local "pwd" setting and finishes
 * with result 8. Any other code, an unreadable reply or a network error closes the progress dialog
 * and shows a message in an alert.
 */
package com.dalronia.mapp.authorisation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.JsonRequestWithUserAgent;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;
import com.dalronia.mapp.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAuthorisationActivity extends AppCompatActivity {
    /**
     * Set to this activity at the end of onCreate and reset to null in onDestroy.
     */
    public static ChangeAuthorisationActivity instance = null;
    EditText oldPasswordField;
    EditText newPasswordField;
    /**
     * Created on each submit; a successful reply cancels it and showFailure dismisses it.
     */
    ProgressDialog progressDialog = null;
    private EditText confirmPasswordField;
    private Button setPasswordButton;
    private SharedPreferences preferences;
    /**
     * Stays empty unless a "registrationcode" extra is passed; a non-empty value switches the
     * screen to set-new-password mode.
     */
    private String registrationCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.changeauthorisation_activity);

        Context applicationContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        preferences.edit().apply();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The toolbar arrow leaves with result 18 without sending anything.
        toolbar.setNavigationOnClickListener(v -> {
            setResult(18);
            finish();
        });


        if (getIntent().hasExtra("registrationcode")) {
            registrationCode =
                    getIntent().getExtras().getString("registrationcode");
        }

        setPasswordButton = findViewById(R.id.buttonAuthorisationSetPwd);
        setPasswordButton.setOnClickListener(v -> {
            AppLog.logMessage("");
            // The indeterminate dialog is created non-cancelable, then made cancelable by the back
            // key but not by a touch outside it.
            progressDialog = ProgressDialog.show(ChangeAuthorisationActivity.this,
                    getString(R.string.authorisation), getString(R.string.set_new_pwd),
                    true, false);
            progressDialog.setIcon(android.R.drawable.ic_lock_lock);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnDismissListener(dialog -> {
                AppLog.logMessage("Dismiss");
            });
            // Captured so the listeners can pass this activity to the static showFailure.
            final ChangeAuthorisationActivity activity = this;

            // The request body is built and queued on a new thread, so the click handler returns
            // at once.
            Thread t = new Thread(() -> {
                JSONObject jsonObject = new JSONObject();
                try {
                    SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    jsonObject.put("set",
                            "pwd");
                    jsonObject.put("persid",
                            preferences.getString("persid", ""));
                    jsonObject.put("deviceid",
                            AppUtils.getAndroidId(getBaseContext()));
                    // Both passwords are sent as salted hashes, never as typed text; with a
                    // registration code the hidden old-password field is still read.
                    jsonObject.put("oldpwd",
                            AppUtils.sha256WithSalt(oldPasswordField.getText().toString()));
                    jsonObject.put("newpwd",
                            AppUtils.sha256WithSalt(newPasswordField.getText().toString()));
                } catch (JSONException e) {
                    AppLog.logMessage(e.toString());
                }


                Response.Listener<JSONObject> jsonResponseListener = response -> {
                    try {
                        AppLog.logMessage(response.toString());
                        JSONObject status = response.getJSONObject("status");
                        // Codes are matched by prefix. A code starting with "NOK", or any other
                        // code not starting with "OK", shows the server's "msg"; if "msg" is
                        // missing, the JSONException text is shown instead.
                        if (status.getString("code").startsWith("NOK")) {
                            String msg = status.getString("msg");
                            showFailure(activity, msg);
                        } else if (status.getString("code").startsWith("OK")) {
                            MainApplication app =
                                    (MainApplication) getApplicationContext();
                            // The hash is recomputed from the field and stored as "pwd", the value
                            // AuthorisationActivity compares against in check mode; result 8 then
                            // marks a successful change.
                            app.getDatabase().setSettings("pwd",
                                    AppUtils.sha256WithSalt(newPasswordField.getText().toString()));
                            setResult(8);
                            progressDialog.cancel();
                            finish();
                        } else {
                            String msg = status.getString("msg");
                            showFailure(activity, msg);
                        }
                    } catch (JSONException e) {
                        showFailure(activity, e.toString());
                    }
                };


                // Shows the response body as text when the server answered, and otherwise the
                // error's own description.
                Response.ErrorListener jsonErrorListener = error -> {
                    // Display error message to the user.
                    if (null != error.networkResponse) {
                        showFailure(activity, new String(error.networkResponse.data));
                    } else {
                        showFailure(activity, error.toString());
                    }
                };

                JsonRequestWithUserAgent jsonRequestWithUserAgent =
                        new JsonRequestWithUserAgent(jsonObject,
                                jsonResponseListener, jsonErrorListener);
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonRequestWithUserAgent);
                // Starts the shared queue after the request has been added.
                VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().start();
            });
            t.start();
        });

        oldPasswordField = findViewById(R.id.editTextAuthorisationOldPwd);
        newPasswordField = findViewById(R.id.editTextAuthorisationNewPwd);
        // Each edit to either new-password field re-evaluates the submit state.
        newPasswordField.addTextChangedListener(new TextWatcher() {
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
        confirmPasswordField = findViewById(R.id.editTextAuthorisationNewPwd2);
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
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
        // Sets the starting state, so empty fields keep the button disabled.
        updateSubmitState();

        // With a registration code, the old password and its hint are hidden and the new-password
        // field gets focus; without one, the old field is focused first.
        if (!registrationCode.isEmpty()) {
            oldPasswordField.setVisibility(View.GONE);

            TextView textViewOldPwdHint =
                    findViewById(R.id.textViewOldPwdHint);
            textViewOldPwdHint.setVisibility(View.GONE);

            setPasswordButton.setText(R.string.set_new_pwd);

            newPasswordField.requestFocus();

            toolbar.setTitle(R.string.set_new_pwd);
        } else {
            oldPasswordField.requestFocus();

            toolbar.setTitle(R.string.change_pwd);
        }

        instance = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When enforceNoUsbDebugging returns true, the keyboard setup below is skipped.
        if (AppUtils.enforceNoUsbDebugging(this, true)) return;

        // The keyboard opens on the first visible field: the new password when a registration code
        // is set, otherwise the old one. The work is posted so the view has a window token by the
        // time it runs.
        if (!registrationCode.isEmpty()) {
            newPasswordField.post(() -> {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(newPasswordField.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED,
                        0);
                newPasswordField.requestFocus();
            });
        } else {
            oldPasswordField.post(() -> {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(oldPasswordField.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED,
                        0);
                oldPasswordField.requestFocus();
            });
        }
    }

    @Override
    public void onDestroy() {
        preferences.edit().apply();

        instance = null;

        super.onDestroy();
    }

    /**
     * For example, "secret1"/"secret1" enables the button, while "secret1"/"secret2" or
     * "abc"/"abc" leave it disabled.
     */
    private void updateSubmitState() {
        if (newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()) && newPasswordField.getText().toString().length() >= 6 && confirmPasswordField.getText().toString().length() >= 6) {
            setPasswordButton.setEnabled(true);
        } else {
            setPasswordButton.setEnabled(false);
        }
    }

    // Closes the progress dialog and shows the error message
    private static void showFailure(ChangeAuthorisationActivity activity, String message) {
        // Guards against a null dialog before dismissing it, so the alert is not left under a
        // progress spinner.
        if (null != activity.progressDialog) {
            activity.progressDialog.dismiss();
        }
        final AlertDialog alertDialog =
                new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(R.string.authorisation_failure);
        alertDialog.setIcon(android.R.drawable.ic_lock_lock);
        // set dismiss button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "OK", (dialog, which) -> {
                });
        // The message is the server's "msg", the error text, or the response body, depending on
        // the caller.
        alertDialog.setMessage(message);
        alertDialog.show();
    }
}
