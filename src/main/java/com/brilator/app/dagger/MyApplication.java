/*
 * On process start, sets up crash reporting, builds the single AppComponent held in a static
 * field, and applies preference defaults.
 */
package com.brilator.app.dagger;

import android.app.Application;

import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.brilator.app.R;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

    private static AppComponent component;

    /**
     * Returns null until onCreate has run, since component is assigned only there.
     */
    public static AppComponent getComponent(){
        return component;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // A new AppModule wraps this Application, so every injected Context is the application
        // itself.
        component = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .build();

        // Apply the default values from the preferences XML.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);
    }
}
