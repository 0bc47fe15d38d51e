/*
 * Checks the live capture screen, reached after the app has started and an emergency study has
 * been begun. It covers frame display and the probe readouts, the depth, frequency, high-voltage,
 * TGC, steering and focus bars, the processing switches and flips, presets, the three ways of
 * freezing, and the sheet shown when the probe is lost. Each control is used through its view, and
 * the result is read back from the bridge shadow's getters and from the labels. Depth and focus
 * are read in millimetres, so 150 shows as "15.0cm". The shadow taken in @Before is the one the
 * capture screen drives, and it is reset after each test.
 */
package com.brilator.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.intersonlib.manager.nat.ShadowIntersonUsbBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The live capture screen, reached behind the licence gate with an emergency study. */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

    private HomeActivity home;
    /**
     * The bridge shadow that the capture screen controls; the tests read the probe's settings back
     * from it.
     */
    private ShadowIntersonUsbBridge probe;

    @Before
    public void openCaptureScreen() throws Exception {
        // Waiting for the first drawable in @Before means every test starts with frames already
        // arriving.
        home = AppHost.startApp();
        AppHost.pressStartButton(home, R.id.emergencyStudyButton);
        AppHost.waitFor(() -> ((ImageView) home.findViewById(R.id.captureImageView)).getDrawable() != null, 5000);
        // Taken after capture has started, so it is the live instance and not one left over from
        // an earlier test.
        probe = ShadowIntersonUsbBridge.current();
    }

    @After
    public void releaseProbe() {
        ShadowIntersonUsbBridge.reset();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        AppHost.idle();
    }

    /** A finger put down and lifted at a fraction of the bar's track. */
    private void tap(int seekBarId, float fraction) {
        // Idles first so that layout has run; before that, getWidth is zero and every tap would
        // land at the left padding.
        View bar = home.findViewById(seekBarId);
        AppHost.idle();
        // The x coordinate is the left padding plus the fraction of the track; for example, a
        // width of 400 with padding 20 on each side and fraction 0.25 gives 20 + 0.25 × 360 = 110.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 20 apart make a tap, which moves the thumb straight to
        // that spot.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    private Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    @Test
    public void showsLiveFramesWithTheProbeSettings() {
        BitmapDrawable frame = (BitmapDrawable) ((ImageView) home.findViewById(R.id.captureImageView)).getDrawable();
        // The frame's bitmap is as wide as the shadow's WIDTH, so frames are shown at their own
        // size.
        assertEquals(ShadowIntersonUsbBridge.WIDTH, frame.getBitmap().getWidth());
        // Waits for a different drawable, which shows that frames keep arriving after the first
        // one.
        AppHost.waitFor(() -> ((ImageView) home.findViewById(R.id.captureImageView)).getDrawable() != frame, 2000);

        assertEquals("Probe: " + ShadowIntersonUsbBridge.PROBE_NAME, text(R.id.probeNameTextView));
        // These readouts are the probe's starting values: 15.0 cm depth, 6.0 cm focus and 3.5 MHz.
        assertEquals("Depth: 15.0cm", text(R.id.probeDepthTextView));
        assertEquals("Focus: 6.0cm", text(R.id.focusTextView));
        assertEquals("Freq: 3.5MHz", text(R.id.probeFrequencyTextView));
        assertTrue(text(R.id.probeFpsTextView).matches("Rate: \\d+Hz"));
        assertTrue(shown(R.id.ruleView));
        // The probe shows its marker side on the left and the skin at the top.
        assertTrue(shown(R.id.indicatorTopLeft));
    }

    @Test
    public void seekBarsSetDepthFrequencyAndHighVoltage() {
        click(R.id.depthButton);
        assertTrue(shown(R.id.depthSeekBar));
        // The far left of the track is the shallowest depth, 40 mm.
        tap(R.id.depthSeekBar, 0f);
        assertEquals(40, probe.getDepth());
        assertEquals("Depth: 4.0cm", text(R.id.probeDepthTextView));
        assertEquals("4.0cm", text(R.id.depthLabel));
        // The focus (6 cm) would lie below the image, so it moves up first.
        assertEquals(20, probe.getFocus());
        assertEquals("Focus: 2.0cm", text(R.id.focusTextView));

        click(R.id.freqButton);
        assertTrue(shown(R.id.freqSeekBar) && !shown(R.id.depthSeekBar));
        // The far right of the frequency track gives 5000000 Hz, shown as 5.0MHz.
        tap(R.id.freqSeekBar, 1f);
        assertEquals(5000000, probe.getFrequency());
        assertEquals("Freq: 5.0MHz", text(R.id.probeFrequencyTextView));
        assertEquals("5.0MHz", text(R.id.freqLabel));

        click(R.id.highVoltageButton);
        // A quarter of the high-voltage track gives 45.
        tap(R.id.highVoltageSeekbar, 0.25f);
        assertEquals(45, probe.getHighVoltage());
        assertEquals("45", text(R.id.highVoltageLabel));
    }

    @Test
    public void tgcAndAdvancedPagesSetTheProbe() {
        click(R.id.tgcButtonToolbar);
        tap(R.id.tgcSeekBarNear, 0.2f);
        tap(R.id.tgcSeekbarMiddle, 0.4f);
        tap(R.id.tgcSeekbarFar, 0.9f);
        // Each TGC value equals the percentage of the track tapped: 0.2 gives 20, 0.4 gives 40 and
        // 0.9 gives 90.
        assertEquals(20, probe.getTgc(0));
        assertEquals(40, probe.getTgc(1));
        assertEquals(90, probe.getTgc(2));
        assertEquals("20", text(R.id.tgcNearValueLabel));
        assertEquals("90", text(R.id.tgcFarValueLabel));

        click(R.id.advancedFeaturesButton);
        // Three quarters of the steering track gives 10 degrees.
        tap(R.id.steeringSeekbar, 0.75f);
        assertEquals(10, probe.getSteering());
        assertEquals("10°", text(R.id.steeringValueLabel));
        tap(R.id.focusSeekbar, 1f);
        // The far right of the focus track is the deepest focus, 120 mm, and the readout on the
        // capture screen follows it.
        assertEquals(120, probe.getFocus());
        assertEquals("12.0cm", text(R.id.focusValueLabel));
        assertEquals("Focus: 12.0cm", text(R.id.focusTextView));

        click(R.id.switchDoubler);
        click(R.id.switchShotNoiseFilter);
        // Each switch is clicked once, which turns both processing options on in the probe.
        assertTrue(probe.isDoubler() && probe.isShotNoiseFilter());

        click(R.id.flipHorizontalButton);
        // A horizontal flip clears left-right and moves the marker to the top right.
        assertTrue(!probe.isLeftRight() && shown(R.id.indicatorTopRight));
        click(R.id.flipVerticalButton);
        // A vertical flip then clears up-down, so the marker moves to the bottom right and the
        // top-right marker is hidden.
        assertTrue(!probe.isUpDown() && shown(R.id.indicatorBottomRight) && !shown(R.id.indicatorTopRight));
    }

    @Test
    public void shallowerDepthMovesTheFocusToItsDeepestStepInTheImage() {
        click(R.id.tgcButtonToolbar);
        click(R.id.advancedFeaturesButton);
        // Sets the deepest focus first, so that the depth change below has to move it.
        tap(R.id.focusSeekbar, 1f);
        assertEquals(120, probe.getFocus());

        click(R.id.depthButton);
        // This point on the depth track selects 100 mm, as the next assertion confirms.
        tap(R.id.depthSeekBar, 3 / 7f);
        assertEquals(100, probe.getDepth());
        // of the focus depths 2, 4, 6, 8, 10 and 12 cm, 8 cm is the deepest inside 10 cm
        assertEquals(80, probe.getFocus());
        assertEquals("Focus: 8.0cm", text(R.id.focusTextView));
    }

    @Test
    public void savedPresetRestoresItsSettings() {
        click(R.id.tgcButtonToolbar);
        // A near TGC of 30 is set before saving, so the preset holds it along with the starting
        // depth of 150 mm and focus of 60 mm.
        tap(R.id.tgcSeekBarNear, 0.3f);
        click(R.id.savePresetButton);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.edit_text)).setText("Thyroid");
        ((AlertDialog) nameDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        click(R.id.depthButton);
        tap(R.id.depthSeekBar, 0f);
        click(R.id.tgcButtonToolbar);
        tap(R.id.tgcSeekBarNear, 0.8f);
        // Depth and TGC are changed after saving, so restoring the preset has something to undo.
        assertEquals(40, probe.getDepth());

        click(R.id.selectPresetButton);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = 0;
        // Walks the list rows until one reads "Thyroid"; if no row matches, the adapter throws
        // once the index runs past the end.
        while (!"Thyroid".equals(((TextView) list.getAdapter().getView(row, null, list)).getText().toString())) {
            row++;
        }
        // A null view is passed because only the position and id are used to pick the preset.
        list.performItemClick(null, row, row);
        AppHost.idle();

        assertEquals(150, probe.getDepth());
        // The focus comes back to 60 mm with the preset, even though the shallow depth had moved
        // it to 20 mm.
        assertEquals(60, probe.getFocus());
        assertEquals(30, probe.getTgc(0));
        assertEquals("Depth: 15.0cm", text(R.id.probeDepthTextView));
        assertEquals("30", text(R.id.tgcNearValueLabel));
    }

    @Test
    public void playPauseButtonFreezes() {
        click(R.id.freezeButton);
        assertTrue(screen() instanceof FreezeModeFragment);
    }

    @Test
    public void captureButtonFreezes() {
        click(R.id.captureButton);
        assertTrue(screen() instanceof FreezeModeFragment);
    }

    @Test
    public void probeButtonFreezes() {
        // Freezing after the probe's own button is not immediate, so the test waits for the freeze
        // screen instead of idling once.
        ShadowIntersonUsbBridge.pressButton();
        AppHost.waitFor(() -> screen() instanceof FreezeModeFragment, 3000);
    }

    @Test
    public void lostProbeShowsTheConnectionLostSheet() {
        UsbManager usb = (UsbManager) home.getSystemService(Context.USB_SERVICE);
        // Takes the only attached device, which is the probe plugged in by AppHost.startApp.
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        // The device is removed from the shadow before the broadcast is sent, so anything that
        // checks the device list again also finds it gone.
        shadowOf(usb).removeUsbDevice(device);
        home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        AppHost.idle();

        CustomBottomDialogFragment sheet =
                (CustomBottomDialogFragment) home.getSupportFragmentManager().findFragmentByTag("DFK");
        assertNotNull(sheet);
        Dialog dialog = sheet.getDialog();
        assertEquals(home.getString(R.string.device_connection_lost),
                ((TextView) dialog.findViewById(R.id.heading)).getText().toString());
        assertEquals(home.getString(R.string.go_freeze),
                ((TextView) dialog.findViewById(R.id.btn_end)).getText().toString());

        // The sheet's end button leads to the freeze screen, just as the freeze button does.
        dialog.findViewById(R.id.btn_end).performClick();
        AppHost.idle();
        assertTrue(screen() instanceof FreezeModeFragment);
    }
}
