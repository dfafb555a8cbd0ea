/*
 * Builds a settings screen from an XML preference resource and wires its rows to actions: opening
 * articles, starting authorisation or password-change screens, switching a fingerprint setting
 * kept in the app database, and listing the account's registered devices fetched from a server.
 * onCreate removes rows depending on the flavor, on fingerprint support and on whether a
 * personal-settings article exists, then calls loadDevices, which posts a JSON request and
 * rebuilds the device category from the reply. Each device row can send a removal request that
 * either reloads the list or closes the screen. Screens started for a result return through
 * onActivityResult, which acts on request codes 6, 15 and 20. The progressDialog field is shared
 * by the removal flow, loadDevices and showRegistrationError, which dismisses it before showing
 * any error.
 */
package com.dalronia.mapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalronia.mapp.authorisation.AuthorisationActivity;
import com.dalronia.mapp.authorisation.ChangeAuthorisationActivity;
import com.dalronia.mapp.data.Article;
import com.dalronia.mapp.data.DataSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a framework PreferenceActivity, every row is an android.preference object found by key with
 * findPreference; keys are either literal strings or string resources such as R.string.change_pwd
 * and R.string.prefcat.
 */
public class activity_settings_prefscreen extends PreferenceActivity {

    private String title = "";

    // Progress Dialog
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before any findPreference call below, because every lookup depends on the keys
        // defined in this resource; findPreference returns null for a key it does not know.
        addPreferencesFromResource(R.xml.settings);

