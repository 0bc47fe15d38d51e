// Stand-in for the Crashlytics native crash kit (com.crashlytics.android.ndk.CrashlyticsNdk), which
// is not served here: a kit that Fabric.with starts; native crashes are left to the log.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.android.ndk";
    }
}
