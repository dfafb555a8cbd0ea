/*
 * Hosts the registration wizard: one fragment container plus previous and next buttons, with the
 * step counter choosing which fragment showStep puts in the container. The fragments write the
 * collected registration code, personal number and privacy acceptance back into this activity,
 * which also owns the enabled state of the next button. Reaching step 5 sends the data with the
 * device id in a single Volley JSON request built on a background thread. The response decides
 * whether the activity finishes with a result or shows a failure dialog whose OK runs the caller's
 * cancel callback, and permission results for the camera and internet requests return here as
 * well.
 */
package com.dalronia.mapp.registration;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.JsonRequestWithUserAgent;
import com.dalronia.mapp.R;
import com.dalronia.mapp.VolleySingleton;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration process over several fragments:
 * Step 0: StartFragment
 * Step 1: QrCodeFragment to scan the QR code
 * Step 2: RegistrationCodeFragment to enter the 12-character registration code
 * Step 3: PrivacyStatementFragment to accept the privacy statement
 * Step 4: PersIdFragment for the personal number
 * Step 5: sends the registration
 */

public class RegisterActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Current wizard position, always between 0 and 4 after showStep returns; 5 only triggers
     * submission and is stepped back at once.
     */
    private int step = 0;
    private Button prevButton;
    /**
     * Package-visible so PrivacyStatementFragment can enable and disable it directly.
     */
    Button nextButton;

    private ProgressDialog progressDialog = null;
    /**
     * Collected values start empty, and updateNextButton treats empty as missing.
     */
    private String registrationCode = "";
    private String persId = "";
    /**
     * Filled from AppUtils.getAndroidId in onCreate and sent as deviceid.
     */
    private String deviceId = "";
    /**
     * Written by the PrivacyStatementFragment checkbox and passed back to it in the fragment
     * arguments.
     */
    boolean privacyAccepted = false;
    /**
     * Only forwarded to fragments as TrackingEnabled; this class never sets it.
     */
    private boolean trackingEnabled = false;
    /**
     * Set when the camera request with code 18 is refused, and consumed by onResume, which then
     * moves on to manual entry.
     */
    private boolean cameraPermissionDenied = false;

    /**
     * Updates the enabled state of the next button.
     */
    public final void updateNextButton() {
        // Next is enabled only when registration code, device id and personal number are all
        // non-empty; their format is checked in the fragments, not here.
        if (!this.registrationCode.isEmpty() & !this.deviceId.isEmpty() & !this.persId.isEmpty()) {
            this.nextButton.setEnabled(true);
        } else {
            this.nextButton.setEnabled(false);
        }
    }

    /**
     * Called by fragments when registration code changed
     */
    public final void setRegistrationCode(String code, boolean isQRFragment) {
        try {
            this.registrationCode = code;
            // From the scanner at step 1, showStep(2) moves to step 3, the privacy statement,
            // skipping manual code entry.
            if (isQRFragment) {
                this.showStep(2, null);
            } else if (code.length() == 12) {
                // Manual entry allows next only for exactly 12 characters; with 11, for example,
                // the partial code is still stored but next stays disabled.
                this.nextButton.setEnabled(true);
            } else {
                this.nextButton.setEnabled(false);
            }
        } catch (Exception ex) {
            // Any exception is logged and otherwise ignored.
            AppLog.logMessage("setRegistrationCode:" + ex.toString());
        }
    }

    /**
     * Called by fragments when pers id changed
     */
    public final void setPersId(String persId, boolean submitRegistration, Callable cancelCallback) {
        this.persId = persId;
        // The step change is relative: showStep adds 5, so from the QR step 1 the total of 6 is
        // clamped to 5, which sends the registration.
        if (submitRegistration) {
            this.showStep(5, cancelCallback);
        }
    }

    /**
     * Called by fragments to change the next button
     */
    public final void setNextEnabled(boolean enabled) {
        this.nextButton.setEnabled(enabled);
    }

    /**
     * Shows a progress dialog and sends the registration request
     */
    private void submitRegistration(final Callable cancelCallback) {
        // Created indeterminate and non-cancelable, then made cancelable with the back key but not
        // by outside touches; the listeners dismiss it when a response or error arrives.
        this.progressDialog = ProgressDialog.show(this, this.getString(R.string.registration), this.getString(R.string.checkregistration), true, false);
        this.progressDialog.setIcon(android.R.drawable.ic_lock_lock);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setCanceledOnTouchOutside(false);

        this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // The JSON is assembled off the main thread and the request is handed to the shared Volley
        // queue, which sends it asynchronously.
        new Thread(new Runnable() {
            @Override
            public final void run() {

                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("set", "newregistration");
                    // The fields are read when the thread runs, so values set just before
                    // submitRegistration was called are included.
                    jsonData.put("persid", persId);
                    jsonData.put("registrationcode", registrationCode);
                    jsonData.put("deviceid", deviceId);
                    jsonData.put("devicetype", Build.MODEL);

                    jsonData.put("osversion", Build.VERSION.RELEASE);
                    // If the package lookup fails, appversion is left out of the payload instead
                    // of aborting the request.
                    try {
                        PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                        jsonData.put("appversion", pInfo.versionName);
                    } catch (Exception ex) {
                        // ignore
                    }
                } catch (JSONException ex) {
                    // A JSON error is logged and the request is still sent with whatever fields
                    // were added before it.
                    AppLog.logMessage(ex.toString());
                }

                Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                    @Override
                    public final void onResponse(JSONObject result) {

                        try {

                            JSONObject statusObject = result.getJSONObject("status");

                            // The server status code is matched by prefix: NOK and any
                            // unrecognised code show status.msg in a failure dialog, while NEWPWD
                            // and PWD count as success.
                            if (statusObject.getString("code").startsWith("NOK")) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                alertDialog.setTitle(R.string.registration_failure);
                                alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                // OK on a failure dialog runs cancelCallback, which for the QR
                                // scanner re-enables scanning; exceptions thrown by the callback
                                // are swallowed.
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            if (cancelCallback != null) {
                                                cancelCallback.call();
                                            }
                                        } catch (Exception ex) {
                                            //ignore
                                        }
                                    }
                                });
                                alertDialog.setMessage(statusObject.getString("msg"));
                                alertDialog.show();
                            } else if (statusObject.getString("code").startsWith("NEWPWD")) {
                                progressDialog.dismiss();

                                // The personal number is persisted under persid in the default
                                // preferences before the activity finishes.
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this.getApplicationContext());
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("persid", persId);
                                editor.apply();

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("registrationcode", registrationCode);
                                // NEWPWD returns result code 3 with the registration code in the
                                // intent, while PWD below returns result code 1 without extras.
                                RegisterActivity.this.setResult(3, returnIntent);
                                RegisterActivity.this.finish();

                            } else if (statusObject.getString("code").startsWith("PWD")) {

                                progressDialog.dismiss();

                                // persid in settings schreiben
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this.getApplicationContext());
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("persid", persId);
                                editor.apply();

                                RegisterActivity.this.setResult(1);
                                RegisterActivity.this.finish();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                alertDialog.setTitle(R.string.registration_failure);
                                alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            if (cancelCallback != null) {
                                                cancelCallback.call();
                                            }
                                        } catch (Exception ex) {
                                            //ignore
                                        }
                                    }
                                });
                                alertDialog.setMessage(statusObject.getString("msg"));
                                alertDialog.show();
                            }

                        } catch (JSONException ex) {
                            // Missing status, code or msg fields land here, and the dialog shows
                            // the exception text.
                            AppLog.logException(ex);

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                            alertDialog.setTitle(R.string.registration_failure);
                            alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        if (cancelCallback != null) {
                                            cancelCallback.call();
                                        }
                                    } catch (Exception ex) {
                                        //ignore
                                    }
                                }
                            });
                            alertDialog.setMessage(ex.toString());
                            alertDialog.show();
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public final void onErrorResponse(VolleyError error) {
                        AppLog.logException(error);
                        try {
                            // An HTTP response exists: status 500 gets the generic server error
                            // text, and any other status shows the raw response body decoded with
                            // the platform default charset.
                            if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 500) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                    alertDialog.setTitle(R.string.registration_failure);
                                    alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                if (cancelCallback != null) {
                                                    cancelCallback.call();
                                                }
                                            } catch (Exception ex) {
                                                //ignore
                                            }
                                        }
                                    });
                                    alertDialog.setMessage(RegisterActivity.this.getString(R.string.server_error));
                                    alertDialog.show();
                                } else {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                    alertDialog.setTitle(R.string.registration_failure);
                                    alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                if (cancelCallback != null) {
                                                    cancelCallback.call();
                                                }
                                            } catch (Exception ex) {
                                                //ignore
                                            }
                                        }
                                    });
                                    alertDialog.setMessage(new String(error.networkResponse.data));
                                    alertDialog.show();
                                }
                            } else {
                                // Without an HTTP response the error is classified by its class
                                // name in toString, so a NoConnectionError gets the no-internet
                                // message and anything else shows its own text.
                                if (error.toString().contains("NoConnectionError")) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                    alertDialog.setTitle(R.string.registration_failure);
                                    alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                if (cancelCallback != null) {
                                                    cancelCallback.call();
                                                }
                                            } catch (Exception ex) {
                                                //ignore
                                            }
                                        }
                                    });
                                    alertDialog.setMessage(RegisterActivity.this.getString(R.string.nointernet));
                                    alertDialog.show();
                                } else {
                                    AppLog.logException(error);

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                    alertDialog.setTitle(R.string.registration_failure);
                                    alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                if (cancelCallback != null) {
                                                    cancelCallback.call();
                                                }
                                            } catch (Exception ex) {
                                                //ignore
                                            }
                                        }
                                    });
                                    alertDialog.setMessage(error.toString());
                                    alertDialog.show();
                                }
                            }

                        } catch (Exception e) {
                            // Reached if handling the error itself throws, e.g. when
                            // networkResponse.data is null; an UnknownHostException text again
                            // maps to the no-internet message.
                            if (e.toString().contains("UnknownHostException")) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                alertDialog.setTitle(R.string.registration_failure);
                                alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            if (cancelCallback != null) {
                                                cancelCallback.call();
                                            }
                                        } catch (Exception ex) {
                                            //ignore
                                        }
                                    }
                                });
                                alertDialog.setMessage(RegisterActivity.this.getString(R.string.nointernet) + ":");
                                alertDialog.show();
                            } else {
                                AppLog.logException(e);

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                alertDialog.setTitle(R.string.registration_failure);
                                alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            if (cancelCallback != null) {
                                                cancelCallback.call();
                                            }
                                        } catch (Exception ex) {
                                            //ignore
                                        }
                                    }
                                });
                                alertDialog.setMessage(e.toString());
                                alertDialog.show();
                            }
                        }

                    }
                };

                final JsonRequestWithUserAgent volleyRequest = new JsonRequestWithUserAgent(jsonData, responseListener, errorListener);
                // Enqueued from the background thread; the progress dialog closes only in the
                // listeners above.
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(volleyRequest);

            }
        }).start();
    }


    /**
     * Shows next registration fragment
     */
    public final void showStep(int changeStep, final Callable cancelCallback) {
        // changeStep is relative: previous passes -1, next and the camera fallback +1, the scanner
        // +2 for a code and +5 to submit, and the sum is clamped to 0..5.
        this.step = this.step + changeStep;
        if (this.step <= 0) {
            this.step = 0;
        }
        if (this.step > 5) {
            this.step = 5;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each fragment that takes arguments gets a snapshot of the current values; the fragments
        // for steps 0 and 1 are created without them.
        Bundle args = new Bundle();
        args.putString("DeviceId", this.deviceId);
        args.putString("RegistrationCode", this.registrationCode);
        args.putString("PersonalNr", this.persId);
        args.putBoolean("PrivacyStatementAccepted", this.privacyAccepted);
        args.putBoolean("TrackingEnabled", this.trackingEnabled);

        // Step 0 always allows next, whose handler checks the stored preferences before advancing.
        if (this.step == 0) {
            ft.replace(R.id.registration_fragmentcontainer, new StartFragment());
            this.prevButton.setVisibility(View.GONE);
            this.nextButton.setText(R.string.next);
            this.nextButton.setEnabled(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides a keyboard that PersIdFragment may have forced open.
            imm.hideSoftInputFromWindow(nextButton.getWindowToken(), 0);

        } else if (this.step == 1) {
            ft.replace(R.id.registration_fragmentcontainer, new QrCodeFragment());
            this.prevButton.setVisibility(View.VISIBLE);
            // At the scanner the next button reads skip and always advances to manual code entry.
            this.nextButton.setText(R.string.skip);

            this.nextButton.setEnabled(true);

        } else if (this.step == 2) {
            RegistrationCodeFragment registrationCodeFragment = new RegistrationCodeFragment();
            registrationCodeFragment.setArguments(args);
            ft.replace(R.id.registration_fragmentcontainer, registrationCodeFragment);
            this.prevButton.setVisibility(View.VISIBLE);
            this.nextButton.setText(R.string.next);

            // Returning to step 2 restores the button state from the stored code, so a
            // 12-character code scanned earlier keeps next enabled.
            if (this.registrationCode.length() == 12) {
                this.nextButton.setEnabled(true);
            } else {
                this.nextButton.setEnabled(false);
            }

        } else if (this.step == 3) {
            PrivacyStatementFragment privacyStatementFragment = new PrivacyStatementFragment();
            privacyStatementFragment.setArguments(args);
            ft.replace(R.id.registration_fragmentcontainer, privacyStatementFragment);
            this.prevButton.setVisibility(View.VISIBLE);
            this.prevButton.requestFocus();
            this.nextButton.setText(R.string.next);

            if (privacyAccepted == true) {
                this.nextButton.setEnabled(true);
            } else {
                this.nextButton.setEnabled(false);
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nextButton.getWindowToken(), 0);

        } else if (this.step == 4) {
            PersIdFragment persIdFragment = new PersIdFragment();
            persIdFragment.setArguments(args);
            ft.replace(R.id.registration_fragmentcontainer, persIdFragment);
            this.prevButton.setVisibility(View.VISIBLE);
            this.nextButton.setText(R.string.next);
            // Next starts disabled; the PersIdFragment text watcher re-enables it once its
            // pre-filled or typed value is valid.
            this.nextButton.setEnabled(false);
        } else if (this.step == 5) {
            // Step 5 has no fragment: the counter drops back to 4 and the transaction below
            // commits with no change, so the visible fragment stays while the request runs.
            this.step = this.step - 1;
            // INTERNET is a normal permission granted at install, so this check normally passes;
            // otherwise submission resumes from onRequestPermissionsResult without the cancel
            // callback.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                requestInternetPermission();
            } else {
                this.submitRegistration(cancelCallback);
            }
        }

        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_register);

        this.prevButton = findViewById(R.id.registration_button_prev);
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showStep(-1, null);
            }
        });

        this.nextButton = findViewById(R.id.registration_button_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                // stored registration code and persid are submitted directly
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Checked on every next click, at any step: if both stored keys exist they are
                // read, removed synchronously with commit so they are used only once, and
                // submitted without going through the remaining steps.
                if (settings.contains("_registrationcode") && settings.contains("_persid")) {

                    registrationCode = settings.getString("_registrationcode", "");
                    persId = settings.getString("_persid", "");

                    SharedPreferences.Editor spe = settings.edit();
                    spe.remove("_persid");
                    spe.remove("_registrationcode");
                    spe.commit();

                    submitRegistration(null);
                } else {
                    // Otherwise next advances one step, and from step 4 this reaches submission.
                    showStep(1, null);
                }
            }
        });

        // Set before showStep(0), so updateNextButton sees a device id once the fragments call it.
        deviceId = AppUtils.getAndroidId(getBaseContext());

        this.showStep(0, null);
    }

    /**
     * If a rationale should be shown, nothing is requested and the registration is not sent;
     * otherwise request code 1 routes the answer back to onRequestPermissionsResult.
     */
    private void requestInternetPermission() {

        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.INTERNET)) {

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 refreshes the device id whatever the outcome.
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // all ok
                deviceId = AppUtils.getAndroidId(getBaseContext());
            } else {
                deviceId = AppUtils.getAndroidId(getBaseContext());
            }
        } else if (requestCode == 1) {
            // A granted internet permission sends the registration again, without a cancel
            // callback.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // request again
                this.submitRegistration(null);
            } else {
                // do nothing
            }
        } else if (requestCode == 18) {
            // camera
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Any refusal, or an empty result for the camera request, is remembered and
                // handled in onResume.
                cameraPermissionDenied = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When AppUtils.enforceNoUsbDebugging returns true, the rest is skipped, including the
        // camera fallback.
        if (AppUtils.enforceNoUsbDebugging(this, true)) {
            return;
        }

        if (cameraPermissionDenied) {
            // From step 1 this moves to step 2, manual registration code entry; clearing the flag
            // makes it happen once per denial.
            this.showStep(1, null);
            cameraPermissionDenied = false;
        }
    }

    @Override
    public void onBackPressed() {
        // At the first step, back ends the activity with result code 17; at any other step it
        // behaves like the previous button.
        if (this.step == 0) {
            this.setResult(17);
            this.finish();
        } else {
            this.showStep(-1, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
