package com.dalronia.mapp;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequest;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.aad.adal.Logger;
import com.microsoft.aad.adal.PromptBehavior;
import com.dalronia.mapp.data.Article;
import com.dalronia.mapp.data.ContentStore;
import com.dalronia.mapp.data.DataSync;
import com.dalronia.mapp.data.MenuEntry;
import com.dalronia.mapp.web.WebViewHelper;
import com.dalronia.mapp.nfc.ActivityNFCAuth;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient callbacks only so onConnectionFailed can start a resolution flow.
 * onConnected and onConnectionSuspended are empty, and the resolution result comes back through
 * onActivityResult under RC_GOOGLE_RESOLUTION.
 */
public class FullscreenArticleView extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Points at the live activity. It is set in onCreate and again in every onResume. onDestroy
     * clears it only while it still points at the instance being destroyed, so an older instance
     * shutting down does not wipe a newer one. onCreateWindow and AppUtils.handleWebCommand reach
     * the activity through it.
     */
    public static FullscreenArticleView instance = null;

    /**
     * Static, so every instance of this activity reads and writes the same article. The feedback
     * menu action starts a second instance, and that instance's onCreate replaces the value for
     * both. Many callbacks dereference it without a null check and assume onCreate found an
     * article.
     */
    public static Article currentArticle = null;
    private PopupMenu popupMenu;
    public BottomNavigationView bottomNavigation;
    GoogleApiClient apiClient;
    /**
     * JSON text taken from the "extraparameters" or "parameter" extra. onCreate uses its
     * "forceurl" key to replace the content, and onPageFinished hands the whole object to the page
     * and then drops its "once" key.
     */
    private String extraParameters = null;
    /**
     * Fallback result for the pre-Lollipop file chooser when the picking activity returns no data
     * intent.
     */
    private Uri pendingUri = null;
    MediaSession mediaSession;
    BottomNavigationItemView thumbUpView;
    /**
     * Static, so it is shared by every instance. The ADAL handler starts an interactive
     * acquireToken only when it can switch this flag from false to true, which lets at most one
     * interactive sign-in run at a time. The flag has to be set back to false before a later
     * message can start another sign-in.
     */
    static AtomicBoolean authInProgress = new AtomicBoolean();
    /**
     * One slot shared by the bookmark, like, login and token-refresh dialogs. A new flow
     * overwrites the reference. dismissProgress and showErrorDialog close whichever dialog is
     * stored here at the moment they are called.
     */
    ProgressDialog progressDialog = null;
    private String resourceId = "";
    /**
     * OriginalRawUrl taken from an intercepted AppProxyState. loadArticle uses it once as the
     * state's target and then sets it back to null, so later loads fall back to the article
     * content.
     */
    private String originalUrl = null;
    /**
     * Filled in by startAdalLogin from the stored "adinfo" JSON. userId selects the cached account
     * for the silent token request, and userLogin is the login hint for the interactive requests.
     */
    String userId = "";
    String userLogin = "";

    Trace adalTrace = FirebasePerformance.getInstance().newTrace("adalLoginTrace");

    /**
     * Registered only while the music volume is 0. Each volume broadcast runs updateVolumeWarning
     * again, and that call unregisters the receiver once the volume is above zero.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVolumeWarning();
        }
    };

    private void updateVolumeWarning() {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            findViewById(R.id.text_audiooff).setVisibility(View.VISIBLE);

            // This can run again while the receiver is already registered, and an exception here
            // must not block the banner, so failures are ignored.
            try {
                registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            } catch (Exception ignored) {
            }
        } else {
            findViewById(R.id.text_audiooff).setVisibility(View.GONE);
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which happens every time the volume is already non-zero. The exception is swallowed.
            try {
                unregisterReceiver(volumeReceiver);
            } catch (Exception ignored) {
            }
        }
        findViewById(R.id.text_audiooff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
    }

    private MenuItem favoriteItem, thumbUpItem;

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // When Play services can resolve the failure, for example with a sign-in or update screen,
        // that screen is started. onActivityResult then reconnects apiClient on RESULT_OK.
        // Failures that cannot be resolved are only logged.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, RC_GOOGLE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                AppLog.logException(e);
            }
        } else {
            AppLog.logMessage(result.toString());
        }
    }

    private static final int RC_GOOGLE_RESOLUTION = 6001;


    /**
     * Opens the qrscan activity under request code 21. onActivityResult reads its "code" extra and
     * passes it, JSON-quoted, to the page function __QRCodeResponse.
     */
    public final void startQrScan(String scanCode) {

        Intent intent = new Intent(getApplicationContext(), qrscan.class);
        startActivityForResult(intent, 21);

    }

    /**
     * Asks for confirmation only when removing a bookmark, meaning when favoriteItem is checked.
     * Adding goes straight to setBookmark. Every path ends in onSuccess or onError, because
     * callers disable the menu item first and depend on one of the two callbacks to enable it
     * again.
     */
    private void toggleBookmark(final MenuItem item, final long articleId, final Callable onSuccess, final Callable onError) {


        if (favoriteItem != null && favoriteItem.isChecked()) {

            // Back cancels the dialog and runs onError, but a touch outside it does nothing.
            // Without that cancel path the menu item would stay disabled.
            final AlertDialog alertDialogCompat =
                    new AlertDialog.Builder(this).create();
            alertDialogCompat.setCancelable(true);
            alertDialogCompat.setCanceledOnTouchOutside(false);
            alertDialogCompat.setTitle(getString(R.string.bookmark_del_ask));
            alertDialogCompat.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    setBookmark(item, articleId, onSuccess, onError);
                }
            });
            alertDialogCompat.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    AppUtils.callQuietly(onError);
                }
            });

            alertDialogCompat.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    AppUtils.callQuietly(onError);
                }
            });

            alertDialogCompat.setMessage(getString(R.string.bookmark_del_ask_summary));

            alertDialogCompat.show();



        } else {
            setBookmark(item, articleId, onSuccess, onError);
        }
    }

    /**
     * Sends a bookmark toggle to the server and applies the server's answer. The JSON body holds
     * the article id, the person id, the device id and the password. The response "state" is the
     * new bookmark state and decides the icon and the checked flag. After a success the local
     * menus are synced, because bookmark lookups elsewhere read menu entries. Errors call onError
     * and then show a dialog.
     */
    private void setBookmark(final MenuItem item, final long articleId, final Callable onSuccess, final Callable onError) {

        // ProgressDialog.show creates the dialog as not cancelable. The next lines make it
        // cancelable by back only. It is stored in progressDialog so that showErrorDialog can
        // close it.
        ProgressDialog dialog = ProgressDialog.show(FullscreenArticleView.this, getString(R.string.bookmarks), getString(R.string.bookmarks_set), true, false);
        progressDialog = dialog;
        dialog.setIcon(android.R.drawable.ic_lock_lock);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // A JSONException is only logged, so the request is still sent with whatever
                // fields were added before the failure.
                JSONObject json = new JSONObject();
                try {
                    json.put("set", "bookmark");
                    json.put("article_id", articleId);
                    json.put("persid", prefs.getString("persid", ""));
                    json.put("deviceid", AppUtils.getAndroidId(FullscreenArticleView.this.getApplicationContext()));
                    json.put("pwd", DataSync.getPassword(getApplicationContext()));
                } catch (JSONException e1) {
                    AppLog.logMessage(e1.toString());
                }


                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            final JSONObject status = response.getJSONObject("status");
                            // Any code that starts with "OK" counts as success, for example "OK"
                            // or "OK_CHANGED". For anything else the server's "msg" is shown.
                            if (!status.getString("code").startsWith("OK")) {
                                showErrorDialog(status.getString("msg"));
                                AppUtils.callQuietly(onError);
                            } else {

                                // The icon set follows where the tapped item lives. The bottom bar
                                // uses star icons, and the toolbar item used when the bar is
                                // hidden uses the favorite on/off icons. favoriteItem is updated
                                // in both cases, because toggleBookmark reads its checked state.
                                if (!currentArticle.hideBottomBar) {

                                    if (response.getBoolean("state")) {
                                        item.setIcon(R.drawable.star);
                                        favoriteItem.setChecked(true);
                                    } else {
                                        item.setIcon(R.drawable.star_border);
                                        favoriteItem.setChecked(false);
                                    }
                                } else {

                                    if (response.getBoolean("state")) {
                                        item.setIcon(R.drawable.ic_action_favorite_on);
                                        favoriteItem.setChecked(true);

                                    } else {
                                        item.setIcon(R.drawable.ic_action_favorite_off);
                                        favoriteItem.setChecked(false);
                                    }
                                }


                                DataSync.syncMenu(getApplicationContext(), null, null);

                                dismissProgress(progressDialog);

                                AppUtils.callQuietly(onSuccess);
                            }
                        } catch (JSONException e) {
                            AppUtils.callQuietly(onError);
                            showErrorDialog(e.toString());
                        }
                    }
                };

                // Sorts failures in this order: HTTP 500 shows the server error text, any other
                // status shows the raw response, and no response at all is sorted by the error
                // class name in toString. For example, a device without a network gives
                // NoConnectionError and the "no internet" text. onError runs before any dialog, so
                // the menu item is enabled again even if building the message throws.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        try {

                            AppUtils.callQuietly(onError);

                            if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 500)
                                    showErrorDialog(getString(R.string.server_error));
                                else
                                    showErrorDialog(error.networkResponse.toString());
                            } else {
                                if (error.toString().contains("NoConnectionError")) {
                                    //No internet connection error
                                    showErrorDialog(getString(R.string.nointernet));
                                } else {
                                    if (error.toString().contains("TimeoutError")) {
                                        //Timeout error
                                        showErrorDialog(getString(R.string.timeouterror));
                                    } else {
                                        showErrorDialog(error.toString());
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            // Reached only when building the message above threw. It uses the same
                            // classification, this time on the new exception text.
                            if (ex.toString().contains("UnknownHostException")) {
                                //No internet connection error
                                showErrorDialog(getString(R.string.nointernet)+":");
                            } else {
                                if (error.toString().contains("TimeoutError")) {
                                    //Timeout error
                                    showErrorDialog(getString(R.string.timeouterror));
                                } else {
                                    showErrorDialog(ex.toString());
                                }
                            }

                        }


                    }
                };

                // Built and queued inside the worker thread. The listeners above update menu items
                // and dialogs, so they depend on the request queue delivering responses on the
                // main thread.
                final JsonRequestWithUserAgent request = new JsonRequestWithUserAgent(json, listener, errorListener);
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
            }
        }).start();


    }

    /**
     * Closes the shared progress dialog first, so the error is not left behind a spinner, then
     * shows the message under a fixed connection-error title with a plain OK button.
     */
    void showErrorDialog(String message) {
        dismissProgress(progressDialog);

        final AlertDialog alertDialog =
                new AlertDialog.Builder(FullscreenArticleView.this).create();

        alertDialog.setTitle(R.string.connection_error_title);
        alertDialog.setIcon(android.R.drawable.ic_menu_info_details);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    /**
     * Custom WebView subclass. This activity reads its zoomEnabled and showingErrorPage fields and
     * its scale listener. It is set to null in onDestroy, which is why several late callbacks
     * check it for null.
     */
    ZoomableWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private View progressView;
    private Toolbar toolbar;
    /**
     * Pending reply for the pre-Lollipop single-file chooser. It is answered and cleared under
     * request code 2888.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending reply for the current file chooser. WebView waits for exactly one onReceiveValue per
     * chooser, so this is answered, with null if needed, before it is replaced or cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI string of the camera output file. It is used when the camera app returns no data
     * intent.
     */
    private String cameraImagePath;

    /**
     * Id from the "id" extra, or 0 when the extra is absent. It is also the key for the "likes"
     * check and for analytics.
     */
    long articleId = 0;
    private SearchView searchView;
    TextToSpeech tts;

    /**
     * Setup order matters. The article must be loaded before the bars and menus are set up from
     * its flags, and both WebView clients must be in place before loadArticle or the ADAL login
     * starts the first navigation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        setContentView(R.layout.fullscreenarticleview);

        if (getIntent() != null) {
            if (getIntent().getExtras().containsKey("id"))
                articleId = getIntent().getExtras().getLong("id");

            if (getIntent().getExtras().containsKey("extraparameters"))
                extraParameters = getIntent().getExtras().getString("extraparameters");

        }

        // Analytics failures must not stop the screen from opening, so they are ignored.
        try {
            ((MainApplication) getApplicationContext()).trackScreen("Inhalt " + articleId);
        } catch (Exception ex) {
        }


        bottomNavigation = findViewById(R.id.fullscreen_bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this::onBottomNavItemSelected);

        webView = findViewById(R.id.fullscreenwebViewContent);
        swipeRefresh = findViewById(R.id.swipelistView_recycler_view);
        progressView = findViewById(R.id.progress_webview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final ContentStore db = ((MainApplication) this.getApplicationContext()).getDatabase();
        // May be null for an unknown id. Every branch below then skips its article-specific setup,
        // and no content is loaded.
        currentArticle = db.getArticle(articleId);
        if (currentArticle != null) {
            //Force new article URL
            if (extraParameters != null) {
                try {
                    JSONObject jsonParameter = new JSONObject(extraParameters);

                    if (jsonParameter.has("forceurl")) {
                        currentArticle.content = jsonParameter.getString("forceurl");
                    }
                } catch (Exception e2) {
                }
            }
        }

        //Open external content
        if (currentArticle != null && currentArticle.openExternal) {
            // Replaces the $vouchercode$ token with the stored voucher code, or with an empty
            // string when there is none, and opens the result in an external viewer. A missing
            // viewer or a bad URI is ignored.
            try {
                String url = currentArticle.content.replace("$vouchercode$", db.getSettingOrDefault("vouchercode", ""));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception ex) {
            }
            // finish() does not end onCreate. The rest of the setup still runs on this instance
            // until the system destroys it.
            finish();
        }

        // Maps the two supported names to the WebSettings constants on API 21 and above. Any other
        // value keeps the WebView default.
        if (currentArticle != null && currentArticle.mixedContentMode != null) {
            if (currentArticle.mixedContentMode.equals("MIXED_CONTENT_ALWAYS_ALLOW")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            } else if (currentArticle.mixedContentMode.equals("MIXED_CONTENT_COMPATIBILITY_MODE")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar();

        // The up arrow always closes the activity. It does not step back through web history the
        // way the back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (currentArticle != null) {
            // Pull-to-refresh reloads the page. The scroll listener enables the gesture only while
            // the page is scrolled to the very top, so pulling down inside a scrolled page scrolls
            // instead of reloading. onPageFinished disables it again until the next scroll event.
            if (currentArticle.canReload) {
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        webView.reload();
                    }
                });

                webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {

                        if (webView.getScrollY() == 0)
                            swipeRefresh.setEnabled(true);
                        else
                            swipeRefresh.setEnabled(false);
                    }
                });
            }


            if (currentArticle != null && currentArticle.transparentToolbar) {

                getSupportActionBar().hide();
            }

            // The custom zoom stores each new scale under "article_size" in this activity's
            // preferences, and loadArticle restores it as the text zoom. WebView's own zoom
            // support is turned off whenever the custom zoom is on.
            if (currentArticle.zoomable) {

                webView.setOnScaleChangeListener(new ZoomableWebView.OnScaleChangeListener() {
                    @Override
                    public void onScaleChanged(int scale) {
                        SharedPreferences.Editor prefEditor = getPreferences(Context.MODE_PRIVATE).edit();
                        prefEditor.putInt("article_size", scale);
                        prefEditor.apply();
                    }
                });
            }
            webView.zoomEnabled = currentArticle.zoomable;
            webView.getSettings().setSupportZoom(!currentArticle.zoomable);

            if (!currentArticle.hideBottomBar) {
                Menu menu = bottomNavigation.getMenu();

                // Tapping TTS calls the page's __ttsOut function, so the item is usable only when
                // the content contains that name.
                MenuItem ttsItem = menu.findItem(R.id.action_tts);
                if (!currentArticle.content.contains("__ttsOut"))
                    ttsItem.setEnabled(false);
                else
                    ttsItem.setEnabled(true);

                thumbUpItem = menu.findItem(R.id.action_thumbup);
                // HIDE removes the item. Otherwise the item is shown but enabled only for YES.
                if (currentArticle.likeable == Article.ToggleState.HIDE) {

                    menu.removeItem(thumbUpItem.getItemId());
                } else {
                    thumbUpItem.setEnabled(currentArticle.likeable == Article.ToggleState.YES);
                    if (currentArticle.likeable == Article.ToggleState.YES) {
                        // "likes" holds a comma-separated list of liked article ids. For example,
                        // "12,57" marks article 57 as liked. An empty setting splits to one empty
                        // string, which never matches.
                        final String likes = db.getSettingOrDefault("likes", "");
                        boolean liked = false;
                        for (String likeId : likes.split(",")) {
                            if (likeId.equals("" + articleId)) {
                                liked = true;
                                break;
                            }
                        }
                        if (liked) {
                            thumbUpItem.setIcon(R.drawable.thumbs_up);
                        } else {
                            thumbUpItem.setIcon(R.drawable.thumbs_o_up);
                        }

                        // Loads the current like count in the background, because the menu state
                        // above comes only from the local settings.
                        new Thread(new LoadLikesRunnable(this)).start();
                    }
                }

                MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);
                if (currentArticle.bookmarkable == Article.ToggleState.HIDE) {

                    menu.removeItem(bookmarkItem.getItemId());
                } else {

                    bookmarkItem.setVisible(true);
                    bookmarkItem.setEnabled(currentArticle.bookmarkable == Article.ToggleState.YES);

                    // A bookmark is a menu entry whose id is 1000000 plus the article id. Article
                    // 42 is bookmarked when an entry with id 1000042 exists.
                    boolean isBookmarked = false;
                    for (MenuEntry menuEntry : ((MainApplication) getApplicationContext()).getDatabase().getMenus()) {
                        if (menuEntry.menuId == 1000000 + currentArticle.articleId) {
                            isBookmarked = true;
                            break;
                        }
                    }

                    if (isBookmarked)
                        bookmarkItem.setIcon(R.drawable.star);
                    else
                        bookmarkItem.setIcon(R.drawable.star_border);
                }

                MenuItem shareItem = menu.findItem(R.id.action_share);
                if (currentArticle.shareable == Article.ToggleState.HIDE) {
                    menu.removeItem(shareItem.getItemId());
                } else {

                    shareItem.setVisible(true);
                    shareItem.setEnabled(currentArticle.shareable == Article.ToggleState.YES);
                }


                // Reaches the internal item views of BottomNavigationView, which depends on the
                // library's view layout. Any exception is logged rather than stopping setup.
                // thumbUpView keeps the like item's view for later use.
                BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(0);
                try {
                    for (int i = 0; i < menuView.getChildCount(); i++) {
                        final BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);

                        itemView.setChecked(itemView.getItemData().isChecked());

                        if (itemView.getItemData().getItemId() == R.id.action_thumbup)
                            thumbUpView = itemView;
                    }
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            } else {
                bottomNavigation.setVisibility(View.GONE);
            }

        }



        // Default shared preferences. onPageFinished reads the person id from them on every page
        // load.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        String userAgent = null;
        if (currentArticle != null && currentArticle.userAgent != null) {
            userAgent = currentArticle.userAgent;
        }
        // A null user agent is passed on as is when the article sets none.
        WebViewHelper.configure(webView, userAgent);

        // Needed for window.open to reach onCreateWindow. Without it, the page's pop-ups never get
        // here.
        if (currentArticle != null && currentArticle.allowPopups) {

            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        }
        // Returning true promises WebView that a new window will be supplied through resultMsg.
        // The message is handed to PopupActivity through MainApplication.pendingMessage, together
        // with the article's user agent.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                final Intent intent = new Intent(instance.getBaseContext(), PopupActivity.class);
                ((MainApplication) instance.getApplicationContext()).pendingMessage = resultMsg;

                String userAgent = null;
                if (currentArticle != null && currentArticle.userAgent != null) {
                    userAgent = currentArticle.userAgent;
                }
                intent.putExtra("useragent", userAgent);

                startActivity(intent);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (currentArticle.allowTitleUpdate) {
                    // Empty page titles are ignored, so the article title set by loadArticle stays
                    // visible.
                    if (TextUtils.isEmpty(title)) {
                        return;
                    }
                    getSupportActionBar().setTitle(title);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

                // When the location permission is missing, it is requested under code 14.
                // onRequestPermissionsResult reloads the article on a grant, so the page can ask
                // again.
                if (ContextCompat.checkSelfPermission(FullscreenArticleView.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    AppLog.logMessage("Location permission has not been granted.");

                    ActivityCompat.requestPermissions(FullscreenArticleView.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            14);
                }

                // Grants the requesting origin without retaining the decision, so every new prompt
                // reaches this method again.
                callback.invoke(origin, true, false);
            }

            // Offers one chooser that combines image pickers with the camera. The camera writes to
            // files/images/image.jpg through the app's FileProvider, so each capture overwrites
            // the last. The picked or captured URI comes back in onActivityResult under request
            // code 1.
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {


                // WebView blocks further choosers until the earlier callback is answered, so a
                // pending one is answered with null before it is replaced.
                if (FullscreenArticleView.this.filePathCallback != null) {
                    FullscreenArticleView.this.filePathCallback.onReceiveValue(null);
                }
                FullscreenArticleView.this.filePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                    try {

                        File imagesDir = new File(getFilesDir(), "images");
                        if (!imagesDir.exists()) {
                            imagesDir.mkdirs();
                        }
                        File file = new File(imagesDir, "image.jpg");

                        Uri photoUri = FileProvider.getUriForFile(
                                getApplicationContext(),
                                "com.dalronia.mapp.provider", file);


                        // Kept because camera apps that write to EXTRA_OUTPUT usually return no
                        // data intent. onActivityResult then falls back to this path.
                        cameraImagePath = photoUri.toString();
                        getApplicationContext().grantUriPermission(getApplicationContext().getPackageName(), photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    } catch (Exception ex) {

                        AppLog.logException(ex);
                        AppLog.logMessage("Unable to create Image File");
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                // When no camera app exists, this intent carries no output file and is still
                // offered next to the picker.
                Intent[] intentArray = new Intent[]{takePictureIntent};

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_source));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, 1);
                return true;
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                AppLog.logMessage(error.toString());
                if (error.getPrimaryError() == SslError.SSL_IDMISMATCH) {

                    String cn = error.getCertificate().getIssuedBy().getCName();
                    if (cn.equals("EXCO-SUBCA-02")) {

                        handler.proceed();
                    } else {
                        AppLog.logMessage(error.toString());
                        handler.cancel();
                    }
                } else {
                    AppLog.logMessage(error.toString());
                    handler.cancel();
                }
            }


            // Fades the progress view in over 250 ms. onPageFinished fades it out again.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressView.animate().alpha(1.0f).setDuration(250);
            }

            // Runs after every finished page, redirects and in-page navigations included. It hands
            // the page a JSON bundle with the person id, password, device id, stored profile,
            // voucher and card codes, device and app versions, GPS state and the fitness flag,
            // then applies the article's focus and script settings.
            @Override
            public void onPageFinished(WebView view, String url) {

                progressView.animate().alpha(0.0f).setDuration(250);
                swipeRefresh.setEnabled(false);
                swipeRefresh.setRefreshing(false);

                // Only the feedback instance started from the menu carries these extras. Its page
                // receives the captured screenshot as a JPEG data URL through __setScreenshot.
                if (getIntent().getBooleanExtra("feedback", false) && getIntent().hasExtra("screenshot")) {
                    String s = getIntent().getStringExtra("screenshot");
                    webView.loadUrl("javascript:if (typeof __setScreenshot === 'function') __setScreenshot('data:image/jpeg;base64," + s + "'); void 0");
                }

                dismissProgress(progressDialog);


                JSONObject props = new JSONObject();
                try {
                    props.put("persid", prefs.getString("persid", ""));
                    props.put("pwd", DataSync.getPassword(getApplicationContext()));
                    props.put("deviceid", AppUtils.getAndroidId(FullscreenArticleView.this.getApplicationContext()));
                    props.put("companynumber", db.getSettingOrDefault("profile_companynumber", ""));
                    props.put("department", db.getSettingOrDefault("profile_department", ""));
                    props.put("name", db.getSettingOrDefault("profile_name", ""));
                    props.put("email", db.getSettingOrDefault("profile_email", ""));

                    // Optional codes are added only when they are stored, so the page sees no key
                    // rather than an empty string.
                    if (!db.getSettingOrDefault("vouchercode", "").equals(""))
                        props.put("vouchercode", db.getSettingOrDefault("vouchercode", ""));

                    if (!db.getSettingOrDefault("newcardcode", "").equals(""))
                        props.put("newcardcode", db.getSettingOrDefault("newcardcode", ""));
                    if (!db.getSettingOrDefault("newcardchilds", "").equals(""))
                        props.put("newcardchilds", db.getSettingOrDefault("newcardchilds", "0"));


                    // Adds the version of the system WebView package when it is installed.
                    final PackageManager pm = getPackageManager();
                    PackageInfo webViewInfo;
                    try {
                        webViewInfo = pm.getPackageInfo("com.google.android.webview", 0);
                        props.put("webviewversionname", webViewInfo.versionName);
                        props.put("webviewversioncode", webViewInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    try {
                        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
                        props.put("gpsenabled", service.isProviderEnabled(LocationManager.GPS_PROVIDER));
                    } catch (Exception ex) {
                    }

                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version = pInfo.versionName;
                        props.put("appversion", version);
                    } catch (Exception ex) {
                    }

                    props.put("osversion", Build.VERSION.RELEASE);
                    props.put("devicetype", Build.MODEL);
                    props.put("update", currentArticle.updated);

                    if (getPreferences(Context.MODE_PRIVATE).getBoolean("fitness_active", false))
                        props.put("fitness_enabled", true);


                    // The page sees the full extra parameters on this load. A copy without "once"
                    // then replaces them, so a one-time flag reaches only the first finished page.
                    // For example, {"once":true,"tab":2} is sent once, and later loads send
                    // {"tab":2}.
                    if (extraParameters != null) {

                        JSONObject jsonParameter = new JSONObject(extraParameters);
                        props.put("extraparameters", jsonParameter);


                        jsonParameter = new JSONObject(jsonParameter.toString());
                        jsonParameter.remove("once");
                        extraParameters = jsonParameter.toString();

                    }


                } catch (Exception e2) {
                }

                // The password, person id and profile go only to the app's own pages, not to a site reached by a link.
                if (isOwnHost(url))
                    webView.loadUrl("javascript:if (typeof __setNEWProperties === 'function') __setNEWProperties(" + props.toString() + "); void 0");

                    if (getPreferences(Context.MODE_PRIVATE).getBoolean("fitness_active", false)) {
                        webView.loadUrl("javascript:if (typeof __setStepStart === 'function') __setStepStart(true); void 0");
                    }


                // Moves focus into the page and opens the soft keyboard, for articles that start
                // with an input field.
                if (currentArticle.forceFocus) {

                    webView.requestFocus(View.FOCUS_DOWN);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
                }



                // Passed to loadUrl unchanged, so it must be a javascript: URL to run inside the
                // finished page.
                if (currentArticle.onDocumentReadyScript != null) {
                    webView.loadUrl(currentArticle.onDocumentReadyScript);
                }

                // JSON keyed by the exact finished URL, query string included. The matching value
                // is loaded the same way as onDocumentReadyScript.
                if (currentArticle.onUrlScript != null && currentArticle.onUrlScript.has(url)) {
                    try {
                        webView.loadUrl(currentArticle.onUrlScript.getString(url));
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // On API 21 and above the WebResourceRequest overload below does the interception.
                // This overload then defers to super, so no request is handled twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    WebResourceResponse data = DataSync.interceptRequest(view, url);
                    if (data == null) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    return data;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest url) {
                WebResourceResponse data = DataSync.interceptRequest(view, url);
                if (data == null) {
                    return super.shouldInterceptRequest(view, url);
                }
                return data;
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only host lookup failures, such as no network or an unknown host, are replaced.
                // All other errors get WebView's default handling.
                if (error.getErrorCode() != WebViewClient.ERROR_HOST_LOOKUP) {
                    super.onReceivedError(view, request, error);
                } else {
                    if (currentArticle.allowErrorPage) {

                        //Build error page html
                        String data = "<html>" +
                                "<head><title>Fehlerseite</title>" +
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
                                "</head>" +
                                "<body>" +
                                "<div style=\"-webkit-transform: translate(-50%,-50%);position: absolute;left:50%;top:50%;text-align: center;\">" +
                                "<img src=\"" + getString(R.string.base64ErrorImageInternet) + "\">" +
                                "<p style=\"margin-top:40px;font-size:20px;font-family: sans-serif;\">Beim Laden des Inhaltes ist ein Fehler unterlaufen.</p>" +
                                "</div>" +
                                "</body>" +
                                "</html>";

                        webView.loadData(data, "text/html; charset=UTF-8", null);
                        // While this flag is set, back closes the activity rather than returning
                        // to the failed page.
                        webView.showingErrorPage = true;
                    }
                }
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Shows a login dialog titled with the article name. The entered credentials go to the
            // WebView handler. Abort only stops the current load.
            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {

                AppLog.logMessage("");

                // Set up the input
                final EditText usernameInput = new EditText(FullscreenArticleView.this);
                usernameInput.setHint(R.string.username);
                final EditText passwordInput = new EditText(FullscreenArticleView.this);
                passwordInput.setHint(R.string.password);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                LinearLayout layout = new LinearLayout(FullscreenArticleView.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                //Set EditText margins
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The field margins are raw pixels, while the top padding below is 25 dp scaled by
                // screen density.
                params.setMargins(30, 20, 30, 0);
                layout.addView(usernameInput, params);
                layout.addView(passwordInput, params);

                //Set top padding
                layout.setPadding(0, (int) (25 * getResources().getDisplayMetrics().density), 0, 0);

                final String title = currentArticle.title;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(FullscreenArticleView.this);

                alertDialog.setTitle(title).setView(layout).setCancelable(false).setPositiveButton(R.string.http_auth_dialog_login,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.proceed(usernameInput.getText().toString(), passwordInput.getText().toString());
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.abort,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                view.stopLoading();
                            }
                        });
                // The dialog is shown only when a WebView is given.
                if (view != null)
                    alertDialog.show();
            }


            // Each new history entry removes the profile menu's custom buttons, so a page must
            // send its AddLoginButton commands again after every navigation.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

                if (popupMenu != null)
                    popupMenu.getMenu().clear();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final String requestedUrl = url;

                if (url.startsWith("mapp://")) {
                    if (url.startsWith("mapp://tts/")) {
                        if (FullscreenArticleView.this.tts != null)
                            FullscreenArticleView.this.tts.shutdown();
                        FullscreenArticleView.this.tts = null;

                        try {
                            String text = URLDecoder.decode(url.substring(11), "UTF-8");

                            try {
                                ((MainApplication) getApplicationContext()).trackScreen("Use TTS");
                            } catch (Exception ex) {
                            }


                            ///Hack to fix broken TTS
                            String spokenText = text.replace("EXCO", "E X C O");

                            if (FullscreenArticleView.this.tts == null) {
                                // Shows the muted-volume banner before speaking, so silent output
                                // is explained.
                                updateVolumeWarning();

                                if (currentArticle != null) {
                                    // Publishes the article title as "now playing" so the system
                                    // media controls show it. Lollipop and above use a
                                    // MediaSession, which is created once and reused. Older
                                    // releases use a RemoteControlClient.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        RemoteControlClient remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(FullscreenArticleView.this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), 0));

                                        if (audioManager != null) {
                                            audioManager.registerRemoteControlClient(remoteControlClient);

                                            RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
                                            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentArticle.title);
                                            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "M'App");
                                            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "M'App");
                                            metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 1);
                                            metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, 1);

                                            metadataEditor.apply();

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                                // Update the remote controls
                                                remoteControlClient.setPlaybackState(
                                                        RemoteControlClient.PLAYSTATE_PLAYING,
                                                        1, 1.0f);
                                            }
                                        }
                                    } else {
                                        if (FullscreenArticleView.this.mediaSession == null) {
                                            FullscreenArticleView.this.mediaSession = new MediaSession(FullscreenArticleView.this, "PlayerServiceMediaSession");
                                        }
                                        FullscreenArticleView.this.mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                                        // Tell the system we are handling media playback.
                                        FullscreenArticleView.this.mediaSession.setActive(true);

                                        MediaMetadata meta = new MediaMetadata.Builder()
                                                        .putString(MediaMetadata.METADATA_KEY_TITLE, currentArticle.title)
                                                        .putString(MediaMetadata.METADATA_KEY_ARTIST, "M'App")
                                                        .putString(MediaMetadata.METADATA_KEY_ALBUM, "M'App")
                                                        .putLong(MediaMetadata.METADATA_KEY_DURATION, 1)
                                                        .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 1)
                                                        .build();
                                        FullscreenArticleView.this.mediaSession.setMetadata(meta);

                                        PlaybackState state = new PlaybackState.Builder()
                                                .setActions(
                                                        PlaybackState.ACTION_PLAY)
                                                .setState(PlaybackState.STATE_PLAYING,
                                                        1, 1.0f, SystemClock.elapsedRealtime())
                                                .build();
                                        FullscreenArticleView.this.mediaSession.setPlaybackState(state);
                                    }
                                }

                                // Engine start-up is asynchronous. TtsInitListener gets the text
                                // and speaks it once the engine reports it is ready.
                                FullscreenArticleView.this.tts = new TextToSpeech(FullscreenArticleView.this.getApplicationContext(),
                                        new TtsInitListener(FullscreenArticleView.this, spokenText));
                            } else {
                                if (FullscreenArticleView.this.tts.isSpeaking()) {
                                    FullscreenArticleView.this.tts.stop();
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "1");
                                else {
                                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        } catch (Exception e) {
                        }
                        return true;
                    } else if (url.startsWith("mapp://FullscreenImage/")) {
                        Intent intent = new Intent(FullscreenArticleView.this, ActivityImageViewer.class);
                        AppLog.logMessage(url.substring(23));
                        intent.putExtra("img", url.substring(23));
                        intent.putExtra("savePath", FullscreenArticleView.this.getCacheDir() + File.separator + "image.tmp");
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("mapp://GetPicture/")) {
                        // The rest of the URL is JSON passed unchanged to ActivityCamera under
                        // request code 2002. The photo comes back through __getPicture.
                        final String s = url.replace("mapp://GetPicture/", "");
                        final Intent intent = new Intent(FullscreenArticleView.this, ActivityCamera.class);
                        intent.putExtra("json", s);
                        startActivityForResult(intent, 2002);
                        return true;
                    }
                    else if (url.startsWith("mapp://AudioCheck")) {
                        // Updates the volume banner and then ends at the shared return true below.
                        updateVolumeWarning();
                    }
                    else if (url.equals("mapp://StartFitness")) {
                        // Step and distance data types with read and write access. Without these
                        // grants Google Fit rejects both the recording subscription and the
                        // history writes.
                        final FitnessOptions fitnessOptions =
                                FitnessOptions.builder()
                                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)

                                        .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                                        .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)

                                        .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
                                        .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_WRITE)

                                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)

                                        .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                                        .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)

                                        .build();


                        // When a grant is missing, the Google Sign-In permission screen opens
                        // under request code 26, and onActivityResult subscribes on RESULT_OK.
                        // When everything is already granted, the subscription starts at once.
                        if (!GoogleSignIn.hasPermissions(
                                GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this),
                                fitnessOptions)) {

                            GoogleSignIn.requestPermissions(
                                    FullscreenArticleView.this,
                                    26,
                                    GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this),
                                    fitnessOptions);

                        } else {
                            subscribeSteps();
                        }
                    }
                    else if (url.equals("mapp://StopFitness")) {
                        unsubscribeSteps();
                    }
                    else if (url.startsWith("mapp://InsertFitness/")) {
                        // Without a signed-in Google account, the page gets __addStepCount(false)
                        // and nothing is written.
                        if (GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this) == null) {
                            webView.loadUrl("javascript:if (typeof __addStepCount === 'function') __addStepCount(false); void 0");

                            return true;
                        }

                        String param = url.replace("mapp://InsertFitness/", "");

                        String[] parms = param.split("/");
                        String duration = parms[0];
                        String valueName = parms[1];
                        String value = parms[2];


                        // The interval ends at the current time and starts the given number of
                        // minutes earlier.
                        Calendar cal = Calendar.getInstance();
                        Date now = new Date();
                        cal.setTime(now);
                        long endTime = cal.getTimeInMillis();
                        cal.add(Calendar.MINUTE, -Integer.parseInt(duration));
                        long startTime = cal.getTimeInMillis();


                        DataSet dataSet = null;
                        // "steps" writes an integer step delta and "meters" writes a float
                        // distance delta. Any other name leaves dataSet null, and the request ends
                        // with nothing written.
                        switch (valueName) {
                            case "steps":
                                dataSet = DataSet.create(new DataSource.Builder()
                                        .setAppPackageName(FullscreenArticleView.this)
                                        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                                        .setStreamName("Mapp - step count")
                                        .setType(DataSource.TYPE_RAW)
                                        .build());

                                DataPoint point = dataSet.createDataPoint().setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
                                point.getValue(Field.FIELD_STEPS).setInt(Integer.parseInt(value));
                                dataSet.add(point);

                                break;
                            case "meters":

                                dataSet = DataSet.create(new DataSource.Builder()
                                        .setAppPackageName(FullscreenArticleView.this)
                                        .setDataType(DataType.TYPE_DISTANCE_DELTA)
                                        .setStreamName("Mapp - meters count")
                                        .setType(DataSource.TYPE_RAW)
                                        .build());

                                DataPoint point2 = dataSet.createDataPoint().setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
                                point2.getValue(Field.FIELD_DISTANCE).setFloat(Float.parseFloat(value));
                                dataSet.add(point2);


                                break;
                        }

                        if (dataSet == null)
                            return true;


                        // The update interval equals the data point's interval. History updates
                        // require the data to fall inside it.
                        DataUpdateRequest insertRequest = new DataUpdateRequest.Builder()
                                .setDataSet(dataSet)
                                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                                .build();

                        Fitness.getHistoryClient(FullscreenArticleView.this, GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this))
                                .updateData(insertRequest)
                                .addOnCompleteListener(this::handleAddStepCount);
                    }
                    else if (url.startsWith("mapp://GetFitness/")) {
                        // The rest of the URL is JSON with "startTime" and "endTime" in epoch
                        // milliseconds. When parsing fails, both stay 0 and the query covers an
                        // empty range.
                        JSONObject fitnessCount = new JSONObject();

                        String s = url.replace("mapp://GetFitness/", "");

                        long endTime = 0;
                        long startTime = 0;

                        try {
                            fitnessCount = new JSONObject(s);
                            endTime = fitnessCount.getLong("endTime");
                            startTime = fitnessCount.getLong("startTime");
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }

                        AppLog.logMessage(fitnessCount.toString());

                        // Steps and distance are aggregated into one bucket per day.
                        // handleFitnessData adds the buckets into two totals.
                        DataReadRequest readRequest =
                                new DataReadRequest.Builder()
                                        .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                                        .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)

                                        .bucketByTime(1, TimeUnit.DAYS)
                                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                                        .build();


                        // Without a signed-in account, the page gets -1 for all three values, the
                        // same as on a read failure.
                        if (GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this) == null) {
                            if (webView != null)
                                webView.loadUrl("javascript:if (typeof __setFitnessCount === 'function') __setFitnessCount(-1, -1, -1); void 0");

                            return true;
                        }

                        Fitness.getHistoryClient(FullscreenArticleView.this, GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this))
                                .readData(readRequest)
                                .addOnSuccessListener(this::handleFitnessData).addOnFailureListener(this::handleFitnessError);
                    }
                    else if (url.startsWith("mapp://BluetoothDeveloper/")) {
                        // Starts ActivityNFCAuth in developer mode under request code 2003, with
                        // the rest of the URL as developer id. The result's "parameter" goes to
                        // __setNEWParameter.
                        final String s = url.replace("mapp://BluetoothDeveloper/", "");
                        final Intent intent = new Intent(FullscreenArticleView.this, ActivityNFCAuth.class);
                        intent.putExtra("developerMode", true);
                        intent.putExtra("developerID", s);
                        startActivityForResult(intent, 2003);
                        return true;
                    }
                    else if (url.startsWith("mapp://CloseWindow/")) {
                        // Lets the page close this screen.
                        finish();
                        return true;
                    }
                    else if (url.startsWith("mapp://AddLoginButton/")) {
                        // Path format: URL-encoded title, then numeric id. For example,
                        // /Mein%20Konto/3 adds an item with id 3, and tapping it runs the page's
                        // customButtons[3].callback.
                        try {
                            String s = url.replace("mapp://AddLoginButton/", "");
                            String title = URLDecoder.decode(s.split("/")[0], "UTF-8");
                            String id = s.split("/")[1];
                            // The profile menu exists only in flavor mapp with a profile picture.
                            if (popupMenu != null)
                                popupMenu.getMenu().add(-1, Integer.parseInt(id), 0, title);
                        } catch (UnsupportedEncodingException e) {
                        }
                        return true;
                    }
                    else {
                        AppUtils.handleWebCommand(instance, url);
                    }

                    return true;
                }

                // Opens the dialer with the number filled in. Nothing is called directly.
                if (url.toLowerCase().startsWith("tel:")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(callIntent);
                    return true;
                }

                // For ADAL articles, the proxy's sign-in redirect is replaced by a native ADAL
                // login. The state parameter looks like AppProxyState:{json}#EndOfStateParam#.
                // Both markers are stripped so that the JSON's OriginalRawUrl can be kept, and
                // loadArticle later posts the token back to that page.
                if (url.startsWith("https://login.microsoftonline.com/TENANT_ID/oauth2/authorize?")) {


                    if (currentArticle != null && currentArticle.useAdalToken) {
                        AppLog.logMessage("use adal");

                        adalTrace.start();
                        showLoginProgress();


                        final Uri uri = Uri.parse(url);
                        try {
                            String state = uri.getQueryParameter("state");
                            state = state.replace("#EndOfStateParam#", "");
                            state = state.replace("AppProxyState:", "");

                            AppLog.logMessage(state);

                            JSONObject json = null;
                            try {
                                json = new JSONObject(state);
                                originalUrl = json.getString("OriginalRawUrl");
                            } catch (JSONException e) {
                                AppLog.logException(e);
                            }


                            startAdalLogin();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                    }

                } else {

                    if (currentArticle.onUrlRewrite != null) {
                        Iterator<String> keys = currentArticle.onUrlRewrite.keys();
                        while (keys.hasNext()) {
                            final String k = keys.next();

                            try {
                                url = url.replace(k, currentArticle.onUrlRewrite.get(k).toString());
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // Answers the login redirect with the id token from the AppAuth state stored
                    // under "authstate". Without a stored or readable state, the page loads the
                    // login normally.
                    if (url.startsWith("https://login.example/auth?")) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FullscreenArticleView.this.getApplication());
                        String jsonAuthState = prefs.getString("authstate", null);

                        if (jsonAuthState == null) {
                            return false;
                        } else {
                            AuthState authState = null;
                            try {
                                authState = AuthState.jsonDeserialize(jsonAuthState);
                            } catch (JSONException ex) {
                                return false;
                            }

                            // An expired token is refreshed first, and onAuthorizationResponse
                            // completes the redirect. When a progress dialog is already showing, a
                            // refresh is taken to be running, and the link is consumed without
                            // another request.
                            if (authState.getNeedsTokenRefresh()) {
                                final AuthState finalAuthState = authState;

                                if (progressDialog == null || !progressDialog.isShowing()) {
                                    FullscreenArticleView.this.progressDialog = ProgressDialog.show(FullscreenArticleView.this, FullscreenArticleView.this.getString(R.string.load_article), FullscreenArticleView.this.getString(R.string.checkregistration), true, false);
                                    FullscreenArticleView.this.progressDialog.setIcon(android.R.drawable.ic_lock_lock);
                                    FullscreenArticleView.this.progressDialog.setCancelable(false);
                                    FullscreenArticleView.this.progressDialog.setCanceledOnTouchOutside(false);
                                    FullscreenArticleView.this.progressDialog.show();

                                    final String finalUrl = url;
                                    final AuthorizationService authService = new AuthorizationService(FullscreenArticleView.this);
                                    authService.performTokenRequest(authState.createTokenRefreshRequest(),
                                            (tokenResponse, tokenException) -> FullscreenArticleView.this.onAuthorizationResponse(authService, finalAuthState, finalUrl, tokenResponse, tokenException));
                                }
                            } else {
                                final String idToken = authState.getIdToken();
                                if (idToken == null) {
                                    return false;
                                }

                                final Uri uri = Uri.parse(url);

                                final String redirectUri = uri.getQueryParameter("redirect_uri");
                                if (redirectUri == null || !isOwnHost(redirectUri)) {
                                    return false;
                                }
                                final String state = uri.getQueryParameter("state");
                                // Builds the token redirect. For example, redirect_uri R with
                                // state abc becomes R?access_token=T&id_token=T&state=abc, and the
                                // id token fills both fields.
                                webView.loadUrl(redirectUri + "?access_token=" + idToken + "&id_token=" + idToken + (state != null ? "&state=" + state : ""));
                            }
                        }

                        return true;
                    } else if (url.startsWith("data:application/pdf;base64,")) {
                        // The base64 text is handed over through the static AppUtils.pdfBase64,
                        // not as an extra. The extra pdf=base64 only marks that source.
                        final Intent intent = new Intent(FullscreenArticleView.this, ActivityPDF.class);
                        String base64Code = url.replace("data:application/pdf;base64,", "");
                        AppUtils.pdfBase64 = base64Code;
                        intent.putExtra("pdf", "base64");
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("data:image/")) {
                        // Image data URLs always open in the image viewer.
                        final Intent intent = new Intent(FullscreenArticleView.this, ActivityImageViewer.class);
                        intent.putExtra("img", url);
                        startActivity(intent);
                        return true;
                    } else if ((url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpeg") || url.toLowerCase().endsWith(".gif")) && currentArticle.showImageAsFullscreen) {
                        final Intent intent = new Intent(FullscreenArticleView.this, ActivityImageViewer.class);
                        intent.putExtra("img", url);
                        intent.putExtra("savePath", FullscreenArticleView.this.getCacheDir() + File.separator + "image.tmp");
                        startActivity(intent);
                        return true;
                    } else if (url.toLowerCase().endsWith(".pdf")) {
                        final Intent intent = new Intent(FullscreenArticleView.this, ActivityPDF.class);
                        intent.putExtra("url", url);
                        intent.putExtra("savePath", FullscreenArticleView.this.getCacheDir() + File.separator + "cache.pdf");
                        startActivity(intent);
                        return true;
                    }
                }

                // HTML data URLs starting with a doctype are left to WebView to load.
                if (url.toLowerCase().startsWith("data:text/html; charset=utf-8,<!doctype html>"))
                    return false;

                // In this mode every remaining link opens in an external app, web links included.
                if (currentArticle.openHttpLinksExternal) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    // Schemes other than http and https, such as mailto: or intent links, go to
                    // the system. A toast appears when no app can handle them.
                    if (url.toLowerCase().startsWith("http://")
                            || url.toLowerCase().startsWith("https://")) {
                        // Returning false loads the requested URL; a rewritten one is loaded here.
                        if (url.equals(requestedUrl))
                            return false;
                        view.loadUrl(url);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_activity_found_for_action, Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                    }
                }
                return true;
            }

            // Reports the history write result to the page as __addStepCount(true) or
            // __addStepCount(false).
            private void handleAddStepCount(Task<Void> task) {
                if (task.isSuccessful()) {
                    webView.loadUrl("javascript:if (typeof __addStepCount === 'function') __addStepCount(true); void 0");
                } else {
                    webView.loadUrl("javascript:if (typeof __addStepCount === 'function') __addStepCount(false); void 0");
                }
            }

            // Adds up step and distance values across all daily buckets and hands both totals and
            // the response status code to __setFitnessCount. For example, two days with 3000 and
            // 4500 steps report 7500.
            private void handleFitnessData(DataReadResponse readDataResponse) {
                int totalValue = 0;
                float distanceValue = 0.0f;

                for (Bucket bucket : readDataResponse.getBuckets()) {
                    for (DataSet dataSet : bucket.getDataSets()) {
                        if (dataSet.getDataType().getName().equals(DataType.TYPE_STEP_COUNT_DELTA.getName())) {
                            for (DataPoint dp : dataSet.getDataPoints()) {
                                for (Field field : dp.getDataType().getFields()) {
                                    if (field.getName().equals(Field.FIELD_STEPS.getName())) {
                                        // Each value is read through its string form. Steps parse
                                        // as an int and distances as a float.
                                        int value = Integer.parseInt(dp.getValue(field) + "");
                                        totalValue += value;
                                    }
                                }
                            }
                        } else if (dataSet.getDataType().getName().equals(DataType.TYPE_DISTANCE_DELTA.getName())) {
                            for (DataPoint dp : dataSet.getDataPoints()) {
                                for (Field field : dp.getDataType().getFields()) {
                                    if (field.getName().equals(Field.FIELD_DISTANCE.getName())) {
                                        float value = Float.parseFloat(dp.getValue(field) + "");
                                        distanceValue += value;
                                    }
                                }
                            }
                        }
                    }
                }



                if (webView != null)
                    webView.loadUrl("javascript:if (typeof __setFitnessCount === 'function') __setFitnessCount(" + totalValue + ", " + distanceValue + ", " + readDataResponse.getStatus().getStatusCode() + "); void 0");
            }

            // Any read failure reports -1 for steps, distance and status.
            private void handleFitnessError(Exception e) {
                if (webView != null)
                    webView.loadUrl("javascript:if (typeof __setFitnessCount === 'function') __setFitnessCount(-1, -1, -1); void 0");
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                AppLog.logMessage("onReceivedClientCertRequest");
                super.onReceivedClientCertRequest(view, request);
            }
        });

        // ADAL articles are not loaded here. startAdalLogin loads them after sign-in. A
        // "parameter" extra replaces any extraparameters value before the load.
        if (currentArticle != null && !currentArticle.useAdalToken) {
            if (getIntent().hasExtra("parameter")) {
                extraParameters = getIntent().getStringExtra("parameter");

                loadArticle(currentArticle);
            } else {
                loadArticle(currentArticle);
            }
        }

        AppUtils.applyScreenshotPolicy(this);

        // The login starts after both WebView clients are set up, because the sign-in ends in
        // loadArticle posting to the page.
        if (currentArticle != null && currentArticle.useAdalToken) {
            adalTrace.start();

            showLoginProgress();

            try {
                startAdalLogin();
            } catch (Exception ex) {
                AppLog.logException(ex);
                showErrorDialog(ex.getLocalizedMessage());
            }
        }


        // The toolbar profile button appears only in flavor "mapp" with a saved AuthState. Its
        // drop-down is wired only when the picture file loginnew_pp.jpg exists, so without the
        // file the button shows but does nothing.
        if ("mapp".equals(AppConfig.flavor)
                && AppUtils.loadAuthState(PreferenceManager.getDefaultSharedPreferences(this)) != null) {
            //Show Profil Button and menu
            findViewById(R.id.toolbar_loginnew_profile).setVisibility(View.VISIBLE);

            File file = new File(getFilesDir() + File.separator + "loginnew_pp.jpg");
            if (file.exists()) {
                Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ((ImageView) findViewById(R.id.toolbar_loginnew_profile)).setImageBitmap(bMap);

                final androidx.appcompat.view.ContextThemeWrapper wrapper = new androidx.appcompat.view.ContextThemeWrapper(FullscreenArticleView.this, R.style.MyDarkToolbarStyle);
                popupMenu = new PopupMenu(wrapper, findViewById(R.id.toolbar_loginnew_profile));
                popupMenu.setOnMenuItemClickListener(FullscreenArticleView.this::onCustomButtonSelected);

                findViewById(R.id.toolbar_loginnew_profile).setOnClickListener(this::showProfileMenu);
            }
        }
    }

    private boolean onBottomNavItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bookmark:
                item.setEnabled(false);
                toggleBookmark(item, currentArticle.articleId, () -> {
                    reenableFavoriteItem(item);
                    return null;
                }, () -> {
                    reenableFavoriteItem(item);
                    return null;
                });
                break;

            case R.id.action_tts:
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();

                    item.setTitle(R.string.article_tts);
                    return false;
                } else {
                    item.setTitle(R.string.article_tts_stop);
                    webView.loadUrl("javascript:if (typeof __ttsOut === 'function') __ttsOut(); void 0");
                }
                break;
            case R.id.action_thumbup:
                item.setEnabled(false);
                setThumbUp(item, currentArticle.articleId, () -> {
                    reenableLikeItem(item);
                    return null;
                }, () -> {
                    reenableLikeItemOnError(item);
                    return null;
                });
                break;
            case R.id.action_share:
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentArticle.title);
                    // The shared text is HTML with a link to the article's jump address on the API
                    // host.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                            "\nDieser Inhalt der M'App k\u00F6nnte interessant sein.\n\n" +
                                    "<a href='" + AppConfig.getApiUrl() + "/jumpto/" + currentArticle.articleId + "'>Inhalt in der M'App \u00F6ffnen</a>\n\n"));
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_mapp_article)));
                } catch (Exception ex) {
                }
                break;
        }
        return true;
    }

    /**
     * Static helpers used from the Callable lambdas. They return null because a Callable needs a
     * result.
     */
    private static Object reenableFavoriteItem(MenuItem item) {
        item.setEnabled(true);
        return null;
    }

    private static Object reenableLikeItem(MenuItem item) {
        item.setEnabled(true);
        return null;
    }

    private static Object reenableLikeItemOnError(MenuItem item) {
        AppLog.logMessage("error");
        item.setEnabled(true);
        return null;
    }

    private boolean onCustomButtonSelected(final MenuItem item) {
        webView.loadUrl("javascript:loginNew.dropdown.setup.customButtons[" + item.getItemId() + "].callback(); void 0");
        return true;
    }

    private void showProfileMenu(final View view) {
        if (popupMenu != null) {
            popupMenu.show();
        }
    }

    /**
     * Same dialog pattern as setBookmark. SetLikeRunnable sends the request off the main thread
     * and runs onSuccess or onError.
     */
    private void setThumbUp(final MenuItem item, final long articleId, final Callable onSuccess, final Callable onError) {
        progressDialog = ProgressDialog.show(this, getString(R.string.like), getString(R.string.like_set), true, false);
        progressDialog.setIcon(android.R.drawable.ic_lock_lock);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });

        new Thread(new SetLikeRunnable(this, articleId, item, onSuccess, onError)).start();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. An already showing dialog is
     * reused rather than stacked.
     */
    private void showLoginProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    ProgressDialog dialog = ProgressDialog.show(FullscreenArticleView.this, getString(R.string.load_article), getString(R.string.checkregistration), true, false);
                    progressDialog = dialog;
                    dialog.setIcon(android.R.drawable.ic_lock_lock);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    // Cancelling the login dialog with back closes the activity.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });


                    dialog.show();

                }
            }
        });
    }

    /**
     * Main-thread handler for interactive sign-in. A message with what 1 calls acquireToken with
     * PromptBehavior.Auto, and what 2 forces the prompt with PromptBehavior.Always.
     */
    Handler authHandler;
    private AuthenticationContext authContext;
    AuthenticationResult authResult;

    /**
     * Chooses the broker use and the resource id, creates the AuthenticationContext for the
     * configured login URL, reads the user from the stored "adinfo" JSON and then checks the
     * authority off the main thread. Only when the authority contains the expected tenant path
     * does it ask for a silent token, with SilentAuthCallback, for that user. Failures show the
     * built-in error page.
     */
    private void startAdalLogin() {

        AuthenticationSettings.INSTANCE.setUseBroker(!currentArticle.disableBroker);

        try {
            if (currentArticle.adalResourceId == null) {
                URL url = new URL(currentArticle.content);
                resourceId = url.getProtocol() + "://" + url.getHost() + "/";
            } else {
                resourceId = currentArticle.adalResourceId;
            }


        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        Logger.getInstance().setLogLevel(Logger.LogLevel.Verbose);
        Logger.getInstance().setEnablePII(true);
        Logger.getInstance().setAndroidLogEnabled(true);

        // Creation failure shows the error page and ends the login here, because acquireToken
        // needs this context.
        try {
            authContext = new AuthenticationContext(
                    this, AppConfig.getLoginUrl(), false);
        } catch (Exception ex) {

            AppLog.logException(ex);

            showErrorPage(getString(R.string.adal_error_generic_communication), ex.getLocalizedMessage());
            return;
        }

        // Created on every login attempt and replaces any earlier handler.
        authHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (authInProgress.compareAndSet(false, true)) {
                    // Expects resource, client id and redirect url
                    if (msg.what == 1) {
                        authContext.acquireToken(FullscreenArticleView.this, FullscreenArticleView.this.resourceId,
                                AppConfig.getClientId(), authContext.getRedirectUriForBroker(),
                                FullscreenArticleView.this.userLogin,
                                PromptBehavior.Auto,
                                "", new InteractiveAuthCallback(FullscreenArticleView.this));
                    } else if (msg.what == 2) {
                        authContext.acquireToken(FullscreenArticleView.this, FullscreenArticleView.this.resourceId,
                                AppConfig.getClientId(), authContext.getRedirectUriForBroker(),
                                FullscreenArticleView.this.userLogin,
                                PromptBehavior.Always,
                                "", new InteractiveAuthCallback(FullscreenArticleView.this));
                    }
                }
            }
        };

        //Check if we have Azure User ID
        try {
            // Missing or empty "adinfo" stops the login with the error page. An entry without
            // "user_id" shows the error but leaves userId empty, so the silent request below is
            // skipped.
            String adInfo = ((MainApplication) getApplicationContext()).getDatabase().getData("adinfo");
            if (adInfo == null || adInfo.length() == 0) {
                showErrorPage("Dieses Ger\u00e4t wird nicht von der EXCO AG verwaltet.", "ADInfo ist leer. User im Azure gepflegt?");
                return;
            } else {
                JSONObject adJson = new JSONObject(adInfo);

                if (adJson.has("user_id")) {
                    userId = adJson.getString("user_id");
                    // The login hint is the "kennung" value with a fixed domain appended.
                    userLogin = adJson.getString("kennung") + "@CORP.EXAMPLE";
                } else {
                    Toast.makeText(getBaseContext(), "Azure Objekt-ID des Users nicht vorhanden.", Toast.LENGTH_LONG).show();
                    showErrorPage("Azure Objekt-ID des Users nicht vorhanden. Bitte wenden Sie sich mit diesem Fehler an die IT-Hotline (-1234).", null);
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
            ex.printStackTrace();
        }

        if (!TextUtils.isEmpty(userId)) {


            AsyncTask<Void, Void, String> tenantTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    String tenantId = null;
                    try {
                        tenantId = authContext.getAuthority();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return tenantId;
                }

                @Override
                protected void onPostExecute(String tenantId) {
                    // A null authority, meaning the lookup threw, also leads to the error page.
                    if (tenantId != null && tenantId.contains("/TENANT_ID")) {
                        final AuthenticationCallback<AuthenticationResult> callback = new SilentAuthCallback(FullscreenArticleView.this);
                        authContext.acquireTokenSilentAsync(resourceId, AppConfig.getClientId(), userId, callback);
                    } else {
                        showErrorPage("Dieses Ger\u00e4t wird nicht von der EXCO AG verwaltet.", null);
                    }
                }
            };
            tenantTask.execute();

        }
    }

    /**
     * Inflates the toolbar menu. The favorite item becomes visible only when the bottom bar is
     * hidden, and its state uses the same 1000000 plus article id lookup as the bottom bar.
     * Feedback is hidden when the article disallows it or when this instance is itself the
     * feedback screen. The search view is bound to this activity's searchable configuration.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_favo, menu);

        MenuItem searchItem = menu.findItem(R.id.mnu_search);
        favoriteItem = menu.findItem(R.id.mnu_favo);


        if (currentArticle != null && favoriteItem != null && currentArticle.bookmarkable == Article.ToggleState.YES) {
            if (currentArticle.hideBottomBar) {
                favoriteItem.setVisible(true);
                favoriteItem.setEnabled(true);
            }

            boolean isBookmarked = false;
            for (MenuEntry menuEntry : ((MainApplication) getApplicationContext()).getDatabase().getMenus()) {
                if (menuEntry.menuId == 1000000 + currentArticle.articleId) {
                    isBookmarked = true;
                    break;
                }
            }

            if (isBookmarked) {
                favoriteItem.setIcon(R.drawable.ic_action_favorite_on);
                favoriteItem.setChecked(true);
            } else {
                favoriteItem.setIcon(R.drawable.ic_action_favorite_off);
                favoriteItem.setChecked(false);
            }
        }

        if (currentArticle != null && currentArticle.allowFeedback) {

            if (!getIntent().getBooleanExtra("feedback", false))
                ;
            else
                menu.findItem(R.id.mnu_feedback).setVisible(false);
        } else {
            menu.findItem(R.id.mnu_feedback).setVisible(false);
        }

        // Associate searchable configuration with the SearchView
        searchView =
                (SearchView) searchItem.getActionView();

        final SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        searchView.setIconifiedByDefault(true);


        // Search stays visible when there is no article at all.
        if (currentArticle != null) {
            if (!currentArticle.searchable)
                menu.findItem(R.id.mnu_search).setVisible(false);
        }


        final EditText searchEditText = searchView.findViewById(R.id.search_src_text);

        searchEditText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.NEW_Weiss));

        // Submitting marks the matches in the page. Any text change clears the marks by searching
        // for an empty string.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchPage(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webView.findAllAsync("");
                }
                else {
                    AppLog.logMessage("???API VERSION???");
                }
                return true;
            }
        });


        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View arg0) {
            }

            @Override
            public void onViewDetachedFromWindow(View arg0) {
            }
        });


        return true;
    }

    /**
     * AppAuth calls this when the token refresh started from shouldOverrideUrlLoading ends. It
     * always closes the dialog and disposes the service. On success it saves the new state, sends
     * the token redirect to the page and broadcasts a profile reload.
     */
    private void onAuthorizationResponse(AuthorizationService authService, AuthState authState, String finalUrl, TokenResponse tokenResponse, AuthorizationException tokenException) {


        progressDialog.dismiss();
        progressDialog = null;

        authService.dispose();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Sorts failures. For a non-network error with an error code, "invalid_grant" clears the
        // stored state and closes the screen after OK, and other codes also close it after OK.
        // Server errors and other failures show a dialog and keep the screen open.
        if (tokenException != null || tokenResponse == null) {
            if (tokenException != null) {
                if (tokenException.error != null &&
                        (tokenException.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {

                    if (tokenException.error.equals("invalid_grant")) {
                        final AlertDialog alertDialogCompat =
                                new AlertDialog.Builder(FullscreenArticleView.this).create();
                        alertDialogCompat.setTitle(R.string.authorisation_failure);
                        alertDialogCompat.setIcon(android.R.drawable.ic_lock_lock);
                        alertDialogCompat.setCancelable(false);
                        alertDialogCompat.setButton(AlertDialog.BUTTON_POSITIVE,
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        SharedPreferences.Editor prefEditor = prefs.edit();
                                        prefEditor.putString("authstate", "");
                                        prefEditor.apply();


                                        finish();
                                    }
                                });
                        alertDialogCompat.setMessage(getString(R.string.oauth_token_denied));
                        alertDialogCompat.show();
                    } else {
                        final AlertDialog alertDialogCompat =
                                new AlertDialog.Builder(FullscreenArticleView.this).create();
                        alertDialogCompat.setTitle(R.string.authorisation_failure);
                        alertDialogCompat.setIcon(android.R.drawable.ic_lock_lock);
                        alertDialogCompat.setCancelable(false);
                        alertDialogCompat.setButton(AlertDialog.BUTTON_POSITIVE,
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        alertDialogCompat.setMessage(getString(R.string.oauth_token_error));
                        alertDialogCompat.show();
                    }

                    return;
                }

                final AlertDialog alertDialogCompat =
                        new AlertDialog.Builder(FullscreenArticleView.this).create();
                alertDialogCompat.setIcon(android.R.drawable.ic_lock_lock);
                alertDialogCompat.setCancelable(false);
                alertDialogCompat.setButton(AlertDialog.BUTTON_POSITIVE,
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // Network errors build the dialog but never show it, so the page stays as it is.
                if (tokenException.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    if (tokenException.code == AuthorizationException.GeneralErrors.SERVER_ERROR.code) {
                        alertDialogCompat.setTitle(R.string.authorisation_failure);
                        alertDialogCompat.setMessage(getString(R.string.server_error));
                        alertDialogCompat.show();
                    } else {
                        alertDialogCompat.setTitle(R.string.authorisation_failure);
                        alertDialogCompat.setMessage(getString(R.string.oauth_token_error));
                        alertDialogCompat.show();
                    }
                }
            }
        } else {

            // The stored state must be updated before it is serialized, so the next load finds the
            // fresh tokens and does not refresh again.
            authState.update(tokenResponse, tokenException);

            final SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("authstate", authState.jsonSerialize().toString());
            prefEditor.apply();

            final String idToken = authState.getIdToken();
            if (idToken == null) {
                return;
            }

            final Uri uri = Uri.parse(finalUrl);

            final String redirectUri = uri.getQueryParameter("redirect_uri");
            // The same host check as the direct path, so the token goes only to the app's own host
            // or the article's host.
            if (redirectUri == null || !isOwnHost(redirectUri)) {
                return;
            }
            final String state = uri.getQueryParameter("state");
            webView.loadUrl(redirectUri + "?access_token=" + idToken + "&id_token=" + idToken + (state != null ? "&state=" + state : ""));


            // Broadcast with the app id as action, so receivers registered for that action see
            // "reload_profile".
            final Intent intent = new Intent(AppConfig.getAppId());
            intent.putExtra("action", "reload_profile");
            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * The favorite item follows the same disable-until-done pattern as the bottom bar. Feedback
     * opens another instance of this activity for article 1848, with the captured screenshot when
     * one was taken. The method always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mnu_favo: {
                item.setEnabled(false);
                toggleBookmark(item, currentArticle.articleId, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        item.setEnabled(true);

                        return null;
                    }
                }, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        item.setEnabled(true);

                        return null;
                    }
                });


                break;
            }
            case R.id.mnu_feedback:
                final String screenshot = AppUtils.captureScreenshotBase64(this);
                final Intent intentMsg = new Intent(FullscreenArticleView.this, FullscreenArticleView.class);
                intentMsg.putExtra("id", 1848L);
                intentMsg.putExtra("feedback", true);
                if (screenshot != null)
                    intentMsg.putExtra("screenshot", screenshot);

                startActivity(intentMsg);
                break;
        }
        return false;
    }


    /**
     * Announces the query to listeners of SEARCH_CHANGED, marks the matches in the page, turns on
     * the hidden find bar through reflection and hides the keyboard. The reflective call fails
     * quietly on WebViews that lack the method.
     */
    final void searchPage(String query) {


        Intent intent = new Intent("SEARCH_CHANGED");
        intent.putExtra("searchFilter", query);
        sendBroadcast(intent);


        EditText searchEditText = searchView.findViewById(R.id.search_src_text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.findAllAsync(query);
        }
        else {
            AppLog.logMessage("???API VERSION???");
        }

        try {
            Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
            m.invoke(webView, true);
        } catch (Exception ignored) {
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

    }

    /**
     * Search intents from the SearchView's searchable configuration arrive here. A missing query
     * becomes the text "null".
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchPage(String.valueOf(intent.getStringExtra(SearchManager.QUERY)));
        }

    }

    /**
     * Sends each result to its flow by request code: 1001 to ADAL, RC_GOOGLE_RESOLUTION to
     * apiClient, 21 QR scan, 2002 camera, 26 fitness permissions, 2003 NFC developer mode, 1 the
     * file chooser and 2888 the old chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // ADAL's interactive result has to reach the AuthenticationContext first, and nothing else
        // runs for that code.
        if (currentArticle != null && currentArticle.useAdalToken) {
            if (requestCode == 1001) {
                authContext.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }

        if (requestCode == RC_GOOGLE_RESOLUTION) {
            if (resultCode != RESULT_OK) {
                AppLog.logMessage("GoogleApiClient connection failed. Unable to resolve.");
            } else if (apiClient != null) {
                apiClient.connect();
            }
        } else if (requestCode == 21) {
            // A cancelled scan returns no data, and the page is not called.
            if (data != null) {
                try {
                    String result = data.getStringExtra("code");
                    if (this.webView != null) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }

                        webView.loadUrl("javascript:if (typeof __QRCodeResponse === 'function') __QRCodeResponse(" + JSONObject.quote(String.valueOf(result)) + "); void 0");
                    }
                } catch (Exception ex) {

                    AppLog.logException(ex);
                }
            }
        } else if (requestCode == 2002) {
            if (resultCode == RESULT_OK) {

                String base64 = data.getStringExtra("base64");
                int id = data.getIntExtra("id", -1);
                final String callback = data.getStringExtra("returnment");

                // The id, the base64 image and the "returnment" callback name are inserted into
                // the script inside single quotes.
                this.webView.loadUrl("javascript:if (typeof __getPicture === 'function') __getPicture(" + id + ", '" + base64 + "', '" + callback + "'); void 0");
            } else if (resultCode == RESULT_CANCELED) {
                if (data != null && data.getStringExtra("error") != null && data.getStringExtra("error").equals("nopermission")) {

                    final AlertDialog alertDialogCompat =
                            new AlertDialog.Builder(FullscreenArticleView.this).create();
                    alertDialogCompat.setTitle(getString(R.string.app_rights));
                    alertDialogCompat.setButton(AlertDialog.BUTTON_POSITIVE,
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialogCompat.setMessage(getString(R.string.camera_not_found));
                    alertDialogCompat.show();
                }
            }
        } else if (requestCode == 26) {
            // The Google Fit grant screen returned OK, so the step recording starts now.
            if (resultCode == RESULT_OK) {
                subscribeSteps();
            }
        } else if (requestCode == 2003) {
            if (resultCode == RESULT_OK) {
                String s = data.getStringExtra("parameter");

                this.webView.loadUrl("javascript:if (typeof __setNEWParameter === 'function') __setNEWParameter('" + s + "'); void 0");
            }
        } else {


            // On API 21 and above, only request code 1 with a pending filePathCallback is the
            // chooser. Any other result answers a pending chooser with null but keeps the
            // reference.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (requestCode == 1
                        && this.filePathCallback != null) { //Medien
                    Uri[] results = null;
                    if (resultCode == RESULT_OK) {
                        // A null data intent means the camera wrote to EXTRA_OUTPUT, so the stored
                        // camera URI is returned. A picker returns its URI as the data string.
                        if (data == null) {
                            if (this.cameraImagePath != null) {
                                AppLog.logMessage(this.cameraImagePath);
                                results = new Uri[]{Uri.parse(this.cameraImagePath)};
                            }
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                            else
                                results = new Uri[]{Uri.parse(this.cameraImagePath)};
                        }
                    }
                    // Null results, which come from a cancel, must still be delivered, or WebView
                    // opens no further chooser.
                    this.filePathCallback.onReceiveValue(results);
                    this.filePathCallback = null;
                    return;
                } else if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(null);
                }

                super.onActivityResult(requestCode, resultCode, data);
            } else {

                // The pre-Lollipop chooser answers only request code 2888 and falls back to
                // pendingUri when no data intent comes back.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    if (requestCode == 2888) {
                        if (this.fileCallback != null) {
                            if (requestCode == 2888) {
                                if (this.fileCallback == null) {
                                    return;
                                }
                                Uri res = null;
                                if (resultCode == RESULT_OK) {
                                    if (data != null) {
                                        try {
                                            res = data.getData();
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        res = pendingUri;
                                    }
                                }
                                this.fileCallback.onReceiveValue(res);
                                this.fileCallback = null;
                            }

                            return;

                        }
                    }

                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }


    /**
     * Sets the fitness flag before checking for an account, so later page loads report steps as
     * started even without one. When an account exists, it subscribes Google Fit recording to
     * cumulative steps and reports the result through __setStepStart.
     */
    public final void subscribeSteps() {

        getPreferences(Context.MODE_PRIVATE).edit().putBoolean("fitness_active", true).apply();

        if (GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this) == null) {
            webView.loadUrl("javascript:if (typeof __setStepStart === 'function') __setStepStart(false); void 0");

            return;
        }
        // Recording runs in Google Play services after this activity ends, until unsubscribeSteps
        // removes the subscription.
        Fitness.getRecordingClient(FullscreenArticleView.this, GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this))
                .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addOnSuccessListener((aVoid) -> onStepsSubscribed(aVoid))
                .addOnFailureListener((e) -> onStepsSubscribeFailed(e));
    }

    private void onStepsSubscribed(Void aVoid) {
        webView.loadUrl("javascript:if (typeof __setStepStart === 'function') __setStepStart(true); void 0");
    }

    private void onStepsSubscribeFailed(Exception e) {
        webView.loadUrl("javascript:if (typeof __setStepStart === 'function') __setStepStart(false); void 0");
    }

    /**
     * Without an account there is nothing to remove, so the page is told the stop succeeded and
     * the flag is left as it is.
     */
    public final void unsubscribeSteps() {
        if (GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this) == null) {
            webView.loadUrl("javascript:if (typeof __setStepStop === 'function') __setStepStop(true); void 0");

            return;
        }

        Fitness.getRecordingClient(FullscreenArticleView.this, GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this))
                .unsubscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addOnSuccessListener((aVoid) -> onStepsUnsubscribed(aVoid))
                .addOnFailureListener((e) -> onStepsUnsubscribeFailed(e));
    }

    /**
     * Clears the flag and disconnects the app from Google Fit before reporting the stop to the
     * page.
     */
    private void onStepsUnsubscribed(Void aVoid) {
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean("fitness_active", false).apply();
        Fitness.getConfigClient(FullscreenArticleView.this, GoogleSignIn.getLastSignedInAccount(FullscreenArticleView.this)).disableFit();

        webView.loadUrl("javascript:if (typeof __setStepStop === 'function') __setStepStop(true); void 0");
    }

    private void onStepsUnsubscribeFailed(Exception e) {
        webView.loadUrl("javascript:if (typeof __setStepStop === 'function') __setStepStop(false); void 0");
    }

    /**
     * Shows the title and loads the content. http and https content is loaded directly, or, once
     * ADAL has produced authResult, receives the token by SAML exchange or form POST. Any other
     * content is HTML rendered with the API URL as base, so relative links resolve against it.
     * Zoomable articles then get their saved text zoom back.
     */
    final void loadArticle(final Article article) {

        if (article != null) {

            if (article.title != null && !article.title.equals("")) {
                this.getSupportActionBar().setTitle(article.title);
            }


            if (article.content.startsWith("http://") || article.content.startsWith("https://")) {

                if (authResult != null) {

                    if (article.useSamlToken) {
                        new Thread(() -> requestOnBehalfToken()).start();
                    } else {
                        // The POST body is built as a form. For example:
                        // id_token=<token>&state=AppProxyState:<URL-encoded state JSON plus end
                        // marker>, followed by the session_state field.
                        String stringPostData = "id_token=" + authResult.getAccessToken();

                        JSONObject state = new JSONObject();
                        try {
                            state.put("InvalidTokenRetry", null);
                            state.put("IsMsofba", false);
                            if (originalUrl == null)
                                state.put("OriginalRawUrl", article.content);
                            else {
                                state.put("OriginalRawUrl", originalUrl);
                                originalUrl = null;
                            }
                            state.put("RequestProfileId", null);

                            // The state names OriginalRawUrl, which is the page that was
                            // intercepted when one is stored, or else the article content. A
                            // stored URL is used once.
                            stringPostData += "&state=AppProxyState:" + URLEncoder.encode(state.toString() + "#EndOfStateParam#", "utf-8");
                            stringPostData += "&session_state=14b01568-b7e6-4f71-80be-fe9c858ca434";

                            // Appended unchanged after the last field, so it has to start with "&"
                            // to form separate fields.
                            if (article.postData != null)
                                stringPostData += article.postData;

                        } catch (Exception e1) {
                            AppLog.logException(e1);
                        }


                        if (article.clearCookies) {

                            WebViewHelper.clearCookies(webView.getContext(), article.content);
                        }

                        if (webView == null)
                            return;

                        webView.postUrl(article.content, stringPostData.getBytes());
                    }
                } else {
                    if (article.clearCookies) {

                        WebViewHelper.clearCookies(webView.getContext(), article.content);
                    }
                    webView.loadUrl(article.content);
                }
            } else {
                webView.loadDataWithBaseURL(AppConfig.getApiUrl(), article.content, "text/html", "UTF-8", null);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Without a saved "article_size" value, the current text zoom stays.
            if (article.zoomable) {
                webView.getSettings().setTextZoom(prefs.getInt("article_size", webView.getSettings().getTextZoom()));
            }
        }


    }

    /**
     * Exchanges the ADAL access token for a SAML token with the OAuth on-behalf-of grant, sent as
     * JSON through the Volley queue. Errors are only printed.
     */
    private void requestOnBehalfToken() {
        try {
            JSONObject map = new JSONObject();
            map.put("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
            map.put("assertion", authResult.getAccessToken());
            map.put("client_id", AppConfig.getClientId());
            map.put("client_secret", "CLIENT_SECRET");
            map.put("resource", "https://myapps.microsoft.com/signin/EXCO-Cornerstone%20Prod/APP_ID?tenantId=TENANT_ID");
            map.put("requested_token_use", "on_behalf_of");
            map.put("requested_token_type", "urn:Ietf:params:oauth:token-type:saml2");
            Response.Listener<JSONObject> listener = (JSONObject object) -> {
                checkAccessToken(object);
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            };

            final JsonRequestWithUserAgent request = new JsonRequestWithUserAgent(Request.Method.POST, "https://login.microsoftonline.com/TENANT_ID/oauth2/token", map, listener, errorListener);
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void checkAccessToken(final JSONObject tokenResponse) {
        try {
            tokenResponse.getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the dialog as a parameter, so later reassignment of progressDialog does not change
     * which dialog closes. It posts to the UI thread because Volley callbacks and worker threads
     * call it.
     */
    void dismissProgress(final ProgressDialog progressDialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    // True for a URL on the app's own host or on the host of the article's content
    private boolean isOwnHost(String url) {
        // Relative or malformed URLs give a null host and count as foreign. For example,
        // "/callback" returns false.
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals(Uri.parse(AppConfig.getApiUrl()).getHost())
                || currentArticle != null && host.equals(Uri.parse(currentArticle.content).getHost()));
    }


    /**
     * Replaces the page with a built-in error page. Without a trace, the inline script removes the
     * "mehr anzeigen" link and the hidden trace block. With a trace, its line breaks become <br />
     * inside that block. It runs on the UI thread and closes the shared progress dialog first.
     */
    void showErrorPage(String msg, String trace) {
        dismissProgress(progressDialog);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String data = "<html>\n" +
                        "<head>\n" +
                        "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\n" +
                        "\t\t<script>\n" +
                        "\t\t\tfunction showST(){\n" +
                        "\t\t\t\tdocument.getElementById('st').style.display = 'block';\n" +
                        "\t\t\t}\n" +
                        "\t\t\n" +
                        "\n" +
                        "\t\t\n" +
                        "\t\t</script>\n" +
                        "\t</head>\n" +
                        "<body>\n" +
                        "\t\n" +
                        "\t<div style='padding: 10px; font-family: Arial, Helvetica, sans-serif;'>\n" +
                        "\t<center><img src='data:image/png;base64," + getString(R.string.base64ErrorImage) + "' style='width: 60px; height: 60px; padding:30px 0px;'></center>\n" +
                        "\t\n" +
                        "\t<center>\n" +
                        "\t<b>Es ist ein Fehler aufgetreten!</b><br />\n" +
                        "\t#msg<br />\n" +
                        "\t<a onclick='showST(); return;' id='maLink' href='#' style='padding-top: 30px; display: block;'><span style='font-size: 12px; '>mehr anzeigen</span></a>\n" +
                        "\t </center>\n" +
                        "\t\n" +
                        "\t<div style='overflow-x: scroll;  word-wrap: break-word; display: none' id='st' >\n" +
                        "\t<span style='font-size: 12px'>\n" +
                        "#st" +
                        "\t\t</span>\n" +
                        "\t</div>\n" +
                        "\n" +
                        "\t\t\n" +
                        "\t</div>\n" +
                        "\t<script>#customscript</script>\n" +
                        "</body>\n" +
                        "\n" +
                        "</html>";

                if (trace == null) {
                    data = data.replace("#customscript", "document.getElementById('maLink').remove();" +
                            "document.getElementById('st').remove();");
                } else {
                    data = data.replace("#st", trace.replace("\n", "<br />"));
                }
                // The message is inserted last, after the trace and the script.
                data = data.replace("#msg", msg);

                webView.loadData(data, null, null);
            }
        });
    }

    /**
     * Code 14 is the location request from the geolocation prompt. A grant reloads the article so
     * the page can ask for the location again.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 14 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadArticle(currentArticle);
    }


    /**
     * Any touch or key press restarts the app-wide session timer.
     */
    @Override
    public void onUserInteraction() {
        ((MainApplication) getApplicationContext()).restartSessionTimer();
    }

    /**
     * Back steps through web history unless the error page is showing. When the current page
     * equals the article's gobackUrl, back leaves the activity instead. For example, with
     * gobackUrl set to the start page, back from the start page closes the screen.
     */
    @Override
    public void onBackPressed() {
            if (webView.canGoBack() && !webView.showingErrorPage) {

                //Check URL in goBack List!
                if (webView.getUrl().equals(currentArticle.gobackUrl)) {
                    super.onBackPressed();
                } else
                    webView.goBack();
            }
            else
                super.onBackPressed();
    }

    /**
     * Disconnects the Google API client when one is connected. Its resolution flow reconnects it
     * after RESULT_OK.
     */
    @Override
    public void onStop() {
        super.onStop();



        if (apiClient != null) {
            if (apiClient.isConnected())
                apiClient.disconnect();
        }
    }

    /**
     * Unregisters both receivers. IllegalArgumentException means a receiver was not registered:
     * the volume one often is not, and the command one is missing when onResume returned early.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(pageCommandReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(volumeReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Registers the command receiver on every resume, matching its removal in onPause. When USB
     * debugging is detected, the method returns before instance and the receiver are set.
     */
    @Override
    public void onResume() {
        super.onResume();



        if (AppUtils.enforceNoUsbDebugging(this, true)) return;


        instance = this;



        try {
            // Only the app's own broadcasts (sync, push) carry these commands, so the receiver is not exported.
            ContextCompat.registerReceiver(this, pageCommandReceiver, new IntentFilter(AppConfig.getAppId()), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    /**
     * Handles the app's own broadcasts, keyed by extras. "changearticle" reloads the shown article
     * when it changed in the store. "executeJS" runs script in the page, optionally only for one
     * article id. The action "reload_userdata" calls __ReloadUserData.
     */
    private BroadcastReceiver pageCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                if (intent.getExtras().containsKey("changearticle")) {

                    final Long articleID = intent.getExtras().getLong("changearticle");

                    if (articleID != null && currentArticle != null) {
                        // Only a change to the article shown here has any effect.
                        if (articleID == currentArticle.articleId) {

                            final Article article = ((MainApplication) getApplicationContext()).getDatabase().getArticle(articleID);
                            if (article != null) {

                                // These flags are applied once in onCreate, so a change to any of
                                // them restarts the activity with the same intent. Other changes
                                // reload only when the content itself differs.
                                if (article.bookmarkable != currentArticle.bookmarkable ||
                                        article.forceFocus != currentArticle.forceFocus ||
                                        article.hideBottomBar != currentArticle.hideBottomBar ||
                                        article.likeable != currentArticle.likeable ||
                                        article.openExternal != currentArticle.openExternal ||
                                        article.openHttpLinksExternal != currentArticle.openHttpLinksExternal) {
                                    finish();
                                    startActivity(getIntent());
                                } else {

                                    if (!article.content.equals(currentArticle.content)) {
                                        currentArticle = article;
                                        loadArticle(currentArticle);
                                    }
                                }
                            }
                        }
                    }
                } else if (intent.getExtras().containsKey("executeJS")) {

                    if (webView != null) {
                        // Without "article_id" the script runs in whatever article is open. With
                        // it, the script runs only when the ids match.
                        if (!intent.getExtras().containsKey("article_id")) {
                            webView.loadUrl("javascript:" + intent.getExtras().getString("executeJS") + "; void 0");
                        } else {
                            if (currentArticle.articleId == intent.getExtras().getLong("article_id"))
                                webView.loadUrl("javascript:" + intent.getExtras().getString("executeJS") + "; void 0");
                        }
                    }
                } else if (intent.getExtras().containsKey("action")) {
                    if (intent.getExtras().getString("action").equals("reload_userdata")) {

                        if (webView != null) {
                            webView.loadUrl("javascript:if (typeof __ReloadUserData === 'function') __ReloadUserData(); void 0");
                        }
                    }
                }
            }
        }
    };

    /**
     * Tells the page it is closing, clears instance only when it still points here, ends speech
     * and releases the media session before super.onDestroy. The WebView is taken apart after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {

        if (webView != null) {
            webView.loadUrl("javascript:if (typeof __onWebViewDestroy === 'function') __onWebViewDestroy(); void 0");
        }

        if (FullscreenArticleView.instance == this)
            FullscreenArticleView.instance = null;

        filePathCallback = null;

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null)
                mediaSession.setActive(false);
        }

        super.onDestroy();


        // The WebView is removed from its parent before destroy. Setting the field to null makes
        // later callbacks skip their page calls.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeAllViews();
            webView.clearHistory();
            webView.destroy();

            webView = null;
        }
    }

    // Logs the HTTP status and response headers of a failed ADAL request
    static void logAuthenticationError(FullscreenArticleView activity, AuthenticationException exception) {
        int serviceStatusCode = exception.getServiceStatusCode();
        // Statuses from 200 to 300 inclusive are not logged. For a 401, each header is logged as
        // "Name:[v1, v2]; ".
        if (serviceStatusCode < 200 || serviceStatusCode > 300) {
            HashMap<String, List<String>> httpResponseHeaders = exception.getHttpResponseHeaders();
            if (httpResponseHeaders != null) {
                StringBuilder headers = new StringBuilder();
                for (Map.Entry<String, List<String>> entry : httpResponseHeaders.entrySet()) {
                    headers.append(entry.getKey());
                    headers.append(":");
                    headers.append(entry.getValue().toString());
                    headers.append("; ");
                }
                AppLog.logMessage("HTTP Response headers: " + headers.toString());
            }
        }
    }
}
