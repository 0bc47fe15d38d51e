/*
 * Drives HomeActivity under Robolectric through the AppHost helpers. It covers four things: the
 * permission bootstrap screen, the licence refusal on the start screen, the navigation drawer with
 * the back-to-exit rule, and asking again for USB permission from the status text. Each test
 * builds the activity with AppHost.launch or AppHost.startApp and stores it in the home field.
 * After AppHost.idle has run the queued work, the test checks which fragment sits in
 * R.id.fragmentLayout. The @After hook reads the same field, so a test that ends on
 * StartModeFragment waits there for its licence dialog before the next test starts.
 */
package com.brilator.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.ui.fragments.AppBootstrapFragment;
import com.brilator.app.ui.fragments.SettingsFragment;
import com.brilator.app.ui.fragments.StartModeFragment;
import com.brilator.app.ui.fragments.StudyListFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity home;

    /**
     * Back on the start screen the app asks the licence server: its refusal must show in this
     * test, not on top of the next one.
     */
    @After
    public void awaitLicenceAnswer() {
        // Only the start screen is followed by a licence answer here, so on any other final screen
        // the wait is skipped rather than left to run out.
        if (home != null && shown(home) instanceof StartModeFragment) {
            // Both checks are needed: a dialog may exist but already be dismissed, and isShowing
            // only means something once getLatestDialog is non-null.
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        }
    }

    /**
     * Reads the activity's single fragment container; the result is null before any fragment has
     * been added.
     */
    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    /**
     * Casts the newest dialog to the androidx AlertDialog so its buttons and views can be reached;
     * a dialog of another class would throw ClassCastException here.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void keepsTheBootstrapScreenUntilBothPermissionsAreGranted() throws Exception {
        // The returned device is not needed here; plugging in a probe is enough for the activity
        // to find one at launch.
        AppHost.plugInProbe(0x0090);
        AppHost.calibrateDisplay(1.0f, 1.0f);
        AppOpsManager appOps = (AppOpsManager) AppHost.app().getSystemService(Context.APP_OPS_SERVICE);
        // Denies write-settings before launch, so the bootstrap screen finds it missing and stays
        // in front.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                AppHost.app().getPackageName(), AppOpsManager.MODE_ERRORED);
        // The controller is kept so that pause and resume can later imitate coming back from the
        // system settings screen.
        ActivityController<HomeActivity> controller = AppHost.launch();
        home = controller.get();
        assertTrue(shown(home) instanceof AppBootstrapFragment);

        // the explanation dialog with "don't show again" ticked, then write-settings is asked for
        ((CheckBox) latestDialog().findViewById(R.id.doNotShowAgainCheckBox)).setChecked(true);
        // The first positive click closes the explanation dialog; because the box is ticked, the
        // preference is stored as false.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The default of true makes this assertion fail if the preference was never written at
        // all.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home)
                .getBoolean(home.getString(R.string.show_permissions_dialog_pref), true));
        // The newest dialog is now the write-settings request, and its positive button sends the
        // user to the system screen.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // getNextStartedActivity takes the intent off the shadow's queue, so it can be checked
        // only once.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // back from the system screen with write-settings allowed: storage is asked for
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                AppHost.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming makes the activity check its permissions again; with write-settings
        // now allowed, the next missing one is storage.
        controller.pause().resume();
        AppHost.idle();
        assertTrue(shown(home) instanceof AppBootstrapFragment);
        // Only the first requested permission is checked: the storage request must come after
        // write-settings, not together with it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // storage granted: the start screen replaces the bootstrap screen
        AppHost.grantPermissions();
        // The shadow grants the permission but does not call back, so the result is delivered by
        // hand to move the bootstrap screen on.
        home.onRequestPermissionsResult(123, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertTrue(shown(home) instanceof StartModeFragment);
    }

    @Test
    public void theLicenceStandInRefusesAndTheStudyButtonsStayHidden() throws Exception {
        // startApp brings the app up with permissions granted and the probe connected, so the only
        // thing still blocking is the licence answer.
        home = AppHost.startApp();
        AppHost.waitFor(() -> latestDialog() != null && latestDialog().isShowing(), 10000);
        TextView message = latestDialog().findViewById(android.R.id.message);
        // Only checks that the refusal message carries this text; its content is not read any
        // further.
        assertTrue(message.getText().toString().contains("REQ-1-GP-3.5"));
        assertEquals(home.getString(R.string.no_license),
                ((TextView) home.findViewById(R.id.deviceStatusTextView)).getText().toString());
        assertEquals(home.getString(R.string.connected),
                ((TextView) home.findViewById(R.id.probeInfoTextView)).getText().toString());
        // The study buttons stay hidden while there is no licence, even though the probe shows as
        // connected.
        assertEquals(View.GONE, home.findViewById(R.id.buttonsLayout).getVisibility());
    }

    @Test
    public void theDrawerOpensEachScreenAndBackTwiceLeaves() throws Exception {
        home = AppHost.startApp();
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        // performIdentifierAction goes through the drawer's item listener just as a tap on the
        // item would.
        drawer.getMenu().performIdentifierAction(R.id.drawer_studies, 0);
        AppHost.idle();
        assertTrue(shown(home) instanceof StudyListFragment);
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        AppHost.idle();
        assertTrue(shown(home) instanceof SettingsFragment);
        drawer.getMenu().performIdentifierAction(R.id.drawer_about, 0);
        // About opens a separate activity instead of replacing the fragment, so the started intent
        // is checked and no idle is needed.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.drawer_home, 0);
        AppHost.idle();
        // Choosing Home makes the start screen the bottom screen again, which the back-press rule
        // below depends on.
        assertTrue(shown(home) instanceof StartModeFragment);

        // Home is the bottom screen again: the first back press warns, the second leaves
        home.onBackPressed();
        // The first press only shows the toast and does not finish the activity.
        assertEquals(home.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        // A second press right after the first finishes the activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aTapOnTheStatusAsksForUsbPermissionAgain() throws Exception {
        // The probe is registered with the USB shadow without permission, so the activity has to
        // ask for it at launch.
        UsbDevice probe = AppHost.plugInProbe(0x0090);
        UsbManager usbManager = (UsbManager) AppHost.app().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(probe, false);
        AppHost.grantPermissions();
        // Calibration values are stored before launch so that no calibration prompt appears on top
        // of the status being checked.
        AppHost.calibrateDisplay(1.0f, 1.0f);
        home = AppHost.launch().get();
        TextView status = home.findViewById(R.id.deviceStatusTextView);
        // While the permission request is still open, the status shows the preparing message.
        assertEquals(home.getString(R.string.preparing_device_msg), status.getText().toString());

        // the user declines in the system dialog, then grants when asked again
        AppHost.app().sendBroadcast(new Intent("com.brilator.USB_PERMISSION").setPackage(home.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, probe).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        AppHost.idle();
        assertEquals(home.getString(R.string.permission_not_granted), status.getText().toString());
        // Permission is now present in the shadow, so the request made by the tap on the status
        // succeeds and the flow moves on to checking the licence.
        shadowOf(usbManager).addOrUpdateUsbDevice(probe, true);
        status.performClick();
        AppHost.idle();
        assertEquals(home.getString(R.string.validating_license), status.getText().toString());
    }
}
