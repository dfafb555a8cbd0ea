/*
 * Application object that holds state shared across screens. A five-minute inactivity timer clears
 * the session flag and may close the fullscreen article. The settings store opens lazily and
 * reopens when it is closed. The class also caches one analytics tracker per id, converts HTML for
 * display, and runs beacon scanning. Screens call getDatabase, trackScreen and restartSessionTimer
 * on it by casting the application context, and PopupActivity takes pendingMessage from it.
 */
package com.dalronia.mapp;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalronia.mapp.data.ContentStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

/**
 * The class implements all three beacon callback interfaces, so binding, ranging and region events
 * are delivered to this one object.
 */
public class MainApplication extends Application implements BeaconConsumer,
																													 RangeNotifier,
																													 BootstrapNotifier {

	/**
	 * Cleared by the session timer's onFinish once five minutes pass without a restartSessionTimer
	 * call.
	 */
	public boolean sessionActive = false;
	public boolean beaconsEnabled = false;
	public boolean shouldRefresh = false;
	public String currentState = "NONE";
	public String currentUrl = null;

	/**
	 * PopupActivity takes this message, sets the field back to null, attaches its WebView to the
	 * message's transport, and then sends the message.
	 */
	public Message pendingMessage;
	public CountDownTimer sessionTimer;
	/**
	 * Created and reopened only by getDatabase through initDatabase. findMatchingSuffix and
	 * loadSavedLocation use it directly, so the store must already exist when they run.
	 */
	private ContentStore database;
	/**
	 * Stays null until loadSavedLocation finds a saved pair with exactly two parts.
	 */
	public static Location lastLocation;
	public static boolean debugEnabled;
	private BeaconManager beaconManager;

	// SUFFIX MATCH FOR URLs
	public ArrayList<String> allowedSuffixes = null;

	// GOOGLE ANALYTICS
	private final HashMap<TrackerId, Tracker> trackers = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();

		// The timer runs 300000 ms (5 minutes) and ticks every 3000 ms, but onTick does nothing.
		// It starts as soon as the app is created.
		sessionTimer = new CountDownTimer(1000 * 60 * 5, 1000 * 3) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				sessionActive = false;
				// The article is closed only when both static references are set and its
				// visibility is not "public", so public articles stay open after the session ends.
				if (FullscreenArticleView.currentArticle != null && FullscreenArticleView.instance != null) {
					if (!FullscreenArticleView.currentArticle.visibility.equals("public"))
						FullscreenArticleView.instance.finish();
				}
			}
		}.start();
	}

	public String findMatchingSuffix(String url) {
		// A null list means the list is not loaded yet. It is read from the store once and then
		// cached, so later changes in the store are not seen.
		if (allowedSuffixes == null) {
			allowedSuffixes = database.getUrlFileList();
		}
		String[] allowedList = allowedSuffixes.toArray(new String[0]);
		// The first suffix in list order wins. For the list [".pdf", ".html"], "doc/a.pdf" returns
		// ".pdf", and a URL with no match returns null.
		for (String suffix : allowedList) {
			if (url.endsWith(suffix)) {
				return suffix;
			}
		}
		return null;
	}


	public void restartSessionTimer() {
		// cancel() followed by start() restarts the full five minutes rather than resuming where
		// the timer stopped.
		if(sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer.start();
		}
	}

	public void loadSavedLocation() {
		if (database.database.isOpen()) {
			try {
				String savedLatLon = database.getSettingOrDefault("profile_latlon", "");
				String[] latlon = savedLatLon.split(",");
				// The empty default splits into one part and is skipped. "52.5,13.4" gives
				// latitude 52.5 and longitude 13.4. A number that fails to parse is caught and
				// logged.
				if (latlon.length == 2) {
					lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
					lastLocation.setLatitude(Double.parseDouble(latlon[0]));
					lastLocation.setLongitude(Double.parseDouble(latlon[1]));
				}
			}
			catch(Exception ex) {
				AppLog.logException(ex);
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	enum TrackerId {
		APP_TRACKER
	}

	private void initDatabase() {
		// The old helper is closed before it is replaced, so the previous connection does not stay
		// open.
		closeDatabase();
		database = new ContentStore(this);
		database.openDatabase();
	}

	public void closeDatabase() {
		if (database != null)
			database.databaseHelper.close();
	}

	/**
	 * Callers always get an open store: it is rebuilt when the wrapper is null, when its inner
	 * database is null, or when that database is closed.
	 */
	public ContentStore getDatabase()	{
		if(database == null) {
			initDatabase();
			return database;
		}
		if(database.database == null) {
			AppLog.logMessage("db.database==null");
			initDatabase();
		}
		else if (!database.database.isOpen()) {
			initDatabase();
		}
		return database;
	}

	public void trackScreenById(int screenNameId) {
		String screen = getString(screenNameId);
		trackScreen(screen);
	}


	public void trackScreen(String screenName) {
		if(AppUtils.isTestEnvironment())
			return;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing "tracking" preference counts as enabled, so no screen view is sent only when
		// the user has turned tracking off or in a test environment.
		boolean trackingEnabled = pref.getBoolean("tracking", true);

		if(!trackingEnabled)
			return;

		// Get tracker.
		Tracker t = getTracker(TrackerId.APP_TRACKER);
		// Set screen name.
		t.setScreenName(screenName);
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Gets the {@link Tracker} for this {@link Application}.
	 * @param trackerId The identifier for the {@link Tracker} to be returned.
	 * @return the {@link Tracker} for the given <code>trackerId</code>.
	 */
	synchronized Tracker getTracker(TrackerId trackerId) {
		// Synchronized, so concurrent callers share one lazily created tracker per id instead of
		// each making its own.
		if (!trackers.containsKey(trackerId)) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				Tracker tracker = analytics.newTracker("UA-XXXXXXXX-X");
				trackers.put(trackerId, tracker);
		}
		return trackers.get(trackerId);
	}

	public static Spanned toSpanned(String html) {
		// From API 24 on, the mode flag is passed; older versions use the deprecated one-argument
		// form, which behaves like legacy mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		//noinspection deprecation
		return Html.fromHtml(html);
	}

	public static String htmlToText(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
		}
		return Html.fromHtml(html).toString();
	}

	public void initBeacons() {
		// Each parser added here lets the manager recognise one more beacon advertisement layout.
		beaconManager = BeaconManager.getInstanceForApplication(this);
		beaconManager.getBeaconParsers().add(new BeaconParser()
				.setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));

		beaconManager.getBeaconParsers().add(new BeaconParser()
				.setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));

		beaconManager.getBeaconParsers().add(new BeaconParser()
				.setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));

		beaconManager.getBeaconParsers().add(new BeaconParser()
				.setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));

		// In the background the manager scans for 5000 ms and then pauses for 5000 ms.
		beaconManager.setBackgroundScanPeriod(5000);
		beaconManager.setBackgroundBetweenScanPeriod(5000);
		// Binding is asynchronous. Ranging starts only later, in onBeaconServiceConnect.
		beaconManager.bind(this);
	}

	@Override
	public void onBeaconServiceConnect() {
		// Null identifiers match any beacon, so every beacon in range is ranged.
		Region region = new Region("all-beacons-region", null, null, null);
		try {
			// If ranging fails to start, the stack trace is printed and the notifier is still
			// registered.
			beaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		beaconManager.addRangeNotifier(this);
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		// Don't care
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		for(Beacon beacon: beacons)
			AppLog.logMessage("getBluetoothName"+ beacon.getBluetoothName());
	}

	@Override
	public void didEnterRegion(Region region) {
		AppLog.logMessage("getUniqueId:" + region.getUniqueId());
		AppLog.logMessage("getBluetoothAddress:" + region.getBluetoothAddress());
		AppLog.logMessage("getId1:" + region.getId1());
		AppLog.logMessage("getId2:" + region.getId2());
		AppLog.logMessage("getId3:" + region.getId3());

	}

	@Override
	public void didExitRegion(Region region)  {
		// Leaving a region cancels notification id 25 if the notification service is available.
		NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nMgr != null) {
			nMgr.cancel(25);
		}
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// The secondary dex files are installed here, before onCreate runs, so classes stored in
		// them can be loaded.
		MultiDex.install(this);
	}
}
