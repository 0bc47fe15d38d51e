/*
 * Opens the About screen through the drawer and checks its version line and probe line, once with
 * a probe plugged in and once without. openAbout fires the drawer item, takes the intent that
 * Robolectric recorded and builds the activity from it. The first test dismisses the licence
 * dialog before opening the screen; the second launches directly and skips startApp, so no device
 * is plugged in.
 */
package com.brilator.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.intersonlib.manager.nat.ShadowIntersonUsbBridge;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The About screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class AboutActivityTest {

    @Test
    public void showsVersionAndTheLicenceLineOfTheConnectedProbe() throws Exception {
        HomeActivity home = AppHost.startApp();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        ShadowDialog.getLatestDialog().dismiss();
        AboutActivity about = openAbout(home);
        // The version is given as a literal, so this line must change whenever the app's version
        // name does.
        assertEquals(about.getString(R.string.version_numbers, "1.3.1"), text(about, R.id.version_text));
        // the probe is ready; the licence stand-in holds no licence information for it
        assertEquals(about.getString(R.string.no_license_info, 82), text(about, R.id.actualProbeInfo));
    }

    @Test
    public void saysNotConnectedWithoutAProbe() throws Exception {
        ShadowIntersonUsbBridge.reset();
        AppHost.grantPermissions();
        AppHost.calibrateDisplay(1.0f, 1.0f);
        AboutActivity about = openAbout(AppHost.launch().get());
        assertEquals(about.getString(R.string.not_connected, 82), text(about, R.id.actualProbeInfo));
    }

    private static AboutActivity openAbout(HomeActivity home) {
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_about, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        // Fails early if the drawer item starts any other activity.
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        // Runs the work About posted during setup before its texts are read.
        AppHost.idle();
        return about;
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
