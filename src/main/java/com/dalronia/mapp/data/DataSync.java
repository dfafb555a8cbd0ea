/*
 * Pulls server data for this device into the local ContentStore and preferences, one JSON POST per
 * kind of data (profile, menu, url files, user values, articles), each queued on the shared Volley
 * queue. Every sync method builds its body from the saved persid, the Android id, the app version
 * and the password from getPassword, and every reply goes through checkStatus before anything is
 * written. Results leave by two paths: the onSuccess and onError callables, and broadcasts whose
 * intent action is the app id and whose extras tell receivers what to reload. syncAll chains the
 * five steps behind the static syncing flag. interceptRequest lets WebViews be served a favicon
 * answer, bundled icon fonts and synced url files in place of a network load.
 */
package com.dalronia.mapp.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalronia.mapp.AppConfig;
import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.JsonRequestWithUserAgent;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;
import com.dalronia.mapp.VolleySingleton;
import com.dalronia.mapp.device.ManagedDeviceCheck;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and nothing is kept per instance; the only shared mutable state here is
 * the syncing flag.
 */
public final class DataSync {
    /**
     * True from the moment syncAll starts a chain until its finish or fail callable runs. Calling
     * a single syncX method directly neither checks nor sets it.
     */
    static boolean syncing = false;

    /**
     * The number of articles a full reply page holds; syncArticles compares each reply's length
     * with it to decide whether to ask for another page.
     */
    final static int ARTICLE_PAGE_SIZE = 10;

    /**
     * A second call while a chain is in flight is not queued and does not wait: it reports onError
     * at once and leaves the running chain untouched. onSuccess is reached only after all five
     * steps have succeeded.
     */
    public static void syncAll(final Context context, final Callable onSuccess, final Callable onError) {
        if (!syncing) {
            syncing = true;

            // The flag is cleared before onSuccess runs, so the caller's callback may itself start
            // a new syncAll without being turned away.
            final Callable finish = new Callable() {
                @Override
                public Object call() {
                    syncing = false;
                    AppUtils.callQuietly(onSuccess);
                    return null;
                }
            };

            // Every step shares this one error callable: whichever step fails clears the flag and
            // reports onError, and the chain goes no further.
            final Callable fail = new Callable() {
                @Override
                public Object call() {
                    syncing = false;
                    AppUtils.callQuietly(onError);
                    return null;
                }
            };

            // The steps run strictly one after another: profile, menu, url files, user data,
            // articles. Each step starts only from the previous step's success callback. Any
            // failure goes to fail, and the remaining steps are skipped.
            DataSync.syncProfile(context, new Callable() {
                @Override
                public Object call() {
                    DataSync.syncMenu(context, new Callable() {
                        @Override
                        public Object call() {
                            DataSync.syncUrlFiles(context, new Callable() {
                                @Override
                                public Object call() {
                                    // The empty sync name makes syncData upload all local value
                                    // changes from getDataUpdates instead of asking for one named
                                    // value.
                                    DataSync.syncData(context, new Callable() {
                                        @Override
                                        public Object call() {
                                            // syncArticles may call itself for further pages with
                                            // these same callables, so finish runs only after the
                                            // last page has been applied.
                                            DataSync.syncArticles(context, new Callable() {
                                                @Override
                                                public Object call() throws Exception {

                                                    finish.call();
                                                    return null;
                                                }
                                            }, fail);
                                            return null;
                                        }
                                    }, fail, "");
                                    return null;
                                }
                            }, fail);
                            return null;
                        }
                    }, fail);
                    return null;
                }
            }, fail);
        } else {
            // The busy case is reported through onError even though nothing failed; the flag keeps
            // its value because the running chain still owns it.
            AppUtils.callQuietly(onError);
        }
    }

