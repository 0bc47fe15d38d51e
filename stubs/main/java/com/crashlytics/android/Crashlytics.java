// Stand-in for the Crashlytics crash reporting kit (com.crashlytics.android.Crashlytics), which is
// not served here: a kit that Fabric.with starts; crashes are left to the log.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.android";
    }
}
