package com.dalronia.mapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * What a device gives the app and Robolectric does not: a signing certificate in the package
 * info. Also lets the main looper run until a condition holds.
 */
public final class Host {

	public static void sign(Application app) throws Exception {
		try (InputStream in = Host.class.getResourceAsStream("/signing-cert.der")) {
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
					new Signature[] {new Signature(in.readAllBytes())};
		}
	}

	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
