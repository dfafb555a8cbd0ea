/*
 * Hosts the app's main screen: a navigation drawer of menu entries loaded from the local database,
 * a toolbar with search and an options menu, and a content area that selectItem swaps between
 * article lists, a web view, search and settings. On creation it either starts registration
 * (request code 12) when no auth state or person id is stored, or runs maintenance, background
 * sync, topic subscription, profile and menu loading and the location client. Other parts of the
 * app steer it through broadcasts on the app id action, handled by broadcastReceiver, and through
 * activity results dispatched by request code in onActivityResult. The current and previous
 * selection live in static fields, so they outlast a recreated activity.
 */
package com.dalronia.mapp;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalronia.mapp.authorisation.AuthorisationActivity;
import com.dalronia.mapp.authorisation.ChangeAuthorisationActivity;
import com.dalronia.mapp.data.Article;
import com.dalronia.mapp.data.AnimatedExpandableListView;
import com.dalronia.mapp.data.DataSync;
import com.dalronia.mapp.data.Downloader;
import com.dalronia.mapp.data.MenuEntry;
import com.dalronia.mapp.device.ManagedDeviceCheck;
import com.dalronia.mapp.fragments.ArticleListFragment;
import com.dalronia.mapp.fragments.WebViewFragment;
import com.dalronia.mapp.registration.ActivityRegistration;
import com.dalronia.mapp.registration.RegisterActivity;
import com.dalronia.mapp.search.SearchFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

/**
 * Implements the NDEF push callback and the Play services connection callbacks; of these, only
 * onConnected does work, starting location updates.
 */
