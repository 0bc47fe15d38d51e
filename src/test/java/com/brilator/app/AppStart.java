/*
 * Runs the app as a test: it plugs in a probe and stores a calibration, then either launches with
 * write-settings refused and saves a permissions screenshot, or grants permissions, waits for the
 * licence dialog and screenshots the screen named by the screen property. Any other screen is
 * reached by looking up the drawer item id drawer_SCREEN at run time and firing it. If that starts
 * an activity, that activity is built and captured; otherwise the home activity is captured with
 * the fragment the item shows.
 */
package com.brilator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.MenuItem;

import com.brilator.app.ui.activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app under Robolectric as a user starts it, with the
 * probe stand-in plugged in and the licence server stand-in running, opens the screen given by
 * -Dscreen (home, studies, settings, about) through the drawer and saves target/screenshots/SCREEN.png.
 * With -Dpermissions=denied nothing is granted, and the bootstrap screen with its dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.plugInProbe(0x0090);
        AppHost.calibrateDisplay(1.0f, 1.0f);
        if ("denied".equals(System.getProperty("permissions"))) {
            AppOpsManager appOps = (AppOpsManager) AppHost.app().getSystemService(Context.APP_OPS_SERVICE);
            // MODE_ERRORED refuses write-settings, and storage is never granted on this path, so
            // the app stays on its permission screen.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                    AppHost.app().getPackageName(), AppOpsManager.MODE_ERRORED);
            AppHost.screenshot(AppHost.launch().get(), "permissions");
            return;
        }
        AppHost.grantPermissions();
        HomeActivity home = AppHost.launch().get();
        // the start screen asks the licence server once the probe is ready
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        String screen = System.getProperty("screen", "home");
        Activity shown = home;
        if (!screen.equals("home")) {
            // Dismissed so the screenshot does not draw the licence dialog over the chosen screen.
            ShadowDialog.getLatestDialog().dismiss();
            NavigationView drawer = home.findViewById(R.id.navigation_view);
            // The id is looked up by name, so the property value selects the drawer item without a
            // fixed table of screens.
            int item = getResources(home).getIdentifier("drawer_" + screen, "id", home.getPackageName());
            MenuItem menuItem = drawer.getMenu().findItem(item);
            drawer.getMenu().performIdentifierAction(menuItem.getItemId(), 0);
            AppHost.idle();
            // Robolectric only records started activities, so the recorded intent is built into a
            // real activity here; items that only swap fragments leave it null.
            Intent started = shadowOf(home).getNextStartedActivity();
            if (started != null) {
                shown = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                        started).setup().get();
            }
        }
        System.out.println("screenshot: " + AppHost.screenshot(shown, screen).getAbsolutePath());
    }

    private static android.content.res.Resources getResources(Activity activity) {
        return activity.getResources();
    }
}
