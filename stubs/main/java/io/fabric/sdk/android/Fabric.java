// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric), which is not served here:
// a plain crash and event reporting service that only writes to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    /**
     * The kits are only logged here, not started as by Fabric.
     */
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getIdentifier());
        }
        return new Fabric();
    }
}
