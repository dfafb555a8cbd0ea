// Stand-in for Fabric's Kit (io.fabric.sdk.android, not served here): what Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
