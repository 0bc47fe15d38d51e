// Stand-in for the Fabric SDK's Kit type (io.fabric.sdk.android), which is not served here: the
// base of the crash and event reporting kits that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();
}
