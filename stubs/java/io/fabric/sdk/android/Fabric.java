// Stand-in for Fabric (io.fabric.sdk.android, not served here): starts the kits it is given, which log what they get.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

	public static void with(Context context, Kit... kits) {
		// Only logs each kit; Fabric would initialize it.
		for (Kit kit : kits)
			Log.d("Fabric", "kit " + kit.getClass().getSimpleName() + " started for " + context.getPackageName());
	}
}