public class MainActivity extends AppCompatActivity implements
        NfcAdapter.CreateNdefMessageCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set from outside this class; while true, onBackPressed does nothing unless the drawer or the
     * floating action menu is open.
     */
    public static boolean backPressBlocked = false;
    /**
     * Menu id of the screen shown, with -9999 for the overview. It is static, so a recreated
     * activity reopens the same screen through selectItem in onCreate.
     */
    private static int selectedId = -9999;
    private static String selectedTitle = "Aktuell";
    /**
     * Selection before the last selectItem call, used to roll back selectedId and selectedTitle
     * when a fullscreen article opens instead of a list.
     */
    private static int previousId = -9999;
    private static String previousTitle = "Aktuell";

    /**
     * Static and rebuilt on each onCreate that needs no registration; startLocationUpdates and
     * onStop check it for null and for a live connection before using it.
     */
    private static GoogleApiClient apiClient = null;
    private static LocationRequest locationRequest = null;
    /**
     * Empty list handed to the adapter in onCreate; loadMenuItems later gives the adapter a new
     * list rather than filling this one.
     */
    private final ArrayList<GroupItem> groups = new ArrayList<>();
    // Controls for the views
    private DrawerLayout drawerLayout;
    private AnimatedExpandableListView drawerList;
    private LinearLayout leftDrawer;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerAdapter drawerAdapter;
    private TextView profileName;
    private CircleImageView profileImage;
    private Toolbar toolbar;
    private SearchView searchView;
    private SharedPreferences prefs;

    // font definitions
    private Typeface fontRegular;
    private Typeface fontMedium;
    // bookkeeping items
    private ArrayList<MenuEntry> menuItems;
    private NfcAdapter nfcAdapter;

    private AuthorizationService authService;


    /**
     * Article to open from a notification extra or an app link; onResume sets it and clears it
     * again, with 0 meaning none.
     */
    long pendingArticleId = 0;
    /**
     * Shared by runActualization and onResume; the updateprogress broadcast rewrites its message
     * only while it shows.
     */
    ProgressDialog progressDialog = null;
    private int expandedGroup = -1; // currently expandedGroup (or -1 if none)
    /**
     * Stops updateProfile from starting a second token refresh while one is pending;
     * handleAuthResponse clears it on every outcome.
     */
    private boolean authInProgress = false;


    /**
     * Copies each new location into the application's shared location object; if that object is
     * null, the update is dropped rather than stored.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (MainApplication.lastLocation != null) {
                MainApplication.lastLocation.set(location);
            }
        }
    };

    /**
     * Receives the broadcasts registered in onCreate for the app id action. The extras are checked
     * in a fixed order, an action key, then a device key, then a notify key, and only the first
     * one present is handled.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            if (intent.getExtras().containsKey("action")) {
                String action = intent.getExtras().getString("action");
                switch (action) {
                    case "reload_menu":
                        loadMenuItems();
                        break;
                    case "reload_profile":
                        updateProfile();
                        break;
                    // Finishes any authorisation screen already open before starting a new one, so
                    // only one is on the stack; its result comes back under request code 1.
                    case "PWD":
                        if (AuthorisationActivity.instance != null)
                            AuthorisationActivity.instance.finish();

                        Intent authIntent = new Intent(context, AuthorisationActivity.class);
                        startActivityForResult(authIntent, 1);
                        break;
                    // Same as PWD but for the password change screen, passing on a registration
                    // code when the broadcast carried one.
                    case "NEWPWD":
                        if (ChangeAuthorisationActivity.instance != null)
                            ChangeAuthorisationActivity.instance.finish();

                        authIntent = new Intent(context, ChangeAuthorisationActivity.class);
                        if (intent.hasExtra("registrationcode"))
                            authIntent.putExtra("registrationcode", intent.getExtras().getString("registrationcode"));
                        startActivityForResult(authIntent, 1);
                        break;
                    // maxval is formatted into the progress string of the dialog opened by
                    // runActualization or onResume; when no dialog shows, the broadcast has no
                    // effect.
                    case "updateprogress":
                        if (progressDialog != null && progressDialog.isShowing()) {
                            int maxVal = intent.getExtras().getInt("maxval");
                            progressDialog.setMessage(getString(R.string.actualization_running_with_progress, maxVal));
                        }
                        break;
                    // Looks up the article by id and opens it; an article missing from the
                    // database reaches openArticle as null and shows a toast there.
                    case "showarticle":
                        long articleId = intent.getExtras().getLong("article_id");
                        String extraParameter = null;
                        if (intent.hasExtra("extraparameters"))
                            extraParameter = intent.getExtras().getString("extraparameters");
                        final Article articleItem = ((MainApplication) getApplicationContext()).getDatabase().getArticle(articleId);
                        openArticle(articleItem, extraParameter);
                        break;
                }
            } else if (intent.getExtras().containsKey("device")) {
                if (intent.getExtras().getString("device").equals("delete")) {
                    String PersId = intent.getExtras().getString("persid", "");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("menue");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("menue" + PersId);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("D" + AppUtils.getAndroidId(getBaseContext()));
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("U" + PersId);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("UC" + PersId);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("A0");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("A" + PersId);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("N" + PersId);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("N" + AppUtils.getAndroidId(getApplicationContext()));
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("NALL");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("GETDATA");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("GETDATA" + PersId);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("GETDATA" + AppUtils.getAndroidId(getApplicationContext()));
                    moveTaskToBack(true);
                    finish();
                }
            } else if (intent.getExtras().containsKey("notify")) {
                String notifyText = intent.getExtras().getString("notify");
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this)
                        .setSmallIcon(R.drawable.ic_live_help_black_48dp)
                        .setContentTitle("Notification!")
                        .setContentText(notifyText)
                        .setAutoCancel(true);
                PendingIntent mPendingIntent = PendingIntent.getActivity(MainActivity.this, 0, new Intent(MainActivity.this, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
                mBuilder.setContentIntent(mPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.notify(0, mBuilder.build());
            }
        }
    };

    /**
     * Runs once the static client has connected after apiClient.connect() in onCreate, so this is
     * where location updates can really begin.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Needs a connected client and otherwise returns at once, as happens in onStart before the
     * first connection. With coarse location granted it requests fused updates into
     * locationListener; without it, it falls back to the application's saved location.
     */
    @SuppressWarnings({"MissingPermission"})
    private void startLocationUpdates() {
        if (apiClient == null || !apiClient.isConnected())
            return;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            createLocationRequest();
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
        } else {
            ((MainApplication) getApplicationContext()).loadSavedLocation();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Replaces the shared request on each call. Updates are asked for every 30000 ms (30 s) and
     * accepted as often as every 5000 ms (5 s) when they arrive sooner, at balanced power
     * accuracy.
     */
    private static void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Closes the database, unregisters the receiver and disposes a pending auth service.
     * Unregistering throws IllegalArgumentException when the receiver was never registered, as
     * when onCreate returned early on the USB debugging check, so that exception is caught.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainApplication) getApplicationContext()).closeDatabase();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignore) {
        }

        if (authService != null) {
            authService.dispose();
            authService = null;
        }
    }

    /**
     * Starts updates before super.onStart. On a cold start the client is not connected yet, so
     * this call returns at once and onConnected starts them later.
     */
    @Override
    public void onStart() {
        startLocationUpdates();
        super.onStart();
    }

    /**
     * Stops the listener when the activity leaves the foreground, matching onStart; the same
     * permission check guards the removal as guarded the request.
     */
    @Override
    public void onStop() {
        if (apiClient != null && apiClient.isConnected()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
            }
        }
        super.onStop();
    }

    /**
     * Turns the hardware menu key into opening the toolbar's options menu on key release. Both
     * press and release return true, so default menu handling never sees them.
     */
    @SuppressWarnings("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                getSupportActionBar().openOptionsMenu();
            }

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Dispatches by request code: 12 registration, 1 authorisation, 24 data saver settings, 5
     * settings. Results for code 4 (fullscreen article) and 9000 (Play services dialog) match no
     * case and are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Registration results: 3 goes on to the password change screen, 17 closes the app, 1
            // syncs or asks for the password, and 2 recreates the activity so onCreate runs again
            // on the newly stored data.
            case 12:
                if (resultCode == 3) {
                    Intent authIntent = new Intent(this, ChangeAuthorisationActivity.class);
                    if (data != null && data.hasExtra("registrationcode"))
                        authIntent.putExtra("registrationcode", data.getExtras().getString("registrationcode"));

                    startActivityForResult(authIntent, 1);
                }
                else if (resultCode == 17) {
                    finish();
                }
                else if (resultCode == 1) {
                    // For the mapp flavor the sync and subscription start directly; other flavors
                    // first ask for the password, and that result 2 under request code 1 starts
                    // them.
                    if ("mapp".equals(AppConfig.flavor)) {
                        runActualization();
                        subscribeIfAvailable();

                    }
                    else {
                        startAuthorisation(false, -1);
                    }
                }
                else if (resultCode == 2) {
                    this.recreate();
                }
                break;
            // Authorisation results: 2 syncs and subscribes, 8 only syncs, 18 closes the app, and
            // 13, 3, 1 and 17 leave everything as it is.
            case 1:
                if (resultCode == 2) {
                    runActualization();
                    subscribeIfAvailable();

                }
                else if (resultCode == 13 && data != null && data.hasExtra("openArticle")) {

                }
                else if (resultCode == 3) {

                }
                else if (resultCode == 8) {
                    runActualization();
                }
                else if (resultCode == 1 || resultCode == 17) {
                    // ignore result
                }
                else if (resultCode == 18) {
                    finish();
                }
                break;
            // Back from the system data saver page opened by the banner, so the banner is checked
            // again.
            case 24:
                updateDataSaverWarning();
                break;
            case 5:
                if (resultCode == 4) {
                    // sendBroadcast returns at once, and the receiver runs later on this same main
                    // thread, after reset below has cleared the preferences. So the persid whose
                    // topics the receiver unsubscribes goes with the broadcast.
                    Intent deleteIntent = new Intent(AppConfig.getAppId());
                    deleteIntent.putExtra("device", "delete");
                    deleteIntent.putExtra("persid", prefs.getString("persid", ""));
                    getBaseContext().sendBroadcast(deleteIntent);
                    ((MainApplication) getApplicationContext()).getDatabase().reset();
                }
                break;
        }
    }

    /**
     * Shows a progress dialog the user cannot dismiss, then runs a full sync. On success the
     * options menu is rebuilt and the overview shown; on either outcome the dialog is cancelled,
     * which is the only way it closes.
     */
    private void runActualization() {
        progressDialog = ProgressDialog.show(this, getString(R.string.actualization), getString(R.string.actualization_running), true, false);
        progressDialog.setIcon(android.R.drawable.ic_lock_lock);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ;
            }
        });
        progressDialog.show();
        DataSync.syncAll(getApplicationContext(), new Callable() {
            @Override
            public Object call() {
                supportInvalidateOptionsMenu();
                selectHome(-9999);
                progressDialog.cancel();
                return null;
            }
        }, new Callable() {
            @Override
            public Object call() {
                progressDialog.cancel();
                return null;
            }
        });
    }

    /**
     * passwordCheckOnly and the article id travel as the extras OnlyCheck and openArticle, and the
     * result comes back under request code 1. Callers pass -1 when no article is involved.
     */
    private void startAuthorisation(boolean passwordCheckOnly, long openArticle) {
        Intent authIntent = new Intent(this, AuthorisationActivity.class);
        authIntent.putExtra("OnlyCheck", passwordCheckOnly);
        authIntent.putExtra("openArticle", openArticle);
        startActivityForResult(authIntent, 1);
    }

    /**
     * Every touch or key press by the user restarts the application's session timer.
     */
    public void onUserInteraction() {
        ((MainApplication) getApplicationContext()).restartSessionTimer();
    }

    /**
     * The toggle is null when onCreate returned early, so the indicator state is synced only when
     * it exists.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // sync the state of the drawer toggle
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Goes to the overview, or to search when called with -9995; the title passed is the overview
     * string in both cases.
     */
    private void selectHome(int menuId) {
        selectItem(menuId, getString(R.string.overview));
    }

    /**
     * Saves the current selection as previous, then maps the id. -9999 and 1 both mean overview:
     * they store -9999 and show the article list of menu 1. Search (-9995) and settings (-9998)
     * keep the current selection, so leaving them returns to the same screen. Any other id, -9996
     * included, becomes the selection. Example: from menu 7, selectItem(-9998, ...) leaves
     * selectedId at 7 and starts settings.
     */
    public void selectItem(int menuId, String title) {

        previousId = selectedId;
        previousTitle = selectedTitle;

        switch (menuId) {
            case -9999:
                selectedId = -9999;
                selectedTitle = title;
                menuId = 1;
                break;
            case -9995: // search
            case -9998: // settings
                break;
            case 1: // overview (dashboard)
                selectedId = -9999;
                selectedTitle = title;
                break;
            default:
                selectedId = menuId;
                selectedTitle = title;
                break;
        }

        // Tracking errors are swallowed so they cannot stop navigation.
        try {
            ((MainApplication) getApplicationContext()).trackScreen(title);
        } catch (Exception ignore) {
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Bundle args = new Bundle();
        // For -9999 this is already 1, since menuId was rewritten in the switch above.
        args.putLong("menue_id", menuId);

        switch (menuId) {
            // Shows the imprint from a raw resource in a web view fragment and sets the toolbar
            // title.
            case -9996: // Impressum
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);
                String content = AppUtils.readRawResource(getApplicationContext(), R.raw.imprint);
                args.putString("content", content);
                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setArguments(args);
                transaction.replace(R.id.maincontent, webViewFragment);
                break;
            case -9995: // Suche
                transaction.replace(R.id.maincontent, new SearchFragment());
                break;
            // Settings open as an activity, not a fragment, so the transaction commits with
            // nothing in it; the result returns under request code 5.
            case -9998: // Settings
                Intent intent = new Intent(this, activity_settings_prefscreen.class);
                startActivityForResult(intent, 5);
                break;
            default: // ArticleList
                // check for fullscreen item
                List<Article> menuArticles = ((MainApplication) getApplicationContext()).getDatabase().getMenuArticles(menuId);

                boolean openfragment = true;
                // first, check if we only have one article and check, if it's fullscreen
                if (menuArticles.size() == 1) {
                    Article item = menuArticles.get(0);

                    // A lone fullscreen article opens directly instead of a list. The selection is
                    // rolled back to the values saved at the start of this call, since no new
                    // screen replaced the content.
                    if (item.fullscreen) {
                        openfragment = false;

                        openArticle(item, "");

                        selectedId = previousId;
                        selectedTitle = previousTitle;
                    }
                }

                // otherwise show the article list of the menu
                if (openfragment) {
                    // The title may hold HTML, so it is converted to plain text for the toolbar.
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(MainApplication.htmlToText(title));
                    }
                    ArticleListFragment articleListFragment = new ArticleListFragment();
                    articleListFragment.setArguments(args);
                    transaction.replace(R.id.maincontent, articleListFragment);
                }
                break;
        }
        // Committed in every case, even when nothing was added to it.
        transaction.commit();
    }

    /**
     * Returns true only when Play services is usable. A problem the user can resolve shows the
     * system dialog with request code 9000; any other problem finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Acts only on fullscreen articles: null gives a toast, and a non-fullscreen item is left
     * alone. public opens at once, confidential always asks for the password first, internal asks
     * only when no session is active, and any other visibility does nothing. The authorisation
     * screen receives the article id.
     */
    public void openArticle(Article item, String param) {
        if (item == null) {
            Toast.makeText(this, getString(R.string.entry_not_available), Toast.LENGTH_LONG).show();
        } else if (item.fullscreen) {
            boolean startWeb = false;

            switch (item.visibility) {
                case "public":
                    startWeb = true;
                    break;
                case "confidential":
                    startWeb = false;
                    startAuthorisation(true, item.articleId);
                    break;
                case "internal":
                    if (((MainApplication) getApplicationContext()).sessionActive) {
                        startWeb = true;
                    } else {
                        startWeb = false;
                        startAuthorisation(true, item.articleId);
                    }
                    break;
                default:
                    startWeb = false;
                    break;
            }

            // The viewer runs under request code 4. Extra parameters are passed only when not
            // null; callers here pass an empty string or a value taken from a broadcast.
            if (startWeb) {
                Intent intent = new Intent(this, FullscreenArticleView.class);
                intent.putExtra("id", item.articleId);
                if (param != null)
                    intent.putExtra("extraparameters", param);
                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * Subscribes to topics meant for all users, for this person id and for this device's Android
     * id. Both person id lookups read the same default preferences, so prefs and settings yield
     * the same value. An empty person id yields bare prefix topics, such as U.
     */
    private void subscribeTopics() {
        String PersId = prefs.getString("persid", "");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        FirebaseMessaging.getInstance().subscribeToTopic("menue");
        FirebaseMessaging.getInstance().subscribeToTopic("menue" + PersId);
        FirebaseMessaging.getInstance().subscribeToTopic("D" + AppUtils.getAndroidId(getBaseContext()));
        FirebaseMessaging.getInstance().subscribeToTopic("U" + PersId);
        FirebaseMessaging.getInstance().subscribeToTopic("UC" + PersId);
        FirebaseMessaging.getInstance().subscribeToTopic("A0");
        FirebaseMessaging.getInstance().subscribeToTopic("A" + PersId);
        FirebaseMessaging.getInstance().subscribeToTopic("N" + settings.getString("persid", ""));
        FirebaseMessaging.getInstance().subscribeToTopic("N" + AppUtils.getAndroidId(getApplicationContext()));
        FirebaseMessaging.getInstance().subscribeToTopic("NALL");
        FirebaseMessaging.getInstance().subscribeToTopic("GETDATA");
        FirebaseMessaging.getInstance().subscribeToTopic("GETDATA" + settings.getString("persid", ""));
        FirebaseMessaging.getInstance().subscribeToTopic("GETDATA" + AppUtils.getAndroidId(getApplicationContext()));
    }

    /**
     * Subscribing needs Play services. When it is missing, checkPlayServices shows its dialog or
     * finishes the activity, and nothing is subscribed.
     */
    private void subscribeIfAvailable() {
        if (checkPlayServices()) {
            subscribeTopics();
        }
    }

    //NFC MESSAGE
    public NdefMessage createNdefMessage(NfcEvent event) {

        // Put our identifying text/"tag" in the NDEF Record
        String text = "IMEI";
        byte[] payload = "4711".getBytes();

        byte[] mimeBytes = "KyoceraNFCP2P".getBytes(Charset.forName("US-ASCII"));
        byte[] id = text.getBytes();
        // Builds a single MIME media record whose type, id and payload come from fixed strings, so
        // every push sends the same message.
        NdefRecord myRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                mimeBytes, id, payload);

        return new NdefMessage(new NdefRecord[]{myRecord});

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns right after super.onCreate when the USB debugging check asks for it. The layout
        // is then never set and nothing is registered; onPostCreate and onDestroy tolerate that
        // state.
        if (AppUtils.enforceNoUsbDebugging(this, false)) {
            return;
        }
        setContentView(R.layout.activity_main);

        // Setup the Crashlytics logger
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        // load some settings from preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Typefaces loaded from assets, used by the drawer header and by the adapter's row views.
        fontRegular = Typeface.createFromAsset(getAssets(), "DINNextLTPro-Regular.otf");
        fontMedium = Typeface.createFromAsset(getAssets(), "DINNextLTPro-Medium.otf");

        try {
            ((MainApplication) getApplicationContext()).trackScreen("");
        } catch (Exception ignore) {
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        leftDrawer = findViewById(R.id.left_drawer);
        leftDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consumes clicks on the drawer background
            }
        });

        profileName = drawerLayout.findViewById(R.id.profilename);
        profileName.setTypeface(fontRegular);
        profileImage = drawerLayout.findViewById(R.id.profilecircleView);

        TextView appName = findViewById(R.id.textViewDrawerAppName);
        appName.setTypeface(fontMedium);

        // toolbar
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar();
        // drawer shadow on the start edge
        Drawable shadow = ContextCompat.getDrawable(drawerLayout.getContext(), R.drawable.drawer_shadow);
        drawerLayout.setDrawerShadow(shadow, GravityCompat.START);

        // adapter for the Main activity drawer
        drawerAdapter = new DrawerAdapter(this);
        // The adapter starts with the empty groups list; loadMenuItems replaces it when no
        // registration is needed.
        drawerAdapter.groups = groups;
        drawerList.setAdapter(drawerAdapter);
        drawerList.setChildIndicator(null);
        // Returns true for every group click, so ExpandableListView never expands or collapses a
        // group on its own. A group without children acts like a menu entry; a group with children
        // toggles, and expandedGroup keeps at most one group open.
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
                if (drawerAdapter.getGroupItem(groupPosition).children.size() == 0) {
                    // The drawer closes first, and the selection runs 250 ms later, reading the
                    // group's entry at that moment.
                    drawerLayout.closeDrawer(leftDrawer, true);
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MenuEntry menuItem = drawerAdapter.getGroupItem(groupPosition).menuItem;
                            selectItem(menuItem.menuId, menuItem.title);
                        }
                    }, 250);
                } else {
                    if (drawerList.isGroupExpanded(groupPosition)) {
                        // collapse with animation, unless the group is not fully visible
                        int groupFlatPosition = drawerList.getFlatListPosition(AnimatedExpandableListView.getPackedPositionForGroup(groupPosition));
                        // Labelled block: break collapse leaves it with a plain collapse when the
                        // group row is not among the visible rows or reaches the list bottom, and
                        // skips the animated path.
                        collapse:
                        {
                            if (groupFlatPosition != -1) {
                                // Index of the group row among the visible child views; for
                                // example, flat position 12 with first visible position 9 gives
                                // index 3.
                                int childIndex = groupFlatPosition - drawerList.getFirstVisiblePosition();
                                if (childIndex < 0 || childIndex >= drawerList.getChildCount()) {
                                    drawerList.collapseGroup(groupPosition);
                                    break collapse;
                                }
                                View groupView = drawerList.getChildAt(childIndex);
                                if (groupView != null && groupView.getBottom() >= drawerList.getBottom()) {
                                    drawerList.collapseGroup(groupPosition);
                                    break collapse;
                                }
                            }
                            // When the list is scrolled into this group's children, the collapse
                            // animation starts from the first visible child. Example: child 4 of
                            // this group at the top gives 4, while a row of another group at the
                            // top gives 0.
                            long firstVisiblePosition = drawerList.getExpandableListPosition(drawerList.getFirstVisiblePosition());
                            int firstVisibleChild = AnimatedExpandableListView.getPackedPositionChild(firstVisiblePosition);
                            int firstVisibleGroup = AnimatedExpandableListView.getPackedPositionGroup(firstVisiblePosition);
                            int firstChildPosition = firstVisibleChild != -1 && firstVisibleGroup == groupPosition ? firstVisibleChild : 0;
                            AnimatedExpandableListView.AnimatedExpandableListAdapter.startCollapseAnimation(drawerList.adapter, groupPosition, firstChildPosition);
                            drawerList.adapter.notifyDataSetChanged();
                        }
                        expandedGroup = -1;
                    } else {
                        // Closes the group that was open before, so only one stays expanded.
                        if (expandedGroup != -1) {
                            drawerList.collapseGroup(expandedGroup);
                        }
                        // expand with animation, unless the group sits at the bottom of the list
                        if (groupPosition == drawerList.adapter.getGroupCount() - 1) {
                            drawerList.expandGroup(groupPosition, true);
                        } else {
                            int groupFlatPosition = drawerList.getFlatListPosition(AnimatedExpandableListView.getPackedPositionForGroup(groupPosition));
                            if (groupFlatPosition != -1) {
                                int childIndex = groupFlatPosition - drawerList.getFirstVisiblePosition();
                                if (childIndex < drawerList.getChildCount()) {
                                    View groupView = drawerList.getChildAt(childIndex);
                                    // A group row touching the list bottom expands without the
                                    // adapter animation; its state gets firstChildPosition -1
                                    // instead.
                                    if (groupView != null && groupView.getBottom() >= drawerList.getBottom()) {
                                        drawerList.adapter.getGroupState(groupPosition).firstChildPosition = -1;
                                        drawerList.expandGroup(groupPosition);
                                    } else {
                                        AnimatedExpandableListView.AnimatedExpandableListAdapter.startExpandAnimation(drawerList.adapter, groupPosition, 0);
                                        drawerList.expandGroup(groupPosition);
                                    }
                                } else {
                                    AnimatedExpandableListView.AnimatedExpandableListAdapter.startExpandAnimation(drawerList.adapter, groupPosition, 0);
                                    drawerList.expandGroup(groupPosition);
                                }
                            } else {
                                AnimatedExpandableListView.AnimatedExpandableListAdapter.startExpandAnimation(drawerList.adapter, groupPosition, 0);
                                drawerList.expandGroup(groupPosition);
                            }
                        }
                        expandedGroup = groupPosition;
                    }
                }
                return true;
            }
        });

        // Any child click closes the drawer and, 250 ms later, selects the child's menu, just as a
        // group without children does.
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                drawerLayout.closeDrawer(leftDrawer, true);
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MenuEntry menuItem = drawerAdapter.getChildItem(groupPosition, childPosition).menuItem;
                        selectItem(menuItem.menuId, menuItem.title);
                    }
                }, 250);
                return true;
            }
        });
        // set up drawer-toggle

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            // Opening the drawer rebuilds the options menu and broadcasts close_fab on the app id
            // action; this activity's own receiver has no case for it and ignores it.
            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();

                Intent mIntent = new Intent(AppConfig.getAppId());
                mIntent.putExtra("action", "close_fab");
                getBaseContext().sendBroadcast(mIntent);
            }
        };
        // setDrawerListener replaces any earlier listener, so the toggle is the drawer's only
        // listener.
        drawerLayout.setDrawerListener(drawerToggle);

        /* Simple logic
            1. check if an auth state (flavor "mapp") or a Pers-Id exists in the SharedPreferences
            2. start registration process if it is missing
        */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is registered as not exported, so only this
            // app's broadcasts reach it.
            registerReceiver(broadcastReceiver, new IntentFilter(AppConfig.getAppId()), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter(AppConfig.getAppId()));
        }
        AppUtils.applyScreenshotPolicy(this);


        // Registration is required for the mapp flavor when no auth state JSON is stored or it is
        // empty, and for other flavors when the preferences are empty or hold no person id.
        boolean registrationRequired = false;
        if ("mapp".equals(AppConfig.flavor)) {
            String authStateJson = PreferenceManager.getDefaultSharedPreferences(this).getString("authstate", null);
            registrationRequired = (authStateJson == null || authStateJson.equals(""));
        }
        else {
            registrationRequired = (prefs.getAll().size() == 0 || prefs.getString("persid", "").equals(""));
        }

        if (registrationRequired) {
            // start registration Process
            Intent intent;
            if ("mapp".equals(AppConfig.flavor)) {
                intent = new Intent(this, ActivityRegistration.class);
            }
            else {
                intent = new Intent(this, RegisterActivity.class);
            }
            // Request code 12. The setup in the else branch is skipped for this creation, and
            // onActivityResult decides what happens next.
            startActivityForResult(intent, 12);
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // mark the token as not sent if the last sync is longer than 24h ago
            long diffTimestampSync = Math.abs(((System.currentTimeMillis() / 1000) - sharedPreferences.getLong("lastsync", 0)));

            if (diffTimestampSync > 86400) {
                sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            }

            // Maintenance: Vaccuum the database every 14 days to keep the system speedy:
            long diffTimestampVaccuum = Math.abs(((System.currentTimeMillis() / 1000) - sharedPreferences.getLong("lastvacuum", 0)));
            // 3600 * 24 * 14 = 1209600 seconds, or fourteen days. The timestamp is written even if
            // VACUUM threw, so a failed vacuum is tried again only after another fourteen days.
            if (diffTimestampVaccuum > 3600 * 24 * 14) {
                try {
                    ((MainApplication) getApplicationContext()).getDatabase().database.execSQL("VACUUM");
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }

                sharedPreferences.edit().putLong("lastvacuum", (System.currentTimeMillis() / 1000)).apply();
            }

            // Setting UserData For Crashlytics Reports

            try {
                // The person id, or unknown when none is stored, tags crash reports.
                Crashlytics.setUserIdentifier(sharedPreferences.getString("persid", "unknown"));
            } catch (Exception ex) {
                Log.e("CRASHLYTICS", ex.getLocalizedMessage());
            }

            // With an active session a full sync runs in the background; without one it runs only
            // when no pwd setting is stored. Both callbacks do nothing, so no dialog or navigation
            // follows.
            if (((MainApplication) getApplicationContext()).sessionActive) {
                DataSync.syncAll(getApplicationContext(), new Callable() {
                    @Override
                    public Object call() {
                        return null;
                    }
                }, new Callable() {
                    @Override
                    public Object call() {
                        return null;
                    }
                });
            } else {
                if (((MainApplication) getApplicationContext()).getDatabase().getSettingOrDefault("pwd", "").equals("")) {
                    DataSync.syncAll(getApplicationContext(), new Callable() {
                        @Override
                        public Object call() {
                            return null;
                        }
                    }, new Callable() {
                        @Override
                        public Object call() {
                            return null;
                        }
                    });
                }
            }

            // Runs topics, then profile, then menus, then the initial screen. For the mapp flavor,
            // updateProfile is where persid is written from the token's sub claim.
            subscribeIfAvailable();
            updateProfile();
            loadMenuItems();

            try {
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // Push is registered only when NFC exists and is switched on; any exception is
                // logged and startup continues.
                if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                    nfcAdapter.setNdefPushMessageCallback(this, this);
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
            }

            // Reopens the statically stored selection, which is the overview on a first start.
            selectItem(selectedId, selectedTitle);

            // A new client is built on each such creation and replaces the static one; once
            // connected, onConnected starts location updates.
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            if (apiClient != null) {
                apiClient.connect();
            }
        }

        // Runs in both branches, including when registration was started.
        updateDataSaverWarning();
    }

    /**
     * Shows the banner only on Android 7 and later, when the active network is metered and
     * background data is restricted for this app; in every other case it hides the banner.
     */
    private void updateDataSaverWarning() {
        int dataWarningStatus = 0; // 0 = none, 1 = background data restricted

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (mConnectivityManager != null) {
                if (mConnectivityManager.isActiveNetworkMetered() &&
                        mConnectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    dataWarningStatus = 1;
                }
            }
        }
        View saveMode = findViewById(R.id.text_savemode);
        if (dataWarningStatus == 1) {
            saveMode.setVisibility(View.VISIBLE);
            saveMode.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.N)
                @Override
                public void onClick(View v) {
                    // Opens this app's data saver exception page; request code 24 makes
                    // onActivityResult check the banner again.
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 24);
                }
            });
        } else {
            saveMode.setVisibility(View.GONE);
        }
    }

    public void onPause() {
        super.onPause();

    }

    public void onResume() {
        super.onResume();
        // Repeats the USB debugging check on every resume. After that it looks for an article to
        // open, first in an article_id extra, then in an app link under the API url; a link wins
        // when both are present.
        if (AppUtils.enforceNoUsbDebugging(this, true)) {
            return;
        }
        // Do we have an aritcleId to process:
        try {
            // getLong yields 0 when the key is missing; missing extras throw, and the exception is
            // ignored, leaving the old value.
            pendingArticleId = this.getIntent().getExtras().getLong("article_id");
        } catch (Exception ignore) {
        }
        try {
            Uri appLink = getIntent().getData();
            if (appLink != null) {
                String apiurl = AppConfig.getApiUrl();
                if (appLink.toString().startsWith(apiurl)) {
                    try {
                        ((MainApplication) getApplicationContext()).trackScreen("Use App Link");
                    } catch (Exception ignore) {
                    }
                    // Strips the API url and then /jumpto/ and parses the rest; for example, the
                    // API url followed by /jumpto/42 gives 42. A rest that is not a number throws
                    // into the catch below.
                    pendingArticleId = Long.parseLong(appLink.toString().replace(apiurl, "").replace("/jumpto/", ""));
                }
                // Clears the link so later resumes do not open it again.
                this.getIntent().setData(null);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        if (pendingArticleId > 0) {
            // Removing the extra makes the article open only once per intent.
            getIntent().removeExtra("article_id");
            Article articleItem = ((MainApplication) getApplicationContext()).getDatabase().getArticle(pendingArticleId);

            if (articleItem == null) {
                // The article is not stored yet, so articles are synced first behind a dialog.
                // Unlike the one in runActualization, this dialog can be cancelled, and the
                // article is looked up again by id afterwards.
                progressDialog = ProgressDialog.show(this, getString(R.string.actualization), getString(R.string.actualization_running), true, false);
                progressDialog.setIcon(android.R.drawable.ic_lock_lock);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        ;
                    }
                });
                progressDialog.show();
                // pendingArticleId is reset below before the sync ends.
                final long articleId = pendingArticleId;
                DataSync.syncArticles(getApplicationContext(), new Callable() {
                    @Override
                    public Object call() {
                        // A second lookup after the sync; if the sync did not bring the article,
                        // openArticle gets null and shows a toast.
                        Article articleItem = ((MainApplication) getApplicationContext()).getDatabase().getArticle(articleId);
                        openArticle(articleItem, "");
                        progressDialog.cancel();
                        return null;
                    }
                }, new Callable() {
                    @Override
                    public Object call() {
                        progressDialog.cancel();
                        return null;
                    }
                });
            } else {
                openArticle(articleItem, "");
            }
            pendingArticleId = 0;
        } else {
            String clickAction = null;
            try {
                clickAction = getIntent().getExtras().getString("click_action");
            } catch (Exception ignore) {
            }

            // A notification with click_action update opens this package's store page through the
            // market scheme, falling back to the web store when no app handles that scheme. The
            // extra is removed so this happens only once.
            if (clickAction != null && clickAction.equals("update")) {
                getIntent().removeExtra("click_action");
                Uri myUri = Uri.parse("market://details?id=" + getPackageName());
                try {
                    this.startActivity(new Intent(Intent.ACTION_VIEW, myUri));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close an open drawer, else close an open floating action menu,
        // else do nothing while blocked, else leave from the overview or return to it from any
        // other screen.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT, true);
        } else {
            boolean floatingActionOpen = false;
            // floatingActionMenu is static in ArticleListFragment and may be unset while another
            // screen shows; the exception that follows only means no menu was open.
            try {
                if (ArticleListFragment.floatingActionMenu.isOpened()) {
                    ArticleListFragment.floatingActionMenu.close(true);
                    floatingActionOpen = true;
                }
            } catch (Exception ignore) {
            }

            if (!floatingActionOpen) {
                if (backPressBlocked) {
                    // just ignore that call
                } else {
                    if (selectedId == -9999) {
                        finish();
                    } else {
                        selectHome(-9999);
                    }
                }
            }
        }
    }

    /**
     * For the mapp flavor it reads the stored auth state and its ID token claims. If either is
     * missing, the stored state is set to an empty string, which makes the next onCreate require
     * registration. Otherwise it shows name and picture, stores sub as persid and refreshes the
     * token when needed. Other flavors read the name and a Base64 picture from database settings.
     */
    private void updateProfile() {
        if ("mapp".equals(AppConfig.flavor)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            AuthState authState = AppUtils.loadAuthState(sharedPreferences);

            if (authState == null) {
                SharedPreferences.Editor sp = sharedPreferences.edit();
                // Stored as empty rather than removed; onCreate treats empty and missing alike.
                sp.putString("authstate", "");
                sp.apply();
                return;
            }
            else {
                Bundle claims = AppUtils.parseIdTokenClaims(authState.getIdToken());
                if (claims == null) {
                    SharedPreferences.Editor sp = sharedPreferences.edit();
                    sp.putString("authstate", "");
                    sp.apply();
                    return;
                }

                String fullname = "";

                // Example: name Ana with an empty family_name gives "Ana " with a trailing space.
                // nickname is used only when both are empty, and Kunde is the default.
                if (!claims.getString("name", "").equals("") || !claims.getString("family_name", "").equals(""))
                    fullname = claims.getString("name", "") + " " + claims.getString("family_name", "");
                else
                    fullname = claims.getString("nickname", "Kunde");

                profileName.setText(fullname);
                // Tapping the profile name opens the login page in a browser.
                profileName.setOnClickListener(v -> openLoginPage(v));

                // The picture is cached in the files directory and downloaded from the picture
                // claim only when that file is absent.
                File file = new File(getFilesDir() + File.separator + "loginnew_pp.jpg");
                if (file.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    profileImage.setImageBitmap(b);
                }
                else {
                    new Downloader.DownloadTask(claims.getString("picture", null), getFilesDir() + File.separator + "loginnew_pp.jpg", new Downloader.DownloadListener() {
                        @Override
                        public void onSuccess(String filePath) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                                profileImage.setImageBitmap(b);
                            }
                        }

                        @Override
                        public void onFailure(String filePath) {
                        }
                    }).execute();
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // The sub claim becomes the person id used for topic names and crash report
                // tagging.
                sp.edit().putString("persid", claims.getString("sub")).apply();

                // A new service is created on each call. It is disposed at once when no refresh is
                // needed, or by handleAuthResponse once the refresh has answered.
                authService = new AuthorizationService(this);
                if (authState.getNeedsTokenRefresh() && !(authInProgress)) {
                    authInProgress = true;

                    // The callback receives the same state object, which handleAuthResponse
                    // updates in place and saves.
                    authService.performTokenRequest(authState.createTokenRefreshRequest(), (response, ex) -> {
                        handleAuthResponse(authState, sharedPreferences, response, ex);
                    });
                } else {
                    if (authService != null) {
                        authService.dispose();
                        authService = null;
                    }
                }
            }
        } else {
            // In a work profile the stored name gets a suffix marking it.
            if (ManagedDeviceCheck.isWorkProfile(getApplicationContext())) {
                profileName.setText(((MainApplication) getApplicationContext()).getDatabase().getSettingOrDefault("profile_name", "Name") + " (Arbeitsprofil)");
            } else {
                profileName.setText(((MainApplication) getApplicationContext()).getDatabase().getSettingOrDefault("profile_name", "Name"));
            }

            String imageAsBase64 = ((MainApplication) getApplicationContext()).getDatabase().getSettingOrDefault("profile_picture", "");
            // An empty setting leaves the current image; the saved location is loaded only in this
            // branch.
            if (!imageAsBase64.isEmpty()) {
                byte[] decodedString = Base64.decode(imageAsBase64, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                profileImage.setImageBitmap(decodedByte);
                ((MainApplication) getApplicationContext()).loadSavedLocation();
            }
        }
        // init beacons if they are enabled:
        try {
            // Beacons start only when the use_beacon value equals yes, ignoring case; a missing
            // value is skipped, and errors are logged.
            if (((MainApplication) getApplicationContext()).getDatabase().getData("use_beacon") != null) {
                if (((MainApplication) getApplicationContext()).getDatabase().getData("use_beacon").toLowerCase().equals("yes")) {
                    ((MainApplication) getApplicationContext()).initBeacons();
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        AppUtils.applyScreenshotPolicy(this);
    }

    private void openLoginPage(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.vendor.example"));
        startActivity(browserIntent);
    }

    /**
     * On success the refreshed state is saved as JSON, and name and picture are updated, with the
     * picture downloaded again over the cached file. OAuth errors other than network errors end
     * the activity through a dialog, and invalid_grant also clears the stored state. Other errors
     * show a dismissable dialog, and network errors show nothing.
     */
    private void handleAuthResponse(AuthState authState, SharedPreferences sharedPreferences,
                                                TokenResponse response,
                                                @Nullable AuthorizationException ex) {
        if (ex == null && response != null) {
            authState.update(response, ex);
            SharedPreferences.Editor sp;
            String fullname = "";

            sp = sharedPreferences.edit();
            // Saved before the claims are read, so the refreshed state is kept even when the
            // claims cannot be parsed.
            sp.putString("authstate", authState.jsonSerialize().toString());
            sp.apply();

            Bundle claims = AppUtils.parseIdTokenClaims(authState.getIdToken());
            if (claims != null) {
                if (!claims.getString("name", "").equals("") || !claims.getString("family_name", "").equals(""))
                    fullname = claims.getString("name", "") + " " + claims.getString("family_name", "");
                else
                    fullname = claims.getString("nickname", "Kunde");

                profileName.setText(fullname);

                new Downloader.DownloadTask(claims.getString("picture", null), getFilesDir() + File.separator + "loginnew_pp.jpg", new Downloader.DownloadListener() {
                    @Override
                    public void onSuccess(String filePath) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                            profileImage.setImageBitmap(b);
                        }
                    }
                    @Override
                    public void onFailure(String filePath) {
                    }
                }).execute();
            }
        } else if (ex != null) {
            // ex.error carries the OAuth error string, and the network code check keeps
            // connectivity problems out of this path.
            if (ex.error != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                if (ex.error.equals("invalid_grant")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.authorisation_failure);
                    alert.setIcon(android.R.drawable.ic_lock_lock);
                    alert.setCancelable(false);
                    // Clearing authstate makes the next start go through registration.
                    alert.setButton(DialogInterface.BUTTON_POSITIVE,"OK",(dialog, which) -> {
                        SharedPreferences.Editor sp = sharedPreferences.edit();
                        sp.putString("authstate", "");
                        sp.apply();

                        finish();
                    });
                    alert.setMessage(getString(R.string.oauth_token_denied));
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.authorisation_failure);
                    alert.setIcon(android.R.drawable.ic_lock_lock);
                    alert.setCancelable(false);
                    alert.setButton(DialogInterface.BUTTON_POSITIVE,"OK",(dialog, which) -> finish());
                    alert.setMessage(getString(R.string.oauth_token_error));
                    alert.show();
                }
            } else {
                // Errors without an OAuth error string, or with the network code, only inform the
                // user, and the activity stays open.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.create();
                alert.setIcon(android.R.drawable.ic_lock_lock);
                alert.setCancelable(false);
                alert.setButton(DialogInterface.BUTTON_POSITIVE,"OK",(dialog, which) -> dialog.dismiss());

                if (ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    if (ex.code == AuthorizationException.GeneralErrors.SERVER_ERROR.code) {
                        alert.setTitle(R.string.authorisation_failure);
                        alert.setMessage(getString(R.string.server_error));
                        alert.show();
                    } else {
                        alert.setTitle(R.string.authorisation_failure);
                        alert.setMessage(getString(R.string.oauth_token_error));
                        alert.show();
                    }
                }
            }
        }

        // Runs for every outcome, so a later updateProfile can start another refresh.
        authInProgress = false;
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
    }


    /**
     * Builds a two-level tree from the flat menu list. Entries with parentMenuId 0 become groups,
     * and each entry whose parent id equals a group's menuId becomes its child, in list order.
     * Entries under other parents, such as -2 used by the options menu, do not appear here. Each
     * group scans the whole list, so the work grows with the square of the entry count.
     */
    private void loadMenuItems() {
        menuItems = ((MainApplication) getApplicationContext()).getDatabase().getMenus();

        List<GroupItem> newItems = new ArrayList<GroupItem>();

        for (MenuEntry menuItem : menuItems) {
            if (menuItem.parentMenuId == 0) {
                GroupItem item = new GroupItem();
                item.menuItem = menuItem;
                item.title = menuItem.title;
                item.icon = menuItem.picture;
                for (MenuEntry child : menuItems) {
                    if (child.parentMenuId == menuItem.menuId) {
                        ChildItem childItem = new ChildItem();

                        childItem.menuItem = child;
                        childItem.title = child.title;
                        childItem.image = child.picture;

                        item.children.add(childItem);
                    }
                }
                newItems.add(item);
            }
        }

        // Setting the adapter again rebuilds the list with every group collapsed, which is why
        // expandedGroup is reset.
        drawerAdapter.groups = newItems;
        drawerList.setAdapter(drawerAdapter);
        expandedGroup = -1;
    }


    /**
     * Sends the query as searchFilter under SEARCH_CHANGED, then hides the keyboard from the
     * search field.
     */
    private void broadcastSearch(String query) {
        Intent broadcastIntent = new Intent("SEARCH_CHANGED");
        broadcastIntent.putExtra("searchFilter", query);
        sendBroadcast(broadcastIntent);
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Stores the new intent so that onResume, which runs next, reads its extras and link; search
     * intents are handled at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        handleSearchIntent(intent);
    }

    /**
     * For ACTION_SEARCH the query is put into the search view without submitting it and then
     * broadcast. Needs searchView, which onCreateOptionsMenu sets.
     */
    private void handleSearchIntent(Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                searchView.setQuery(query, false);
                broadcastSearch(query);
            }
        }
    }

    /**
     * Passes every item id to selectItem: -9998 opens settings, and the ids of entries with parent
     * -2 open their menus. The item title becomes the screen title.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String name = item.getTitle().toString();

        selectItem(item.getItemId(), name);

        return true;
    }

    /**
     * Besides inflating the menu, it wires the search view and adds one item for each menu entry
     * with parent -2, followed by settings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.main, menu);

        // Associate searchable configuration with the SearchView
        searchView = (SearchView) menu.findItem(R.id.mnu_search).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        ComponentName cn = new ComponentName(this, MainActivity.class);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
        searchView.setIconifiedByDefault(true);

        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.NEW_Weiss));

        // Opening the search view switches the content to the search fragment; for that id,
        // selectItem keeps the previous selection.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHome(-9995);
            }
        });

        // A submitted query is broadcast; any change of the text broadcasts clearSearch.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                broadcastSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Intent broadcastIntent = new Intent("SEARCH_CHANGED");
                broadcastIntent.putExtra("clearSearch", "yes");
                sendBroadcast(broadcastIntent);
                return true;
            }
        });

        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // When the search view leaves the window, the screen in selectedId, which search
                // did not change, is shown again; exceptions are ignored.
                try {
                    selectItem(selectedId, selectedTitle);
                } catch (Exception ignore) {
                }
            }
        });
        // menuItems is null until loadMenuItems has run, as when registration was started, so no
        // extra entries appear then.
        if (menuItems != null) {
            for (MenuEntry menueItem : menuItems) {
                if (menueItem.parentMenuId == -2) {
                    menu.add(Menu.NONE, menueItem.menuId, Menu.NONE, menueItem.title);
                }
            }
        }

        menu.add(Menu.NONE, -9998, Menu.NONE, getApplicationContext().getString(R.string.settings));

        // Handles a search intent that started the activity, now that searchView exists.
        handleSearchIntent(getIntent());

        return true;
    }

    /**
     * View holders keep a row's views in the row's tag, so recycled rows skip findViewById.
     */
    static final class ChildViewHolder {
        TextView titleView;
        ImageView imageView;
    }

    static final class GroupViewHolder {
        TextView titleView;
        ImageView indicatorView;
        ImageView iconView;
    }

    /**
     * ChildItem and GroupItem pair a menu entry with the title and picture shown in the drawer.
     */
    static final class ChildItem {
        MenuEntry menuItem;
        String title;
        Bitmap image;
    }

    static final class GroupItem {
        MenuEntry menuItem;
        String title;
        Bitmap icon;
        final List<ChildItem> children = new ArrayList<ChildItem>();
    }

    /**
     * Serves the groups list to the animated expandable list, using positions as ids and reusing
     * rows through view holders.
     */
    final class DrawerAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;

        List<GroupItem> groups;

        public DrawerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupItem(groupPosition);
        }

        /**
         * Throws for positions outside the lists; callers pass positions reported by the list.
         */
        public ChildItem getChildItem(int groupPosition, int childPosition) {
            return groups.get(groupPosition).children.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Row view for a child, inflated only when no recycled view is given and otherwise just
         * rebound. The title may hold HTML and is shown as spanned text.
         */
        @Override
        public View getChildContentView(int groupPosition, final int childPosition, View convertView, ViewGroup parent) {
            final ChildItem item = getChildItem(groupPosition, childPosition);
            ChildViewHolder holder;
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = inflater.inflate(R.layout.list_item, parent, false);
                holder.titleView = convertView.findViewById(R.id.textTitle);
                holder.titleView.setTypeface(fontRegular);
                holder.imageView = convertView.findViewById(R.id.imageView);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            holder.titleView.setText(MainApplication.toSpanned(item.title));
            holder.imageView.setImageBitmap(item.image);

            return convertView;
        }

        @Override
        public int getChildContentCount(int groupPosition) {
            return groups.get(groupPosition).children.size();
        }

        public GroupItem getGroupItem(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Group row: the indicator is blank for a group without children, an up arrow when
         * expanded and a down arrow when collapsed; on Lollipop and later the drawable is looked
         * up with the theme.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            final GroupItem item = getGroupItem(groupPosition);
            GroupViewHolder holder;
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.list_group, parent, false);
                holder.titleView = convertView.findViewById(R.id.lblListHeader);
                holder.titleView.setTypeface(fontRegular);
                holder.iconView = convertView.findViewById(R.id.imageViewGroupImage);
                holder.indicatorView = convertView.findViewById(R.id.imageViewGroupIndicator);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.titleView.setText(MainApplication.toSpanned(item.title));
            holder.iconView.setImageBitmap(item.icon);
            if (item.children.size() == 0) {
                holder.indicatorView.setImageDrawable(null);
            } else if (isExpanded) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_18dp, getTheme()));
                } else {
                    holder.indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_18dp));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_18dp, getTheme()));
                } else {
                    holder.indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_18dp));
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
