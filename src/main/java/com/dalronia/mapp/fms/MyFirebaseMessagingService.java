/*
 * Receives push messages and routes each one by the topic prefix of its sender: it can post or
 * withdraw a notification, start a data sync, broadcast to the app or open another app.
 * onMessageReceived tests the prefixes in a fixed order, so the more specific prefixes must stay
 * ahead of the shorter ones they share a start with. Notifications from the "/topics/N" branch are
 * built by showNotification from a JSON object in the "message" data field, and their action
 * buttons go to the nested NotificationActionService. onNewToken sends a new registration token to
 * the server on a background thread and records in the default shared preferences whether the
 * server accepted it.
 */
package com.dalronia.mapp.fms;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalronia.mapp.AppConfig;
import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.JsonRequestWithUserAgent;
import com.dalronia.mapp.MainActivity;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;
import com.dalronia.mapp.VolleySingleton;
import com.dalronia.mapp.authorisation.ChangeAuthorisationActivity;
import com.dalronia.mapp.data.DataSync;

import io.fabric.sdk.android.Fabric;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler runs once for each delivered event; the class keeps no fields of its own, so
 * nothing is carried from one message to the next.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService

{

    /**
     * The "message" data value is read once and then used by several branches, either as a plain
     * keyword or as a payload.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // When AppUtils reports USB debugging as blocked, only senders starting with "/topics/U"
        // get through. That prefix also covers "/topics/UC" and "/topics/URLFILES", so the
        // password and file messages still arrive.
        if (AppUtils.isUsbDebuggingBlocked(getApplicationContext())) {
            if (!remoteMessage.getFrom().startsWith("/topics/U")) {
                return;
            }
        }
        // Crashlytics is set up again for each message, so exceptions logged further down can be
        // reported even when the service starts without the app's UI.
        Fabric.with(getApplicationContext(), new Crashlytics());
        if (remoteMessage.getNotification() != null) {
            AppLog.logMessage("remoteMessage.getNotification():" + remoteMessage.getNotification().getTitle());
            AppLog.logMessage("remoteMessage.getBody():" + remoteMessage.getNotification().getBody());
            AppLog.logMessage("remoteMessage.getTag():" + remoteMessage.getNotification().getTag());
        }

        Map<String, String> data = remoteMessage.getData();
        // Starting from an empty string rather than null lets the equals checks below run safely
        // on messages that have no "message" key.
        String message = "";
        if (data.containsKey("message")) {
            message = data.get("message");
        }
        // This prefix must be tested before the shorter "/topics/U". Otherwise a "/topics/UC"
        // message would be taken as a profile sync.
        if (remoteMessage.getFrom().startsWith("/topics/UC")) {
            if (message.equals("pwdreset")) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    createDefaultChannel(notificationManager);
                    // createDefaultChannel runs first because on Android O and later a
                    // notification posted to a channel that does not exist is not shown.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "mapp_default")
                            .setSmallIcon(R.drawable.ic_stat_small_notification_icon_sw)
                            .setContentTitle(getString(R.string.pwd_set))
                            .setContentText(getString(R.string.pwd_reset))
                            .setDefaults(Notification.DEFAULT_ALL);

                    mBuilder.setPriority(Notification.PRIORITY_HIGH);

                    // Tapping the notification opens the authorisation screen, with "#" passed as
                    // the registration code. SINGLE_TOP with CLEAR_TOP reuses a copy of that
                    // screen that is already open instead of stacking a second one.
                    Intent notificationIntent = new Intent(this, ChangeAuthorisationActivity.class);
                    notificationIntent.putExtra("registrationcode", "#");
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(intent);
                    mBuilder.setColor(getResources().getColor(R.color.NEW_Standard));
                    // The fixed id 10001 is shared with the "pwdset" branch below. That branch can
                    // cancel this notification without being told any id.
                    notificationManager.notify(10001, mBuilder.build());

                } catch (Exception e) {
                    AppLog.logException(e);
                }
            } else if (message.equals("pwdset")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancelling an id that is not showing does nothing, so a "pwdset" message with no
                // earlier "pwdreset" is harmless here.
                notificationManager.cancel(10001);
                // The static instance is set only while the authorisation screen exists, so the
                // null check covers the case where the screen is not open.
                if (ChangeAuthorisationActivity.instance != null) {
                    ChangeAuthorisationActivity.instance.finish();
                }
            }
        } else if (remoteMessage.getFrom().startsWith("/topics/U") && !remoteMessage.getFrom().startsWith("/topics/URLFILES")) {
            // The URLFILES exclusion on this branch is needed because "/topics/URLFILES" also
            // starts with "/topics/U". Without it, file messages would be taken as profile syncs
            // and never reach their own branch further down.
            DataSync.syncProfile(getApplicationContext(), null, null);
        } else if (remoteMessage.getFrom().startsWith("/topics/menue")) {
            // The callable handed to syncMenu schedules a second syncMenu with no callback. The
            // delay comes from AppUtils.randomDelayMillis(3000, 10000), so each device repeats at
            // a different moment. The repeat passes null as its callback, so it runs once and
            // never chains again. The article and URL file branches below follow the same pattern.
            DataSync.syncMenu(getApplicationContext(), null, new Callable() {
                @Override
                public Object call() throws Exception {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DataSync.syncMenu(getApplicationContext(), null, null);
                        }
                    }, AppUtils.randomDelayMillis(3000, 10000));
                    return null;
                }
            });
        } else if (remoteMessage.getFrom().startsWith("/topics/A")) {
            DataSync.syncArticles(getApplicationContext(), null, new Callable() {
                @Override
                public Object call() throws Exception {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DataSync.syncArticles(getApplicationContext(), null, null);
                        }
                    }, AppUtils.randomDelayMillis(3000, 10000));
                    return null;
                }
            });
        } else if (remoteMessage.getFrom().startsWith("/topics/URLFILES")) {
            DataSync.syncUrlFiles(getApplicationContext(), null, new Callable() {
                @Override
                public Object call() throws Exception {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DataSync.syncUrlFiles(getApplicationContext(), null, null);
                        }
                    }, AppUtils.randomDelayMillis(3000, 10000));
                    return null;
                }
            });
        } else if (remoteMessage.getFrom().startsWith("/topics/GETDATA")) {
            // message is assigned more than once above, so it is not effectively final and cannot
            // be captured by the inner Runnable. The final copy payload makes the same value
            // reachable when the delayed repeat runs.
            final String payload = message;
            DataSync.syncData(getApplicationContext(), null, new Callable() {
                @Override
                public Object call() throws Exception {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DataSync.syncData(getApplicationContext(), null, null,payload);
                        }
                    }, AppUtils.randomDelayMillis(3000, 10000));
                    return null;
                }
            },message);
        } else if (remoteMessage.getFrom().startsWith("/topics/D")) {
            if (message.equals("delete")) {
                // The broadcast action is the app id, and it is limited to this package, so only
                // the app's own receivers get the "delete" command and the stored person id. The
                // local database is reset right after the broadcast is sent.
                Intent intent = new Intent(AppConfig.getAppId());
                intent.setPackage(getPackageName());
                intent.putExtra("device", "delete");
                intent.putExtra("persid", PreferenceManager.getDefaultSharedPreferences(this).getString("persid", ""));
                getBaseContext().sendBroadcast(intent);
                ((MainApplication) getApplicationContext()).getDatabase().reset();
            }
        } else if (remoteMessage.getFrom().startsWith("/topics/N")) {
            // An "executeJS" key takes priority over "startActivity". When both are present only
            // the script is broadcast, and no app is launched.
            if (remoteMessage.getData() != null) {
                if (remoteMessage.getData().containsKey("executeJS")) {
                    Intent intent = new Intent(AppConfig.getAppId());
                    intent.setPackage(getPackageName());
                    if (remoteMessage.getData().containsKey("article_id")) {
                        // article_id must be a decimal number. Long.parseLong throws on anything
                        // else, and nothing in this method catches that.
                        intent.putExtra("article_id", Long.parseLong(remoteMessage.getData().get("article_id")));
                    }
                    intent.putExtra("executeJS", remoteMessage.getData().get("executeJS"));
                    getBaseContext().sendBroadcast(intent);
                } else if (remoteMessage.getData().containsKey("startActivity")) {
                    // The "package" value names the app to open. If it is missing, the lookup in
                    // launchApp gets null.
                    MyFirebaseMessagingService.launchApp(getApplicationContext(), remoteMessage.getData().get("package"));
                }
            }
            // This runs for every "/topics/N" message, after any broadcast or launch above. The
            // notification itself depends only on the "message" JSON.
            showNotification(remoteMessage);
        } else {
            // Senders that match no prefix are only logged and cause no action.
            AppLog.logMessage("Unknown GCM Message:" + message);
        }
    }

    /**
     * Returns true when the named package's launcher activity was started. It returns false when
     * it fell back to a store details page for that package, either because no launch intent
     * exists or because starting it threw ActivityNotFoundException.
     */
    private static boolean launchApp(Context context, String packageName) {
        // The cast fails if the context is not a MainApplication, so tracking is kept best-effort
        // and never stops the launch.
        try {
            ((MainApplication) context).trackScreen("start App");
        } catch (Exception e) {

        }
        PackageManager mPackageManager = context.getPackageManager();
        try {

            Intent mIntent = mPackageManager.getLaunchIntentForPackage(packageName);
            if (mIntent != null) {
                mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is required because the activity is started from a service context, not
                // from an activity.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
                return true;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return false;
            }
        } catch (ActivityNotFoundException e) {
            // This is the same store fallback as the else branch. It covers a launch intent that
            // exists but whose activity cannot be resolved.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return false;
        }
    }

    /**
     * Called when pending messages were dropped before delivery, so a full profile sync stands in
     * for whatever was missed.
     */
    @Override
    public void onDeletedMessages() {
        DataSync.syncProfile(getApplicationContext(), null, null);
    }

    /** The channel "mapp_default" that the push notifications are posted in. */
    private void createDefaultChannel(NotificationManager nm) {
        // Channels exist only from Android O onward. On older versions the builders' channel id is
        // ignored and nothing needs creating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "mapp_default";// The id of the channel.
            CharSequence name = "Benachrichtigungen";// The user-visible name of the channel.
            String description = "Sie können in der App individuell einstellen welche Benachrichtigungen sie erhalten wollen.";// The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.setBypassDnd(true);
            mChannel.setLightColor(this.getColor(R.color.NEW_Standard));
            try {
                nm.deleteNotificationChannelGroup(CHANNEL_ID);
            } catch (Exception ignored) {
            }
            // Creating a channel whose id already exists does not replace it; the user's settings
            // for that channel are kept. That is why this can run before every notification.
            nm.createNotificationChannel(mChannel);
        }
    }

    /**
     * Builds a notification from the JSON in the "message" field and then, on Android N and later,
     * keeps a group summary in step with it. Any parse or lookup failure in the whole method,
     * including non-numeric ids, is caught at the end and only logged, so nothing is posted for
     * that message.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        try {
            // A missing or empty "message" posts nothing. A value that is not a JSON object makes
            // the constructor below throw, and the outer catch handles it.
            if (!remoteMessage.getData().containsKey("message")) {
                return;
            } else if (remoteMessage.getData().get("message").equals("")) {
                return;
            }
            JSONObject json = new JSONObject(remoteMessage.getData().get("message"));
            Intent notifyIntent = new Intent(this, MainActivity.class);
            notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notifyIntent.setAction(Intent.ACTION_MAIN);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (remoteMessage.getData().containsKey("article_id")) {
                notifyIntent.putExtra("article_id", Long.parseLong(remoteMessage.getData().get("article_id")));
            }
            if (json.has("click_action")) {
                notifyIntent.putExtra("click_action", json.getString("click_action"));
            }
            // A random request code from 0 to 543253 keeps each notification's PendingIntent
            // separate. Pending intents compare intents without their extras, so with a fixed code
            // FLAG_UPDATE_CURRENT would overwrite the article_id and click_action of notifications
            // already showing.
            final PendingIntent intent = PendingIntent.getActivity(this, new Random().nextInt(543254), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            createDefaultChannel(nm);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this
                    , "mapp_default"
            ).setContentTitle(getString(R.string.notification)).setSmallIcon(R.drawable.ic_stat_small_notification_icon_sw);
            // article_id is also stored in the notification's own extras, so code that reads
            // active notifications can find the article without opening the intent.
            Bundle extras = new Bundle();
            if (remoteMessage.getData().containsKey("article_id")) {
                extras.putLong("article_id", Long.parseLong(remoteMessage.getData().get("article_id")));
            }
            builder.setExtras(extras);
            builder.setContentIntent(intent);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            builder.setAutoCancel(true);
            // Any "priority" other than "high" gives the default priority. A missing key leaves
            // the builder's own default.
            if (json.has("priority")) {
                if (json.getString("priority").equals("high")) {
                    builder.setPriority(Notification.PRIORITY_MAX);
                } else {
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                }
            }
            if (json.has("ongoing")) {
                builder.setOngoing(json.getBoolean("ongoing"));
            }
            if (json.has("badge")) {
                builder.setNumber(json.getInt("badge"));
            }
            if (json.has("localonly")) {
                builder.setLocalOnly(json.getBoolean("localonly"));
            }
            if (json.has("showwhen")) {
                builder.setShowWhen(json.getBoolean("showwhen"));
            }
            if (json.has("useschronometer")) {
                builder.setUsesChronometer(json.getBoolean("useschronometer"));
            }
            if (json.has("ticker")) {
                builder.setTicker(json.getString("ticker"));
            }
            // With no "group" key, every notification joins "mapp_default_group", which the
            // summary code below uses as well.
            if (json.has("group")) {
                builder.setGroup(json.getString("group"));
            } else {
                builder.setGroup("mapp_default_group");
            }
            if (json.has("title")) {
                builder.setContentTitle(json.getString("title"));
            }
            if (json.has("body")) {
                // Only bodies that contain a line break get BigTextStyle, so they can show all
                // their lines when expanded. Single-line bodies use plain content text.
                if (json.getString("body").contains("\n")) {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(json.getString("body")));
                }
                builder.setContentText(json.getString("body"));
            }
            if (json.has("sortkey")) {
                builder.setSortKey(json.getString("sortkey"));
            }
            if (json.has("subtext")) {
                builder.setSubText(json.getString("subtext"));
            }
            // setTimeoutAfter takes milliseconds, so for example a value of 60000 removes the
            // notification after one minute.
            if (json.has("timeoutafter")) {
                AppLog.logInt(json.getInt("timeoutafter"));
                builder.setTimeoutAfter(json.getInt("timeoutafter"));
            }

            builder.setColorized(true);
            if (json.has("actions")) {
                JSONArray actions = json.getJSONArray("actions");
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    // Each button gets its own intent action, so all of them can share request
                    // code 0 and still be separate pending intents. With FLAG_ONE_SHOT, each can
                    // be sent only once.
                    Intent actionIntent = new Intent(this, NotificationActionService.class).setAction(action.getString("action"));
                    PendingIntent pendingActionIntent = PendingIntent.getService(this, 0, actionIntent, PendingIntent.FLAG_ONE_SHOT);

                    builder.addAction(0, action.getString("title"), pendingActionIntent);
                }
            }

            // The sound is given as an android.resource URI to the raw resource in this package.
            // On Android O and later the channel's sound applies instead.
            builder.setSound(Uri.parse("android.resource://" + getBaseContext().getPackageName() + "/" + R.raw.sound));
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on
            // anything else. In that case the app's standard color is used instead.
            if (json.has("color")) {
                try {
                    builder.setColor(Color.parseColor(json.getString("color")));
                } catch (Exception e) {
                    builder.setColor(getResources().getColor(R.color.NEW_Standard));
                }
            } else {
                builder.setColor(getResources().getColor(R.color.NEW_Standard));
            }
            // Without "notifyid", every message reuses id 9001 and so replaces the previous one.
            // Sending distinct ids lets several stay visible at once.
            int notid = 9001;
            if (remoteMessage.getData().containsKey("notifyid")) {
                notid = Integer.parseInt(remoteMessage.getData().get("notifyid"));
            }
            // A message with "cancelid" only removes that id. The notification built above is then
            // never posted.
            if (remoteMessage.getData().containsKey("cancelid")) { //remove notification
                nm.cancel(Integer.parseInt(remoteMessage.getData().get("cancelid")));
            } else {
                nm.notify(notid, builder.build());
            }
            // Group summaries are handled only on Android N and later. groupid defaults to 9002,
            // and a bad "groupid" value silently keeps that default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int groupid = 9002;
                if (remoteMessage.getData().containsKey("groupid")) {
                    try {
                        groupid = Integer.parseInt(remoteMessage.getData().get("groupid"));
                    } catch (Exception ignored) {
                    }
                }
                String group = "mapp_default_group";
                if (json.has("group")) {
                    group = json.getString("group");
                }
                // set when the group summary was removed and must not be posted again
                boolean groupCancelled = false;
                // After a cancel, the code looks for any active notification still in the same
                // group other than the summary itself. For example, if group "g" showed ids 5 and
                // 9002 and cancelid is 5, only 9002 is left, so found stays false and the summary
                // is removed.
                if (remoteMessage.getData().containsKey("cancelid")) { //remove group notification
                    boolean found = false;
                    for (StatusBarNotification sbm : nm.getActiveNotifications()) {
                        if (group.equals(sbm.getNotification().getGroup()) && sbm.getId() != groupid) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        groupCancelled = true;
                        nm.cancel(groupid);
                    }
                }
                // In every other case the summary is posted again under groupid. Repeating notify
                // with the same id updates the summary rather than adding a second one.
                if (!groupCancelled) {
                    NotificationCompat.Builder summaryMBuilder = new NotificationCompat.Builder(this
                            , "mapp_default"
                    );
                    summaryMBuilder.setSmallIcon(R.drawable.ic_stat_small_notification_icon_sw);
                    summaryMBuilder.setAutoCancel(true);
                    // Marking this as the group summary lets the system bundle the group's
                    // notifications under it.
                    summaryMBuilder.setGroupSummary(true);
                    if (json.has("groupcolor")) {
                        try {
                            summaryMBuilder.setColor(Color.parseColor(json.getString("groupcolor")));
                        } catch (Exception e) {
                            summaryMBuilder.setColor(getResources().getColor(R.color.NEW_Standard));
                        }
                    } else {
                        summaryMBuilder.setColor(getResources().getColor(R.color.NEW_Standard));
                    }
                    summaryMBuilder.setGroup(group);
                    nm.notify(groupid, summaryMBuilder.build());
                }
            }

        } catch (Exception e) {
            // Any failure in this method ends here, including JSON errors, number parsing and
            // notify calls. The message is logged and never rethrown to the messaging service.
            AppLog.logException(e);
        }
    }

    /**
     * Runs on a new thread. The token is sent together with the stored person id, the password
     * from DataSync and the device id, so the server can tie it to this user and device.
     */
    @Override
    public void onNewToken(final String token) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If a put fails, the exception is logged and the request is still sent with the
                // fields added before the failure.
                final JSONObject data = new JSONObject();
                try {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    data.put("set", "gcmregistrationid");
                    data.put("persid", sharedPrefs.getString("persid", ""));
                    data.put("pwd", DataSync.getPassword(getApplicationContext()));
                    data.put("deviceid", AppUtils.getAndroidId(getBaseContext()));
                    data.put("gcmregistrationid", token);
                } catch (JSONException e) {
                    AppLog.logMessage(e.toString());
                }
                // Only a status code starting with "OK" sets sentTokenToServer to true. "NOK"
                // codes, bad responses and network errors leave the flag as it was, and no retry
                // is made here.
                JsonRequestWithUserAgent mRequest = new JsonRequestWithUserAgent(
                        data,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    JSONObject status = response.getJSONObject("status");
                                    if (status.getString("code").startsWith("NOK")) {
                                    } else if (status.getString("code").startsWith("OK")) {
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("sentTokenToServer", true).apply();
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                            }
                        }
                ) {
                };
                // The request is added to the shared Volley queue. start() is then called on that
                // queue so it runs even if it has not been started elsewhere.
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(mRequest);
                VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().start();
            }
        });
        thread.start();

    }

    /**
     * Receives taps on the action buttons added in showNotification. IntentService runs
     * onHandleIntent on a worker thread and stops itself once the queue is empty.
     */
    public static class NotificationActionService extends IntentService {
        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        /**
         * Only the tapped button's action string is logged. No other handling happens here.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            AppLog.logMessage(action);
        }
    }
}