        // In the "mapp" flavor only the data-protection and logout entries are wired up (the
        // other rows are removed), and the method returns early. The password, fingerprint,
        // article and device setup, the screenshot policy and loadDevices are all skipped.
        if("mapp".equals(AppConfig.flavor)) {
            // The general category holds the account rows; the device list lives in a separate
            // category keyed by R.string.prefcat.
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("prefcatallgemein");
            // Five rows are taken out of the general category, while the data-protection and
            // logout rows stay in this flavor.
            for (String key : new String[] {getString(R.string.change_pwd), "usefingerprint", "vouchercode", "newcardcode", "personalsettings"})
                prefCat.removePreference(findPreference(key));
            // The whole device category is dropped, so no device list appears in this flavor.
            getPreferenceScreen().removePreference(findPreference(getString(R.string.prefcat)));
            Preference button = findPreference("dataprotection");
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // Here the data-protection row opens DatenschutzActivity directly, whereas the
                    // other path loads an article from the database and goes through openArticle.
                    Intent myIntent = new Intent(activity_settings_prefscreen.this.getApplicationContext(), DatenschutzActivity.class);
                    activity_settings_prefscreen.this.startActivity(myIntent);
                    return true;
                }
            });

            button = findPreference("logout");
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    // Logout is confirmed first; the negative button has an empty handler, so
                    // choosing it only closes the dialog.
                    final AlertDialog ad = new AlertDialog.Builder(activity_settings_prefscreen.this).create();
                    ad.setTitle(getString(R.string.logout_device));
                    ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing is cleared here; the screen only hands result code 4 to the
                            // activity that started it and closes.
                            activity_settings_prefscreen.this.setResult(4);
                            activity_settings_prefscreen.this.finish();
                        }
                    });
                    ad.setMessage(getString(R.string.logout_device_summary));
                    ad.show();

                    return true;
                }
            });

            return;
        }

        Preference button = findPreference(getString(R.string.change_pwd));
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent myIntent = new Intent(activity_settings_prefscreen.this.getApplicationContext(), ChangeAuthorisationActivity.class);
                // Started under request code 7, which has no branch in onActivityResult, so the
                // outcome is not acted on in this class.
                activity_settings_prefscreen.this.startActivityForResult(myIntent, 7);

                return true;
            }
        });

        // Data protection article
        Article dp = null;
        try {
            // Any exception from the lookup is logged and leaves dp null, and openArticle turns a
            // null article into a not-available toast instead of failing.
            dp = ((MainApplication)getApplicationContext()).getDatabase().getArticle(6076L);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        // Copied into a final local so the anonymous listener below can capture it.
        final Article datenschutz = dp;

        button = findPreference("dataprotection");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                activity_settings_prefscreen.this.openArticle(datenschutz);
                // Returning false tells the framework the click was not fully handled, so its
                // default click handling for this row still runs.
                return false;
            }
        });

        CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("usefingerprint");
        Boolean fingerprintAvailable = false;

        // FingerprintManager exists only from API 23 (M); on older devices fingerprintAvailable
        // stays false and the row is removed below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
            // All three checks must pass: the permission is granted, the system service is present
            // and the hardware is detected.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                fingerprintAvailable = true;
            }
        }

        if(fingerprintAvailable) {
            // A missing setting reads as "yes", matching isFingerprintEnabled, so a device with
            // fingerprint support starts with the box checked.
            String res = ((MainApplication) getApplicationContext()).getDatabase().getSettingOrDefault("usefingerprint", "yes");
            checkbox.setChecked(res.equals("yes"));

            checkbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switching on is not stored yet: AuthorisationActivity must first confirm the
                    // user with biometrics turned off, and onActivityResult stores "yes" only on
                    // result 13 for request 20. Switching off is stored at once.
                    if ((Boolean) newValue) {
                        Intent myIntent = new Intent(activity_settings_prefscreen.this.getApplicationContext(), AuthorisationActivity.class);
                        myIntent.putExtra("UseBiometric", false);
                        myIntent.putExtra("OnlyCheck", true);
                        activity_settings_prefscreen.this.startActivityForResult(myIntent, 20);
                    } else {
                        ((MainApplication) getApplicationContext()).getDatabase().setSettings("usefingerprint", "no");
                    }
                    // Returning true accepts the new state, so the box shows checked while the
                    // check runs; result 17 later unchecks it again.
                    return true;
                }
            });
        }else{
            // Without fingerprint support the row is removed and the stored setting forced to
            // "no", so isFingerprintEnabled then returns false.
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("prefcatallgemein");
            prefCat.removePreference(checkbox);

            ((MainApplication) getApplicationContext()).getDatabase().setSettings("usefingerprint", "no");
        }

        // Personal settings article
        Article ps = null;
        try {
            // Looked up the same way as the data-protection article; whether it is null decides
            // which rows remain further down.
            ps = ((MainApplication)getApplicationContext()).getDatabase().getArticle(3408L);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        final Article personalsettings = ps;

        final Preference vouchercode = findPreference("vouchercode");
        vouchercode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent myIntent = new Intent(activity_settings_prefscreen.this.getApplicationContext(), AuthorisationActivity.class);
                myIntent.putExtra("OnlyCheck", true);
                // Request code 15: only when the check returns result 13 does onActivityResult
                // open the voucher-code screen.
                activity_settings_prefscreen.this.startActivityForResult(myIntent, 15);

                return false;
            }
        });

        final Preference newcardcode = findPreference("newcardcode");
        newcardcode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Returning false leaves the click to the framework's default handling for this
                // row.
                return false;
            }
        });

        final Preference personalSettings = findPreference("personalsettings");
        personalSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                activity_settings_prefscreen.this.openArticle(personalsettings);
                return false;
            }
        });

        PreferenceCategory prefCat = (PreferenceCategory)findPreference("prefcatallgemein");
        // The logout row is used only in the "mapp" flavor and is removed on this path.
        prefCat.removePreference(findPreference("logout"));
        // Exactly one of two sets remains: with the personal-settings article present the voucher
        // and new-card rows go; without it the personal-settings row goes.
        if(personalsettings == null) {
            prefCat.removePreference(personalSettings);
        }else{
            prefCat.removePreference(vouchercode);
            prefCat.removePreference(newcardcode);
        }

        // The category title is the common title with " (V" plus the package versionName and ")"
        // appended, or just the common title when the package lookup fails.
        String title = getString(R.string.title_common);
        PackageManager manager = getPackageManager();
        try {
            String pckg = getPackageName();
            // Flags 0 are enough because only versionName is read.
            PackageInfo info = manager.getPackageInfo(
                    pckg, 0);
            String version = "V" + info.versionName;
            title = title + " (" + version + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // title stays without version
        }
        // The title is set on the general category, not on the screen or toolbar.
        prefCat.setTitle(title);

        AppUtils.applyScreenshotPolicy(this);

        // Fetches the device list for the first time; the progress view it shows is hidden again
        // by the response or error handler.
        loadDevices();
    }

    /**
     * Starts AuthorisationActivity in check-only mode under request code 1, passing the article id
     * as "openArticle".
     */
    private void startAuthorisation(boolean useBiometric, long openArticle) {

        Intent autIntent = new Intent(activity_settings_prefscreen.this,AuthorisationActivity.class);
        autIntent.putExtra("OnlyCheck", true);
        autIntent.putExtra("openArticle", openArticle);

        activity_settings_prefscreen.this.startActivityForResult(autIntent, 1);
    }

    /**
     * Null gives a toast; only fullscreen articles are opened, and others are ignored without
     * feedback. Visibility decides: "public" is shown, "internal" is shown only while the
     * application's session is active and otherwise needs authorisation, and "confidential" always
     * needs authorisation. Any other visibility does nothing. Example: an internal fullscreen
     * article with no active session calls startAuthorisation and opens no view here.
     */
    public void openArticle(Article article) {
        if(article==null) {
            Toast.makeText(activity_settings_prefscreen.this, getString(R.string.entry_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        boolean show = false;
        if(article.fullscreen) {
            switch (article.visibility) {
                case "public":
                    show = true;
                    break;

                case "internal":
                    if (!((MainApplication)getApplicationContext()).sessionActive) {
                        startAuthorisation(true, article.articleId);
                    } else {
                        show = true;
                    }
                    break;
                case "confidential":
                    startAuthorisation(true, article.articleId);
                    break;
            }

            if(show)
            {
                Intent articleIntent = new Intent(activity_settings_prefscreen.this, FullscreenArticleView.class);
                articleIntent.putExtra("id", article.articleId);
                // The article is identified to FullscreenArticleView by its id only, and the view
                // is started under request code 4.
                activity_settings_prefscreen.this.startActivityForResult(articleIntent, 4);
            }
        }
    }

    /**
     * Only the exact string "yes" counts as enabled, and a missing setting defaults to "yes", the
     * same rule onCreate uses when setting the checkbox.
     */
    public static boolean isFingerprintEnabled(MainApplication app) {
        String res = app.getDatabase().getSettingOrDefault("usefingerprint", "yes");
        return res.equals("yes");
    }

    @Override
    public void setContentView(int layoutResID) {
        // A throwaway LinearLayout is given as parent with attach false, so the root's layout
        // parameters are resolved without adding it anywhere.
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_settings, new LinearLayout(this), false);

        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        // The back arrow simply finishes the activity; no result code is set, unlike the logout
        // path.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getString(R.string.settings));

        ViewGroup contentWrapper = contentView.findViewById(R.id.content_wrapper);
        // Any layout passed here, including the list layout the framework PreferenceActivity sets
        // up in super.onCreate, is placed inside content_wrapper below the toolbar.
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        // The wrapper, not the requested layout, becomes the window's content.
        getWindow().setContentView(contentView);
    }

    /**
     * Every touch, key or trackball event on this screen restarts the application-wide session
     * timer.
     */
    @Override
    public void onUserInteraction(){
        ((MainApplication)getApplicationContext()).restartSessionTimer();
    }

    /**
     * Shows the progress view on the calling thread, then builds the request on a new thread,
     * where it is only queued; the device category is rebuilt in the listeners. The body asks for
     * "alluserdevices" and carries persid, this device's id and the stored password.
     */
    final void loadDevices() {
        findViewById(R.id.progress_webview).setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {

                // A missing "persid" is sent as an empty string.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                final JSONObject jsonBody = new JSONObject();
                try
                {
                    jsonBody.put("get", "alluserdevices");
                    jsonBody.put("persid", preferences.getString("persid", ""));
                    jsonBody.put("deviceid", AppUtils.getAndroidId(getApplicationContext()));
                    jsonBody.put("pwd", DataSync.getPassword(getApplicationContext()));
                } catch (JSONException e) {
                    // A JSONException while filling the body is only logged; the request is still
                    // built and queued with whatever fields were added.
                    AppLog.logMessage(e.toString());
                }

                final JsonRequestWithUserAgent jsonRequest = new JsonRequestWithUserAgent(jsonBody, new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject listObj = ((JSONObject)response);

                            final JSONObject obj = listObj.getJSONObject("status");
                            // "NOK" is tested first, then "OK"; a code with neither prefix also
                            // ends in the error dialog, and the device category keeps its previous
                            // rows.
                            if (obj.getString("code").startsWith("NOK")) {
                                showRegistrationError(obj.getString("msg"));
                            } else {
                                if (obj.getString("code").startsWith("OK")) {
                                    // Dismisses the removal progress dialog when this load follows
                                    // a successful removal; on the first load the field is still
                                    // null.
                                    if(progressDialog != null)
                                        progressDialog.dismiss();

                                    JSONArray list = listObj.getJSONArray("devices");

                                    PreferenceCategory p = (PreferenceCategory) findPreference(getResources().getString(R.string.prefcat));
                                    // Example: two devices returned and maxdevices 3 gives a title
                                    // of the devices string followed by " (2/3)".
                                    p.setTitle(getString(R.string.devices) + " (" + list.length() + "/" + listObj.getInt("maxdevices") + ")");
                                    // Clears the earlier rows, including any add-device or retry
                                    // row, so repeated loads do not pile up entries.
                                    p.removeAll();

                                    for (int i = 0; i < list.length(); i++) {

                                        JSONObject device = list.getJSONObject(i);

                                        Preference dp = createDevicePreference();
                                        dp.setWidgetLayoutResource(R.layout.widget_device);
                                        final String deviceid = device.getString("deviceid");
                                        dp.setTitle(device.getString("devicetype"));
                                        // The summary shows "extrainfo" when the server sends it
                                        // and falls back to the raw device id otherwise.
                                        if (device.has("extrainfo")) {
                                            dp.setSummary(device.getString("extrainfo"));
                                        } else {
                                            dp.setSummary(deviceid);
                                        }

                                        // This device's row gets order 0 and a "this device"
                                        // suffix, other devices order 1 and the add-device row
                                        // order 2, so this device comes first and the add row
                                        // last.
                                        if(AppUtils.getAndroidId(getApplicationContext()).equals(device.getString("deviceid"))) {
                                            dp.setOrder(0);
                                            dp.setTitle(dp.getTitle() + " (" + getString(R.string.thisdevice) + ")");
                                        }else{
                                            dp.setOrder(1);
                                        }
                                        dp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                            @Override
                                            public boolean onPreferenceClick(Preference arg0) {
                                                // Tapping any device row, including this device's
                                                // own, asks whether to remove it.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity_settings_prefscreen.this);
                                                builder.setTitle(R.string.deregistration);
                                                builder.setMessage(R.string.myaccount_removedevice_question);
                                                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface somedialog, int which) {
                                                        // Stored in the shared field so the success path or
                                                        // showRegistrationError can dismiss it. It is
                                                        // created non-cancelable and then made cancelable,
                                                        // so Back closes it but a touch outside does not.
                                                        progressDialog = ProgressDialog.show(activity_settings_prefscreen.this, getString(R.string.deregistration),
                                                                getString(R.string.deregistration_running), true, false);
                                                        progressDialog.setIcon(android.R.drawable.ic_lock_lock);
                                                        progressDialog.setCancelable(true);
                                                        progressDialog.setCanceledOnTouchOutside(false);
                                                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {

                                                            }
                                                        });

                                                        // The removal body uses "set" = "removedevice" and
                                                        // names both the calling device ("deviceid") and the
                                                        // one to drop ("devicetoremove").
                                                        new Thread(new Runnable() {
                                                            public void run() {

                                                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                                                final JSONObject jsonBody = new JSONObject();
                                                                try
                                                                {
                                                                    jsonBody.put("set", "removedevice");
                                                                    jsonBody.put("persid", preferences.getString("persid", ""));
                                                                    jsonBody.put("pwd", DataSync.getPassword(getApplicationContext()));
                                                                    jsonBody.put("deviceid", AppUtils.getAndroidId(getApplicationContext()));
                                                                    jsonBody.put("devicetoremove", deviceid);

                                                                } catch (JSONException e) {
                                                                    AppLog.logMessage(e.toString());
                                                                }

                                                                final JsonRequestWithUserAgent jsonRequest = new JsonRequestWithUserAgent(jsonBody, new Response.Listener<Object>() {
                                                                    @Override
                                                                    public void onResponse(Object response) {
                                                                        try {
                                                                            JSONObject listObj = ((JSONObject)response);

                                                                            final JSONObject obj = listObj.getJSONObject("status");
                                                                            if (obj.getString("code").startsWith("NOK")) {
                                                                                showRegistrationError(obj.getString("msg"));
                                                                            } else {
                                                                                if (obj.getString("code").startsWith("OK")) {
                                                                                    progressDialog.dismiss();

                                                                                    // When the removed id is this device's own id the
                                                                                    // settings screen closes; otherwise the list is
                                                                                    // fetched again so the count and rows reflect the
                                                                                    // removal.
                                                                                    if(deviceid.equals(AppUtils.getAndroidId(getApplicationContext()))) {
                                                                                        activity_settings_prefscreen.this.finish();
                                                                                    }else {
                                                                                        loadDevices();
                                                                                    }
                                                                                }else{
                                                                                    showRegistrationError(obj.getString("msg"));
                                                                                }
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            showRegistrationError(e.toString());
                                                                        }
                                                                    }
                                                                }, new Response.ErrorListener() {
                                                                    @Override
                                                                    public void onErrorResponse(VolleyError error) {
                                                                        NetworkResponse response = error.networkResponse;
                                                                        if (null != response) {
                                                                            // A 500 status shows the server-error string, any
                                                                            // other status the response's toString, and no
                                                                            // response at all the error's own toString.
                                                                            switch (response.statusCode) {
                                                                                case 500:
                                                                                    showRegistrationError(getString(R.string.server_error));
                                                                                    break;
                                                                                default:
                                                                                    showRegistrationError(response.toString());
                                                                                    break;
                                                                            }
                                                                        } else {
                                                                            showRegistrationError(error.toString());
                                                                        }
                                                                    }
                                                                });


                                                                // Access the RequestQueue through your singleton class.
                                                                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonRequest);
                                                                // After queuing, this path also calls start on the
                                                                // queue, which the list request does not.
                                                                VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().start();
                                                        }
                                                        }).start();
                                                    }
                                                });

                                                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                                builder.show();

                                                return true;
                                            }
                                        });
                                        p.addPreference(dp);
                                    }

                                    // The add-device row appears only while fewer devices than
                                    // maxdevices are registered; with 3 of 3 it is left out.
                                    if (list.length() < listObj.getInt("maxdevices")) {
                                        addAddDevicePreference();
                                    }
                                }else{
                                    showRegistrationError(obj.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            // On a malformed reply the category is replaced by one retry row, and
                            // the parser message is also shown in the error dialog.
                            PreferenceCategory p = (PreferenceCategory) findPreference(getResources().getString(R.string.prefcat));
                            p.removeAll();

                            Preference dp = createDevicePreference();
                            dp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference arg0) {
                                    // The retry row shows the wait text and disables itself before
                                    // reloading, so a second tap cannot start another request; the
                                    // next rebuild removes it.
                                    arg0.setTitle(getString(R.string.settings_device_wait));
                                    arg0.setEnabled(false);

                                    loadDevices();
                                    return false;
                                }
                            });
                            dp.setTitle(getString(R.string.settings_device_error));
                            dp.setSummary(getResources().getString(R.string.nointernet));

                            p.addPreference(dp);

                            showRegistrationError(e.toString());
                        }

                        // Runs after both the success and the malformed-reply paths, including an
                        // "NOK" status, so the progress view is hidden in every case handled here.
                        findViewById(R.id.progress_webview).setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same status handling as the removal request, except that no response at
                        // all shows the no-internet string.
                        NetworkResponse response = error.networkResponse;
                        if (null != response) {
                            switch (response.statusCode) {
                                case 500:
                                    showRegistrationError(getString(R.string.server_error));
                                    break;
                                default:
                                    showRegistrationError(response.toString());
                                    break;
                            }
                        } else {
                            showRegistrationError(getResources().getString(R.string.nointernet));
                        }

                        // Network errors leave the same single retry row as a malformed reply
                        // does.
                        PreferenceCategory p = (PreferenceCategory) findPreference(getResources().getString(R.string.prefcat));
                        p.removeAll();

                        Preference dp = createDevicePreference();
                        dp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                arg0.setTitle(getString(R.string.settings_device_wait));
                                arg0.setEnabled(false);

                                loadDevices();
                                return false;
                            }
                        });
                        dp.setTitle(getString(R.string.settings_device_error));
                        dp.setSummary(getResources().getString(R.string.nointernet));

                        p.addPreference(dp);

                        findViewById(R.id.progress_webview).setVisibility(View.GONE);
                    }

                });

                // Access the RequestQueue through your singleton class.
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonRequest);


            }
        }).start();
    }

    /**
     * Used for both device rows and retry rows; each is a plain Preference bound to this activity.
     */
    final Preference createDevicePreference() {
        return new Preference(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 6 comes first from the add-device row's AuthorisationActivity; result 2 opens
        // the add-device screen under the same code, so result 2 from that screen opens it again.
        // The device list is not reloaded here.
        if (requestCode == 6) {
            if (resultCode == 2)
            {
                Intent myIntent = new Intent(getApplicationContext(), activity_settings_adddevice.class);
                startActivityForResult(myIntent, 6);
            }
        } else if (requestCode == 15) {
        if (resultCode == 13)
        {
            Intent myIntent = new Intent(getApplicationContext(), activity_preference_vouchercode.class);
            startActivity(myIntent);
        }
    } else if(requestCode == 20) {
            // Result 13 stores "yes"; result 17 only unchecks the box, leaving the stored value as
            // it was before the box was ticked. Any other result leaves the box checked and
            // nothing stored.
            if (resultCode == 13)
            {
                ((MainApplication) getApplicationContext()).getDatabase().setSettings("usefingerprint", "yes");
            } else if (resultCode == 17) {
                CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("usefingerprint");
                checkbox.setChecked(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including each return from the screens started here.
        AppUtils.enforceNoUsbDebugging(this, true);
    }

    /**
     * Every server or parse error, from both listing and removal, ends here, so any shared
     * progress dialog is dismissed before the message appears.
     */
    private void showRegistrationError(String msg) {
        if(progressDialog != null)
            progressDialog.dismiss();

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.registration_failure);
        alertDialog.setIcon(android.R.drawable.ic_lock_lock);
        // The button handler is empty; pressing it only closes the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }

                });
        alertDialog.setMessage(msg);

        // No dialog is shown while the activity is finishing, and an exception from show is logged
        // instead of propagated.
        if(!isFinishing()) {
            try {
                alertDialog.show();
            } catch (Exception e1) {
                AppLog.logMessage("ShowErrorMsg:" + e1.toString());
            }
        }
    }

    /**
     * Adds the add-device row at order 2, after every device row; its key is the same localized
     * string as its title.
     */
    private void addAddDevicePreference() {

        PreferenceCategory p = (PreferenceCategory) findPreference(getResources().getString(R.string.prefcat));

        Preference dp = new Preference(this);
        String adddev = getString(R.string.adddevice);
        dp.setTitle(adddev);
        dp.setKey(adddev);
        dp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent autIntent = new Intent(getApplicationContext(), AuthorisationActivity.class);
                // Unlike the other authorisation calls this intent carries no "OnlyCheck" extra,
                // and its result arrives as request code 6.
                startActivityForResult(autIntent, 6);
                return true;
            }
        });

        dp.setOrder(2);

        p.addPreference(dp);
    }

}
