/*
 * Helpers that make the Robolectric environment look like a device in use, then launch
 * HomeActivity and drive it. startApp runs the usual order: reset the probe shadow, plug in a
 * device, grant permissions, store a calibration, then launch; tests that need other conditions
 * call these pieces themselves before launch. Background work posts its results to the main
 * looper, so idle or waitFor must run it before a test checks any state.
 */
package com.brilator.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.brilator.app.persistence.BrilaTorDatabase;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.intersonlib.manager.nat.ShadowIntersonUsbBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import licenseserver.LicenseServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app as a user would: the probe plugged in, permissions granted, started from the launcher. */
public final class AppHost {

    private AppHost() {}

    /** Plugs in the USB probe (vendor 6433) with the given product id, permission granted. */
    public static UsbDevice plugInProbe(int productId) {
        // UsbDevice has no public constructor, so a shadow instance is created and its name and
        // ids are written straight into its private fields.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 6433);
        ReflectionHelpers.setField(device, "mProductId", productId);
        UsbManager usbManager = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        // The true argument records the device as already permitted, so the app finds it without
        // asking for USB permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Grants write-settings and storage, as a user does in the permission dialogs. */
    public static void grantPermissions() {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is an app op rather than a runtime permission, so it is allowed through
        // AppOpsManager, while storage is granted through the application shadow.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Stores a display calibration, as the calibration wizard does when the user validates it. */
    public static void calibrateDisplay(float contrast, float gamma) {
        // commit writes synchronously, so the values are stored before the activity first reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putFloat(app().getString(R.string.calibration_contrast_value), contrast)
                .putFloat(app().getString(R.string.calibration_gamma_value), gamma)
                .commit();
    }

    /** Starts HomeActivity from the launcher intent, with the licence server stand-in running. */
    public static ActivityController<HomeActivity> launch() throws IOException {
        LicenseServer.start();
        // the database singleton and the view-model factory would keep an earlier test's app
        ReflectionHelpers.callStaticMethod(BrilaTorDatabase.class, "closeInstance");
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Application app = app();
        // ShadowMediaPlayer needs media info for the tap sound's resource URI; this MediaInfo
        // gives it a 50 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.touchtap)),
                new ShadowMediaPlayer.MediaInfo(50, 0));
        // The launcher intent starts the activity with the same action and category that the home
        // screen would use.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, post-create, resume and visible in that order; the idle that
        // follows runs whatever those callbacks posted.
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The usual start: probe 0x0090 plugged in, permissions granted, display calibrated. */
    public static HomeActivity startApp() throws IOException {
        ShadowIntersonUsbBridge.reset();
        plugInProbe(0x0090);
        grantPermissions();
        calibrateDisplay(1.0f, 1.0f);
        return launch().get();
    }

    /**
     * Waits for the licence answer (the stand-in always refuses), closes its dialog and clicks a
     * start-screen button: the jobs behind the licence gate begin here.
     */
    public static void pressStartButton(HomeActivity home, int buttonId) {
        // Checking isShowing as well as non-null keeps the wait from ending on a dialog that has
        // been built but not yet shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ShadowDialog.getLatestDialog().dismiss();
        home.findViewById(buttonId).performClick();
        idle();
    }

    public static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts to it), or fails. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time, and the condition is always checked once after each
        // idle before the deadline is compared, so with 3000 ms it gets a last check before the
        // AssertionError.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The real sleep gives background threads time to post their results before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's window, and the dialog on top of it if one shows, into a PNG. */
    public static File screenshot(Activity activity, String name) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already be measured;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Dims the activity with semi-transparent black before the dialog is drawn over it.
            canvas.drawColor(0x99000000);
            // A dialog's window is not part of the activity's view tree, so its decor view is
            // drawn separately and centred; with a root 411 wide and a dialog 300 wide the offset
            // is 55.5.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f,
                    (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative, so the file lands under the working directory.
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    /** The texts a drawn shape (a measurement) shows. */
    public static List<String> shapeTexts(View shape) {
        List<String> texts = new ArrayList<>();
        // An anonymous Canvas subclass records the strings passed to drawText and drawTextOnPath
        // instead of rendering them, so the list holds the shape's texts in drawing order.
        shape.draw(new Canvas(Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