    /**
     * Requests the user's profile and stores each field as a setting in ContentStore, then
     * broadcasts reload_profile. Of all the requests here, only this one carries the FCM token.
     */
    public static void syncProfile(final Context context, final Callable onSuccess, final Callable onError) {
        JSONObject postparams = new JSONObject();
        try {
            postparams.put("get", "profile");
            // persid comes from default SharedPreferences and falls back to an empty string when
            // nothing is stored yet; the other sync methods read it the same way.
            postparams.put("persid", PreferenceManager.getDefaultSharedPreferences(context).getString("persid", ""));
            postparams.put("deviceid", AppUtils.getAndroidId(context));
            postparams.put("devicetype", Build.MODEL);
            // getToken can return null before a token exists, and JSONObject.put with a null value
            // leaves the key out of the body instead of failing.
            postparams.put("fcmtoken", FirebaseInstanceId.getInstance().getToken());
            // The managed key is added only when the check is true, so its absence stands for an
            // unmanaged device.
            if (ManagedDeviceCheck.isManagedDevice(context)) {
                postparams.put("managed", true);
            }
            // A failed package lookup only drops appversion; the other fields are still sent.
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                postparams.put("appversion", pInfo.versionName);
            } catch (Exception e) {

            }
            postparams.put("pwd", getPassword(context));
        } catch (JSONException ex) {
            AppLog.logMessage(ex.toString());
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // checkStatus has already cleared the password or broadcast a status action
                    // where needed; this path only reports the failure.
                    if (!DataSync.checkStatus(context, jsonObject)) {
                        AppUtils.callQuietly(onError);
                        return;
                    }

                    // getJSONObject and getString throw on a missing key, so profile and the eight
                    // fields read next must all be present. A missing one jumps to the
                    // JSONException handler after any earlier settings in this list were already
                    // written.
                    JSONObject profile = jsonObject.getJSONObject("profile");
                    ContentStore mainDb = ((MainApplication)context).getDatabase();

                    // First name and name are joined with a space and trimmed, so an empty
                    // firstname with name "B" stores "B" rather than " B".
                    mainDb.setSettings("profile_name", (profile.getString("firstname") + " " + profile.getString("name")).trim());
                    mainDb.setSettings("profile_email", profile.getString("email"));
                    mainDb.setSettings("profile_picture", profile.getString("picture"));
                    mainDb.setSettings("profile_usergroup_id", profile.getString("usergroup_id"));
                    mainDb.setSettings("profile_screenshotallowed", profile.getString("screenshotallowed"));
                    mainDb.setSettings("profile_debuggingallowed", profile.getString("debuggingallowed"));
                    mainDb.setSettings("profile_companynumber", profile.getString("companynumber"));
                    mainDb.setSettings("profile_department", profile.getString("department"));
                    // From here the keys are optional: each is written only when present, so a key
                    // missing from the reply keeps whatever value was stored earlier rather than
                    // clearing it.
                    if (profile.has("registrationcode")) {
                        mainDb.setSettings("profile_registrationcode", profile.getString("registrationcode"));
                    }
                    if (profile.has("latlon")) {
                        mainDb.setSettings("profile_latlon", profile.getString("latlon"));
                    }
                    if (profile.has("likes")) {
                        mainDb.setSettings("likes", profile.getString("likes"));
                    }
                    if (profile.has("allowwebdebug")) {
                        // Any allowwebdebug value, whatever its content, also switches
                        // beaconsEnabled off on the application object.
                        mainDb.setSettings("allowwebdebug", profile.getString("allowwebdebug"));
                        ((MainApplication)context.getApplicationContext()).beaconsEnabled = false;
                    }
                    if (profile.has("newcardcode")) {
                        mainDb.setSettings("newcardcode", profile.getString("newcardcode"));
                    }
                    if (profile.has("newcardchilds")) {
                        mainDb.setSettings("newcardchilds", profile.getString("newcardchilds"));
                    }
                    if (profile.has("vouchercode")) {
                        mainDb.setSettings("vouchercode", profile.getString("vouchercode"));
                    }

                    // Broadcasts use the app id as the intent action; receivers tell the events
                    // apart by the action extra.
                    Intent intent = new Intent(AppConfig.getAppId());
                    intent.putExtra("action", "reload_profile");
                    context.sendBroadcast(intent);

                    // lastsync moves only after every required profile field has been stored.
                    updateLastSync(context);

                    // onSuccess is called directly, not through callQuietly, so an exception it
                    // throws is caught below and reported as this step's onError. In syncAll that
                    // callable starts the next step, so its failures surface here too.
                    if (onSuccess != null) {
                        onSuccess.call();
                    }
                } catch (JSONException e) {
                    AppLog.logMessage(e.toString());
                    AppUtils.callQuietly(onError);
                } catch (Exception e) {
                    AppLog.logException(e);
                    AppUtils.callQuietly(onError);
                }
            }
        };

        // The HTTP status is logged whenever a response arrived. Timeouts and lost connections are
        // not logged as exceptions, unlike other Volley errors. Every branch ends in onError.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    AppLog.logInt(error.networkResponse.statusCode);
                }
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error.getMessage();
                } else {
                    AppLog.logException(error);
                }
                AppUtils.callQuietly(onError);
            }
        };

        JsonRequestWithUserAgent request = new JsonRequestWithUserAgent(postparams, listener, errorListener);
        // The request is queued and this method returns at once; the listeners above run later,
        // when Volley delivers the reply or the error.
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Uploads the local article update list and applies the server's deletions and new or changed
     * articles for one page inside one database transaction. It broadcasts each deleted and
     * changed id once the transaction is marked successful, reload_article when anything was
     * touched, and an updateprogress event for every reply, even a failed one.
     */
    public static void syncArticles(final Context context, final Callable onSuccess, final Callable onError) {
        final ContentStore mainDb = ((MainApplication)context).getDatabase();

        JSONObject postparams = new JSONObject();
        try {
            postparams.put("get", "Articles");
            postparams.put("persid", PreferenceManager.getDefaultSharedPreferences(context).getString("persid", ""));
            postparams.put("deviceid", AppUtils.getAndroidId(context));
            postparams.put("pwd", getPassword(context));
            postparams.put("devicetype", Build.MODEL);
            postparams.put("osversion", Build.VERSION.RELEASE);
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                postparams.put("appversion", pInfo.versionName);
            } catch (Exception e) {
            }
            if (ManagedDeviceCheck.isManagedDevice(context)) {
                postparams.put("managed", true);
            }
            // The update list is computed anew for each page request, so a follow-up request is
            // built after the previous page's transaction has ended.
            postparams.put("articles", mainDb.getArticleUpdates());
        } catch (JSONException ex) {
            AppLog.logMessage(ex.toString());
            AppUtils.callQuietly(onError);
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // curval is the number of articles in this page and maxval the server's total from
                // articlecountcount; both stay 0 when the page fails, so the progress event still
                // goes out with 0 and 0.
                int curval = 0;
                int maxval = 0;

                List<Long> deletions = new ArrayList<>();
                List<Long> updates = new ArrayList<>();

                // somethingnew is set by the first deleted or stored article, and pageRead only
                // when the whole page was applied. A page that fails partway can therefore still
                // broadcast reload_article, but it never reaches the next page or onSuccess.
                boolean somethingnew = false;
                boolean pageRead = false;

                ContentStore mainDb = ((MainApplication)context).getDatabase();
                // If anything throws before setTransactionSuccessful, every deletion and insert of
                // this page is rolled back when endTransaction runs below.
                mainDb.database.beginTransaction();
                try {
                    if (!DataSync.checkStatus(context, response)) {
                        AppUtils.callQuietly(onError);
                    } else {
                        // deleteArticles is optional, while the Articles array read further down
                        // is required.
                        if (response.has("deleteArticles")) {
                            // Each deleted id is removed both from article and from its links in
                            // articletomenue.
                            SQLiteStatement updateStmtRemoveArticleLink = mainDb.database.compileStatement("DELETE FROM articletomenue WHERE article_id=?");
                            SQLiteStatement updateStmtRemoveArticle = mainDb.database.compileStatement("DELETE FROM article WHERE id=?");
                            JSONArray deletearticles = response.getJSONArray("deleteArticles");
                            for (int i = 0; i < deletearticles.length(); i++) {
                                updateStmtRemoveArticle.clearBindings();
                                // Ids are bound as doubles in SQL but collected with getLong for
                                // the broadcasts; any integer id below 2^53 has the same value
                                // either way.
                                updateStmtRemoveArticle.bindDouble(1, deletearticles.getDouble(i));
                                updateStmtRemoveArticle.executeUpdateDelete();

                                updateStmtRemoveArticleLink.clearBindings();
                                updateStmtRemoveArticleLink.bindDouble(1, deletearticles.getDouble(i));
                                updateStmtRemoveArticleLink.executeUpdateDelete();

                                // Deleted ids are only gathered here; their broadcasts wait until
                                // the page has been applied.
                                deletions.add(deletearticles.getLong(i));
                                somethingnew = true;
                            }

                            updateStmtRemoveArticle.close();
                            updateStmtRemoveArticleLink.close();
                        }

                        // A reply without Articles throws here, which also rolls back the
                        // deletions made above.
                        JSONArray articles = response.getJSONArray("Articles");
                        // INSERT OR REPLACE means an article that already exists under a unique
                        // key is overwritten with the server's copy rather than failing the page.
                        SQLiteStatement insertStmtArticle = mainDb.database.compileStatement("INSERT OR REPLACE INTO article (id,updated,visibility,title,content,preview,params,searchterm) VALUES (?,?,?,?,?,?,?,?)");
                        SQLiteStatement insertStmtArticleRel = mainDb.database.compileStatement("INSERT OR IGNORE INTO articletomenue (article_id,menue_id,starttime,endtime,sortorder) VALUES (?,?,?,?,?)");
                        // Each article's old menu links are deleted before its new ones are
                        // inserted, so the menue list in the reply becomes the article's full set
                        // of links. An empty list leaves the article linked to no menu.
                        SQLiteStatement updateStmtRemoveArticleLink = mainDb.database.compileStatement("DELETE FROM articletomenue WHERE article_id=?");
                        for (int i = 0; i < articles.length(); i++) {
                            JSONObject article = articles.getJSONObject(i);
                            insertStmtArticle.clearBindings();
                            insertStmtArticle.bindDouble(1, article.getDouble("id"));
                            insertStmtArticle.bindString(2, article.getString("updated"));
                            insertStmtArticle.bindString(3, article.getString("visibility"));
                            insertStmtArticle.bindString(4, article.getString("title"));
                            insertStmtArticle.bindString(5, article.getString("content"));
                            insertStmtArticle.bindString(6, article.getString("preview"));
                            insertStmtArticle.bindString(7, article.getString("params"));
                            insertStmtArticle.bindString(8, article.getString("searchterm"));

                            insertStmtArticle.executeInsert();

                            updateStmtRemoveArticleLink.clearBindings();
                            updateStmtRemoveArticleLink.bindDouble(1, article.getDouble("id"));
                            updateStmtRemoveArticleLink.executeUpdateDelete();

                            // menue is required on every article entry; a missing one fails and
                            // rolls back the whole page.
                            JSONArray menu = article.getJSONArray("menue");
                            for (int m = 0; m < menu.length(); m++) {
                                JSONObject menuentry = menu.getJSONObject(m);

                                insertStmtArticleRel.clearBindings();
                                insertStmtArticleRel.bindDouble(1, article.getDouble("id"));
                                insertStmtArticleRel.bindDouble(2, menuentry.getDouble("menue_id"));
                                insertStmtArticleRel.bindString(3, menuentry.getString("starttime"));
                                insertStmtArticleRel.bindString(4, menuentry.getString("endtime"));
                                insertStmtArticleRel.bindDouble(5, menuentry.getDouble("sortorder"));
                                insertStmtArticleRel.executeInsert();
                            }

                            updates.add(article.getLong("id"));
                            somethingnew = true;
                        }

                        // The statements are closed before the commit is marked, and only on the
                        // success path.
                        insertStmtArticle.close();
                        insertStmtArticleRel.close();
                        updateStmtRemoveArticleLink.close();

                        // This only marks the transaction for commit; the data is written at
                        // endTransaction below, which on the error paths rolls back instead.
                        mainDb.database.setTransactionSuccessful();

                        // Now tell the caller (App)
                        for (Long delid:deletions) {
                            Intent intent = new Intent(AppConfig.getAppId());
                            intent.putExtra("deletearticle", delid);
                            context.sendBroadcast(intent);
                        }

                        for (Long changedId:updates) {
                            Intent intent = new Intent(AppConfig.getAppId());
                            intent.putExtra("changearticle", changedId);
                            context.sendBroadcast(intent);
                        }


                        // articlecountcount is optional; without it maxval stays 0.
                        if (response.has("articlecountcount")) {
                            maxval = response.getInt("articlecountcount");
                        }

                        // Only reported once everything above has succeeded
                        curval = articles.length();
                        pageRead = true;
                    }
                } catch (JSONException e) {
                    AppLog.logMessage(e.toString());
                    AppUtils.callQuietly(onError);
                } catch (Exception e) {
                    AppLog.logException(e);
                    AppUtils.callQuietly(onError);
                }

                // Runs after the success path and after either catch block, so the transaction
                // opened above is closed before any further page is requested.
                mainDb.database.endTransaction();

                if (somethingnew) {
                    Intent intent = new Intent(AppConfig.getAppId());
                    intent.putExtra("action", "reload_article");
                    context.sendBroadcast(intent);
                }


                // For a page of 10 with articlecountcount 23, receivers get curval 10 and maxval
                // 23. curval is this page's size, not a running total across pages.
                Intent intent = new Intent(AppConfig.getAppId());
                intent.putExtra("action", "updateprogress");
                intent.putExtra("curval", curval);
                intent.putExtra("maxval", maxval);
                context.sendBroadcast(intent);


                // Batches come in pages of ARTICLE_PAGE_SIZE, so a full page means more may be
                // waiting and a fresh request is sent. With 23 pending articles the pages are 10,
                // 10 and 3, giving three requests. Only an exact match repeats: a page of 11 ends
                // the loop. A failed page has already reported onError and ends here.
                if (curval==ARTICLE_PAGE_SIZE) {
                    // The next page reuses the same callables, so onSuccess is reached only from
                    // the final, shorter page.
                    syncArticles(context, onSuccess, onError);
                } else if (pageRead) {
                    // lastsync is updated only once the final page has been applied.
                    updateLastSync(context);
                    AppUtils.callQuietly(onSuccess);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as the other steps, except that no HTTP status code is
                // logged here.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error.getMessage();
                } else {
                    AppLog.logException(error);
                }
                AppUtils.callQuietly(onError);
            }
        };
        JsonRequestWithUserAgent request = new JsonRequestWithUserAgent(postparams, listener, errorListener);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Sends the hash of the stored menu from getMenuUpdatedHash. A reply without a menu key keeps
     * the local menu and still counts as success. A reply with one passes every entry to saveMenu
     * and broadcasts reload_menu.
     */
    public static void syncMenu(final Context context, final Callable onSuccess, final  Callable onError) {
        JSONObject postparams = new JSONObject();
        try {
            postparams.put("get", "menu");
            postparams.put("persid", PreferenceManager.getDefaultSharedPreferences(context).getString("persid", ""));
            postparams.put("deviceid", AppUtils.getAndroidId(context));
            if (ManagedDeviceCheck.isManagedDevice(context)) {
                postparams.put("managed", true);
            }
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                postparams.put("appversion", pInfo.versionName);
            } catch (Exception e) {
            }
            postparams.put("pwd", getPassword(context));
            String menuhash = ((MainApplication)context).getDatabase().getMenuUpdatedHash();
            postparams.put("hash", menuhash);
        } catch (JSONException ex) {
            AppLog.logMessage(ex.toString());
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!DataSync.checkStatus(context, response)) {
                        AppUtils.callQuietly(onError);
                        return;
                    }

                    // Without a menu key there is no reload_menu broadcast, but lastsync is still
                    // updated below.
                    if (response.has("menu")) {
                        JSONArray menu = response.getJSONArray("menu");
                        List<MenuEntry> entries = new ArrayList<>();
                        for (int i = 0; i < menu.length(); i++) {
                            JSONObject entry = menu.getJSONObject(i);

                            // -1 marks a count that is missing or that getInt cannot read as a
                            // number; the caught exception leaves the -1 in place.
                            int count = -1;
                            if (entry.has("count")) {
                                try {
                                    count = entry.getInt("count");
                                } catch (Exception e) {
                                    // Ignore
                                }
                            }

                            // A missing hint becomes an empty string rather than null.
                            String hint = "";
                            if (entry.has("hint")) {
                                hint = entry.getString("hint");
                            }

                            // id, parent_menu_id, title, picture, sortorder and updated are
                            // required on every entry. A missing one fails the whole reply before
                            // saveMenu runs, so the stored menu stays as it was.
                            entries.add(new MenuEntry(entry.getInt("id"), entry.getInt("parent_menu_id"), entry.getString("title"), entry.getString("picture"), entry.getInt("sortorder"), count, hint, 0, entry.getString("updated")));
                        }

                        ((MainApplication)context).getDatabase().saveMenu(entries);

                        Intent intent = new Intent(AppConfig.getAppId());
                        intent.putExtra("action", "reload_menu");
                        context.sendBroadcast(intent);
                    }

                    // lastsync moves whether or not the menu changed.
                    updateLastSync(context);

                    AppUtils.callQuietly(onSuccess);
                } catch (JSONException e) {
                    AppLog.logMessage(e.toString());
                    AppUtils.callQuietly(onError);
                } catch (Exception e) {
                    AppLog.logException(e);
                    AppUtils.callQuietly(onError);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error.getMessage();
                } else {
                    AppLog.logException(error);
                }
                AppUtils.callQuietly(onError);
            }
        };            JsonRequestWithUserAgent request = new JsonRequestWithUserAgent(postparams, listener, errorListener);

        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * With an empty sync name the body carries all local value changes from getDataUpdates; any
     * other name asks for only that value under valuename. sync must not be null, since equals is
     * called on it.
     */
    public static void syncData(final Context context, final Callable onSuccess, final  Callable onError, String sync) {
        ContentStore mainDb = ((MainApplication)context).getDatabase();

        JSONObject postparams = new JSONObject();
        try {
            postparams.put("get", "data");
            postparams.put("persid", PreferenceManager.getDefaultSharedPreferences(context).getString("persid", ""));
            postparams.put("deviceid", AppUtils.getAndroidId(context));
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                postparams.put("appversion", pInfo.versionName);
            } catch (Exception e) {
            }
            postparams.put("pwd", getPassword(context));
            if (sync.equals("")) {
                postparams.put("userData", mainDb.getDataUpdates());
            } else {
                postparams.put("valuename", sync);
            }
        } catch (JSONException ex) {
            AppLog.logMessage(ex.toString());
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!DataSync.checkStatus(context, response)) {
                        AppUtils.callQuietly(onError);
                        return;
                    }

                    ContentStore mainDb = ((MainApplication)context).getDatabase();
                    // values is required; an empty array still broadcasts reload_userdata and
                    // succeeds.
                    JSONArray values = response.getJSONArray("values");
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject value = values.getJSONObject(i);
                        // A value that is JSON null deletes the named entry locally; otherwise it
                        // is stored with its updated stamp. name is required on every entry, and
                        // updated on every entry that is not null.
                        if (value.isNull("value")) {
                            mainDb.deleteData(value.getString("name"));
                        } else {
                            mainDb.setData(value.getString("name"), value.getString("value"), value.getString("updated"));
                        }
                        // menueBadges also triggers reload_badge, sent before the general
                        // reload_userdata broadcast.
                        if (value.getString("name").equals("menueBadges")) {
                            Intent intent = new Intent(AppConfig.getAppId());
                            intent.putExtra("action", "reload_badge");
                            context.sendBroadcast(intent);
                        }
                    }

                    Intent intent = new Intent(AppConfig.getAppId());
                    intent.putExtra("action", "reload_userdata");
                    context.sendBroadcast(intent);

                    // Unlike the profile, menu, url file and article steps, this step leaves
                    // lastsync unchanged.
                    if (onSuccess != null) {
                        onSuccess.call();
                    }
                } catch (JSONException e) {
                    AppLog.logMessage(e.toString());
                    AppUtils.callQuietly(onError);
                } catch (Exception e) {
                    AppLog.logException(e);
                    AppUtils.callQuietly(onError);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    AppLog.logInt(error.networkResponse.statusCode);
                }
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error.getMessage();
                } else {
                    AppLog.logException(error);
                }
                AppUtils.callQuietly(onError);
            }
        };
        JsonRequestWithUserAgent request = new JsonRequestWithUserAgent(postparams, listener, errorListener);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Mirrors the server's url files into the urlfiles table that interceptRequest serves from.
     * The reply's delete list is applied before its files list, so an id present in both ends up
     * stored. No transaction is opened, so a failure partway leaves whatever deletions and inserts
     * were already done.
     */
    public static void syncUrlFiles(final Context context, final Callable onSuccess, final  Callable onError) {
        final ContentStore mainDb = ((MainApplication)context).getDatabase();
        JSONObject postparams = new JSONObject();
        try {
            postparams.put("get", "urlfiles");
            postparams.put("persid", PreferenceManager.getDefaultSharedPreferences(context).getString("persid", ""));
            postparams.put("deviceid", AppUtils.getAndroidId(context));
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                postparams.put("appversion", pInfo.versionName);
            } catch (Exception e) {
            }
            postparams.put("pwd", getPassword(context));
            // getUrlFileUpdates describes the locally stored files for the server.
            postparams.put("urlfiles", mainDb.getUrlFileUpdates());
        } catch (JSONException ex) {
            // Returns without sending the request and without calling either callable.
            AppLog.logMessage(ex.toString());
            return; // Uhm.. this shouldn't happen
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!DataSync.checkStatus(context, response)) {
                        AppUtils.callQuietly(onError);
                        return;
                    }
                    SQLiteStatement updateStmtRemoveURLfiles = mainDb.database.compileStatement("DELETE FROM urlfiles WHERE id=?");
                    // Both delete and files are required arrays, even when empty.
                    JSONArray deletefiles = response.getJSONArray("delete");
                    for (int i = 0; i < deletefiles.length(); i++) {
                        JSONObject file = deletefiles.getJSONObject(i);
                        updateStmtRemoveURLfiles.clearBindings();
                        updateStmtRemoveURLfiles.bindLong(1, file.getLong("id"));
                        updateStmtRemoveURLfiles.executeInsert();
                    }
                    updateStmtRemoveURLfiles.close();

                    SQLiteStatement insertStmtURLfiles = mainDb.database.compileStatement("INSERT OR REPLACE INTO urlfiles (id,updated,url,rawdata,mimetype) VALUES (?,?,?,?,?)");
                    JSONArray files = response.getJSONArray("files");
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject file = files.getJSONObject(i);
                        insertStmtURLfiles.clearBindings();
                        insertStmtURLfiles.bindLong(1, file.getLong("id"));
                        insertStmtURLfiles.bindString(2, file.getString("updated"));
                        insertStmtURLfiles.bindString(3, file.getString("url"));
                        // Each file's rawdata arrives Base64 text and is stored as raw bytes; text
                        // that is not valid Base64 throws, which is caught below and reported as
                        // onError.
                        byte[] data = Base64.decode(file.getString("rawdata"), Base64.DEFAULT);
                        insertStmtURLfiles.bindBlob(4, data);
                        insertStmtURLfiles.bindString(5, file.getString("mimetype"));
                        insertStmtURLfiles.executeInsert();
                    }
                    insertStmtURLfiles.close();

                    ((MainApplication)context).allowedSuffixes = null;  // Reload

                    // Set only after both the delete and the insert lists were applied.
                    updateLastSync(context);

                    if (onSuccess != null) {
                        onSuccess.call();
                    }
                } catch (JSONException e) {
                    AppLog.logMessage(e.toString());
                    AppUtils.callQuietly(onError);
                } catch (Exception e) {
                    AppLog.logException(e);
                    AppUtils.callQuietly(onError);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    AppLog.logInt(error.networkResponse.statusCode);
                }
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error.getMessage();
                } else {
                    AppLog.logException(error);
                }
                AppUtils.callQuietly(onError);
            }
        };
        JsonRequestWithUserAgent request = new JsonRequestWithUserAgent(postparams, listener, errorListener);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Returns true only for status code OK. PWD and NEWPWD clear the stored pwd setting and
     * broadcast the code itself as the action, and NEWPWD also forwards a top-level
     * registrationcode when the reply has one. Any other code, or a reply without a status object
     * or code, is logged and gives false.
     */
    private static boolean checkStatus(Context context, JSONObject response) {
        try {
            JSONObject jsonstatus = response.getJSONObject("status");
            if (jsonstatus.getString("code").equals("OK")) {
                return true;
            }

            // Clearing pwd makes getPassword return "" on later requests for every flavor but
            // mapp.
            if (jsonstatus.getString("code").equals("PWD")) {
                ((MainApplication)context.getApplicationContext()).getDatabase().setSettings("pwd", "");

                Intent intent = new Intent(AppConfig.getAppId());
                intent.putExtra("action", jsonstatus.getString("code"));
                context.sendBroadcast(intent);

                return false;
            }
            if (jsonstatus.getString("code").equals("NEWPWD")) {
                ((MainApplication)context.getApplicationContext()).getDatabase().setSettings("pwd", "");

                Intent intent = new Intent(AppConfig.getAppId());
                intent.putExtra("action", jsonstatus.getString("code"));
                if (response.has("registrationcode")) {
                    intent.putExtra("registrationcode", response.getString("registrationcode"));
                }
                context.sendBroadcast(intent);

                return false;
            }

            // Unknown codes are logged but produce no broadcast.
            AppLog.logMessage("Unknown Response:"+jsonstatus.toString());
            return false;

        } catch (JSONException e) {
            // A missing status or code falls through to false here without any broadcast.
            AppLog.logMessage(e.toString());
        }

        return false;
    }

    /**
     * Adapter for the request-based WebViewClient callback; it passes the URL string to the same
     * matching as the String overload.
     */
    public static WebResourceResponse interceptRequest(WebView view, WebResourceRequest request) {
        String uri = request.getUrl().toString();
        return interceptRequest(view, uri);
    }

    /**
     * Returns a response to serve in place of the URL, or null to let the WebView load it
     * normally. Checks run in order: favicon, the three bundled Material Icons fonts, then synced
     * url files matched by suffix.
     */
    public static WebResourceResponse interceptRequest(WebView view, String uri) {
        // contains matches favicon anywhere in the URL, so /favicon.ico?v=2 is caught, while the
        // font checks use endsWith and do not match a URL with a query string.
        if (uri.contains("/favicon.ico")) {
            try {
                // From API 21 the favicon is answered with an empty 404 instead of the bundled
                // icon. The constructor taking a status code exists only from API 21, and a
                // NoSuchMethodError from it falls back to the raw icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return new WebResourceResponse("", "", 404, "Not found", null, null);
                } else {
                    InputStream in = view.getResources().openRawResource(R.raw.favicon);
                    return new WebResourceResponse("image/*", "base64", in);
                }
            } catch (NoSuchMethodError e) {
                InputStream in = view.getResources().openRawResource(R.raw.favicon);
                return new WebResourceResponse("image/*", "base64", in);
            }
        }

        // Bundled font files are served from raw resources, so these fonts load without the
        // network.
        if (uri.endsWith("/fonts/MaterialIcons-Regular.woff2")) {
            InputStream in = view.getResources().openRawResource(R.raw.materialicons_regular_woff2);
            return new WebResourceResponse("application/octet-stream", "base64", in);
        }
        if (uri.endsWith("/fonts/MaterialIcons-Regular.woff")) {
            InputStream in = view.getResources().openRawResource(R.raw.materialicons_regular_woff);
            return new WebResourceResponse("application/octet-stream", "base64", in);
        }
        if (uri.endsWith("/fonts/MaterialIcons-Regular.ttf")) {
            InputStream in = view.getResources().openRawResource(R.raw.materialicons_regular_ttf);
            return new WebResourceResponse("application/octet-stream", "base64", in);
        }

        try {
            // findMatchingSuffix gives the local name of a synced file for this URL, or null when
            // none matches; any exception from the lookup or load also leaves the request to the
            // network.
            String localname = ((MainApplication) view.getContext().getApplicationContext()).findMatchingSuffix(uri);
            if (localname != null) {
                // Check if there is a local file for the url..
                return ((MainApplication) view.getContext().getApplicationContext()).getDatabase().loadUrlFile(localname);
            }
        } catch (Exception e) {
            return null; // Nothing todo here...
        }

        return null;
    }

    /**
     * For the mapp flavor the password is the application object's currentState field; every other
     * flavor reads the stored pwd setting, with "" as the default.
     */
    public static String getPassword(Context context) {
        // Calling equals on the literal keeps a null flavor from throwing.
        if ("mapp".equals(AppConfig.flavor)) {
            return ((MainApplication)context.getApplicationContext()).currentState;
        }
        return ((MainApplication)context.getApplicationContext()).getDatabase().getSettingOrDefault("pwd", "");
    }

    /**
     * Stores whole seconds since the epoch under lastsync, not milliseconds: 1234567890123 ms
     * becomes 1234567890. apply writes the preference without waiting for the disk.
     */
    public static void updateLastSync(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("lastsync", System.currentTimeMillis() / 1000L)
                .apply();
    }
}
