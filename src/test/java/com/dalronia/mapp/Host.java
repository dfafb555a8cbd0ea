/*
 * Makes the Robolectric process look like a registered device for the app's tests and drives its
 * main looper until asynchronous work finishes. start gives the package a signing certificate,
 * fixes the Android id and creates the manifest's content providers, so it must run before
 * anything reads package info or queries a provider. runUntil is the one wait loop: sync and the
 * tests build on it, and launch follows a chain of started activities by idling the looper. The
 * two nested shadows replace Play services' availability check and Firebase topic unsubscription.
 * The static topic list is cleared by Robolectric between tests.
 */
package com.dalronia.mapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import androidx.preference.PreferenceManager;

import apiserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * What a device gives the app and Robolectric does not: a signing certificate in the package
 * info, an Android id, and the manifest's content providers started with the process. Also lets
 * the main looper run until a condition holds.
 */
public final class Host {
	/** The device's Android id (64 bits in hex, as a device has it). */
	public static final String ANDROID_ID = "a1b2c3d4e5f60718";

	/**
	 * The casts from Class.forName need the unchecked suppression. The certificate must be on the
	 * test classpath, and the stream is closed once its bytes are read.
	 */
	@SuppressWarnings("unchecked")
	public static void start(Application app) throws Exception {
		try (InputStream in = Host.class.getResourceAsStream("/signing-cert.der")) {
			// Writes into the package info that Robolectric keeps for the package, so later
			// getPackageInfo calls return this certificate as the package's only signature.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
					new Signature[] {new Signature(in.readAllBytes())};
		}
		// Goes into Robolectric's settings store, so Settings.Secure.getString for ANDROID_ID
		// returns the fixed value and not an empty one.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// Providers are created after the certificate and id are in place, so onCreate already
		// sees both. Each is attached with its ProviderInfo so its authority resolves as on a
		// device.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
			Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
	}

	/** Starts the stand-in API server and points the app's API at it. */
	public static ApiServer startServer() throws IOException {
		ApiServer server = ApiServer.start();
		// The property stays set for the rest of the JVM unless a later call overwrites it. The
		// caller owns the server and must stop it.
		System.setProperty("mapp.api.url", server.baseUrl());
		return server;
	}

	/** This device registered for the seeded person 1001, with the password the app stores. */
	public static void register(MainApplication app) {
		// commit writes synchronously, so the app reads the id as soon as this returns.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("persid", "1001").commit();
		// The database holds only the salted hash, so a check that hashes the typed password the
		// same way will match.
		app.getDatabase().setSettings("pwd", AppUtils.sha256WithSalt("geheim123"));
	}

	/**
	 * Each round checks the condition, runs everything due on the main looper, then sleeps 5 ms so
	 * background threads can progress. A condition that is already true returns at once. After 20
	 * s of wall time the test fails.
	 */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Runs a sync step (given its onSuccess and onError) to its end: "ok" or "error". */
	public static String sync(BiConsumer<Callable, Callable> step) throws InterruptedException {
		// The callbacks may run on another thread, so the result is held in an AtomicReference. It
		// stays null until one of them runs, which is also the wait condition.
		AtomicReference<String> result = new AtomicReference<>();
		step.accept(() -> { result.set("ok"); return null; }, () -> { result.set("error"); return null; });
		runUntil(() -> result.get() != null);
		return result.get();
	}

	/**
	 * Starts the activity the intent names, as the system would, and then each activity of the app
	 * that it starts in turn; returns the one in front.
	 */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		// Each step runs the activity through setup (create, start, resume), idles the looper so
		// starts it posts are queued, and takes the next started intent. The loop stops at an
		// implicit intent or none. It returns null if the first intent was already such a one.
		Activity front = null;
		while (intent != null && intent.getComponent() != null) {
			front = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(front).getNextStartedActivity();
		}
		return front;
	}

	/**
	 * Play services as a device has them installed (use with
	 * {@code @Config(shadows = Host.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")}).
	 */
	@Implements(GoogleApiAvailability.class)
	public static class PlayServices {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
			// Reports success whatever minimum version is asked for.
			return ConnectionResult.SUCCESS;
		}
	}

	/**
	 * Firebase's topic server, which the app cannot reach here: keeps the topics the app
	 * unsubscribes from (use with {@code @Config(shadows = Host.Topics.class, instrumentedPackages = "com.google.firebase.messaging")}).
	 */
	@Implements(FirebaseMessaging.class)
	public static class Topics {
		/**
		 * Static, so it is shared by every test until the resetter runs. Copy-on-write, so
		 * iterating in a test while the app adds does not throw ConcurrentModificationException.
		 */
		public static final List<String> unsubscribed = new CopyOnWriteArrayList<>();

		@Implementation
		protected Task<Void> unsubscribeFromTopic(String topic) {
			// Records the topic and returns an already completed task, so the app's success
			// listeners run without a network call.
			unsubscribed.add(topic);
			return Tasks.forResult(null);
		}

		/**
		 * Robolectric calls this between tests, so one test's topics never show up in the next.
		 */
		@Resetter
		public static void reset() {
			unsubscribed.clear();
		}
	}
}
