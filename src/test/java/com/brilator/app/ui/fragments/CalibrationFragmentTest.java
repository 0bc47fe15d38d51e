/*
 * Tests the calibration wizard, which can be opened from the start screen's calibration prompt or
 * from a row in Settings. The user steps through a contrast seekbar, then a gamma seekbar, and
 * then validates. Validated values go to the default SharedPreferences under the two calibration
 * keys. The first test then starts an emergency capture and compares the table the probe bridge
 * shadow received with ShadowCalibrationManagerBridge.lookupTable for the stored pair. The tests
 * read the fragment's view fields directly and reset the bridge shadow before and after, so no
 * probe state passes from one test to the next.
 */
package com.brilator.app.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.calibrationlib.manager.ShadowCalibrationManagerBridge;
import com.brilator.intersonlib.manager.nat.ShadowIntersonUsbBridge;
import com.google.android.material.navigation.NavigationView;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The calibration wizard: its steps, the values it stores and the capture that uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class CalibrationFragmentTest {

    /**
     * Resets the bridge shadow so that a capture started by the first test does not leave a
     * running probe for the next one.
     */
    @After
    public void tearDown() {
        ShadowIntersonUsbBridge.reset();
    }

    @Test
    public void startScreenPromptLeadsToWizardWhoseValuesReachTheNextCapture() throws Exception {
        // nothing stored yet: the start screen asks for a calibration
        ShadowIntersonUsbBridge.reset();
        // Nothing is stored for calibration and no AppHost.calibrateDisplay call is made, which is
        // what makes the start screen show the calibration prompt.
        AppHost.plugInProbe(0x0090);
        AppHost.grantPermissions();
        HomeActivity home = AppHost.launch().get();
        // Waits for at least two dialogs: the calibration prompt and another one shown at start;
        // all dialogs other than the prompt are dismissed below.
        AppHost.waitFor(() -> ShadowDialog.getShownDialogs().size() >= 2, 10000);
        AlertDialog prompt = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            AlertDialog alert = (AlertDialog) dialog;
            // The prompt is recognised by the text of its positive button, compared without regard
            // to case; if no dialog matches, prompt stays null and the click below throws.
            if (alert.getButton(Dialog.BUTTON_POSITIVE).getText().toString()
                    .equalsIgnoreCase(home.getString(R.string.calibrate))) {
                prompt = alert;
            } else {
                alert.dismiss();
            }
        }
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        CalibrationFragment wizard = (CalibrationFragment) shown(home);
        // Before the wizard is started, only the explanation is visible and the test image is
        // hidden.
        assertEquals(View.VISIBLE, wizard.explanationText.getVisibility());
        assertEquals(View.INVISIBLE, wizard.calibrationImage.getVisibility());

        wizard.startCalibrationButton.performClick();
        assertEquals(View.VISIBLE, wizard.contrastSeekbar.getVisibility());
        assertEquals(View.VISIBLE, wizard.calibrationImage.getVisibility());
        // With nothing stored, contrast starts at 1.00.
        assertEquals("1.00", wizard.seekbarMiddleText.getText().toString());
        int[] before = pixels(wizard);
        // Four right-arrow steps take contrast from 1.00 to 1.20, which is 0.05 per step.
        move(wizard.contrastSeekbar, 4);
        assertEquals("1.20", wizard.seekbarMiddleText.getText().toString());
        // The pixels are compared before and after the move because the image must be redrawn with
        // the new contrast, not only relabelled.
        assertFalse("the test image follows the contrast", Arrays.equals(before, pixels(wizard)));

        wizard.toGammaStepButton.performClick();
        assertEquals(View.VISIBLE, wizard.gammaSeekbar.getVisibility());
        assertEquals(View.INVISIBLE, wizard.contrastSeekbar.getVisibility());
        // On the gamma step the range's end label reads 1.60.
        assertEquals("1.60", wizard.seekbarEndText.getText().toString());
        move(wizard.gammaSeekbar, 2);
        // Two right steps on the gamma bar give 1.10, the value checked in the preferences below.
        assertEquals("1.10", wizard.seekbarMiddleText.getText().toString());

        // Finish only reveals the validate button; nothing is stored until validate is clicked.
        wizard.finishButton.performClick();
        assertEquals(View.VISIBLE, wizard.validateButton.getVisibility());
        wizard.validateButton.performClick();
        AppHost.idle();
        // When the wizard was opened from the start screen, validating returns there.
        assertTrue(shown(home) instanceof StartModeFragment);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        float contrast = prefs.getFloat(home.getString(R.string.calibration_contrast_value), -1f);
        float gamma = prefs.getFloat(home.getString(R.string.calibration_gamma_value), -1f);
        // The floats are compared with a tolerance because 1.2 and 1.1 have no exact float form.
        assertEquals(1.2f, contrast, 1e-4f);
        assertEquals(1.1f, gamma, 1e-4f);

        // the next capture starts the probe with the stored values
        AppHost.pressStartButton(home, R.id.emergencyStudyButton);
        // isCapturing is read by reflection so that the calibration table is compared only after
        // the probe has actually started.
        AppHost.waitFor(() -> shown(home) instanceof CaptureModeFragment
                && ReflectionHelpers.<Boolean>callInstanceMethod(ShadowIntersonUsbBridge.current(), "isCapturing"), 10000);
        assertArrayEquals(ShadowCalibrationManagerBridge.lookupTable(contrast, gamma),
                ReflectionHelpers.getField(ShadowIntersonUsbBridge.current(), "calibrationTable"));
    }

    @Test
    public void settingsRowOpensWizardOnStoredValuesAndRestartReloadsThem() throws Exception {
        HomeActivity home = AppHost.startApp();
        // Stores 1.3 and 1.2 before the wizard is opened, so the wizard starts from these values
        // instead of 1.00.
        AppHost.calibrateDisplay(1.3f, 1.2f);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        // The licence refusal dialog would cover the screen, so it is dismissed before the drawer
        // is used.
        ShadowDialog.getLatestDialog().dismiss();
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        AppHost.idle();
        SettingsFragmentTest.clickRow((SettingsFragment) shown(home), R.string.preference_calibration_wizard_name);
        CalibrationFragment wizard = (CalibrationFragment) shown(home);

        wizard.startCalibrationButton.performClick();
        assertEquals("1.30", wizard.seekbarMiddleText.getText().toString());
        // Six left steps from 1.30 give 1.00 at 0.05 per step; these moves and the three gamma
        // steps are never validated.
        move(wizard.contrastSeekbar, -6);
        wizard.toGammaStepButton.performClick();
        assertEquals("1.20", wizard.seekbarMiddleText.getText().toString());
        move(wizard.gammaSeekbar, 3);
        wizard.finishButton.performClick();

        // Restarting drops the unsaved moves: the contrast step shows again with 1.30 and the
        // validate button hidden.
        wizard.restartCalibrationButton.performClick();
        assertEquals(View.VISIBLE, wizard.contrastSeekbar.getVisibility());
        assertEquals(View.GONE, wizard.validateButton.getVisibility());
        assertEquals("1.30", wizard.seekbarMiddleText.getText().toString());
        wizard.toGammaStepButton.performClick();
        assertEquals("1.20", wizard.seekbarMiddleText.getText().toString());
        wizard.finishButton.performClick();
        wizard.validateButton.performClick();
        AppHost.idle();
        // When the wizard was opened from Settings, validating returns to Settings.
        assertTrue(shown(home) instanceof SettingsFragment);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // The stored values are still 1.3 and 1.2, because only the reloaded values were
        // validated.
        assertEquals(1.3f, prefs.getFloat(home.getString(R.string.calibration_contrast_value), -1f), 1e-4f);
        assertEquals(1.2f, prefs.getFloat(home.getString(R.string.calibration_gamma_value), -1f), 1e-4f);
    }

    /** Moves the bar by steps as the user does with the arrow keys. */
    private static void move(CrystalSeekbar bar, int steps) {
        // The sign of steps chooses the key; with zero steps no key is sent, and the bar is left
        // alone apart from the idle.
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < Math.abs(steps); i++) {
            // Each key is sent straight to the seekbar's onKeyDown, so the bar does not need
            // focus.
            bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // A single idle after all the keys lets the label and the image catch up with the final
        // position.
        AppHost.idle();
    }

    private static int[] pixels(CalibrationFragment wizard) {
        // Assumes the wizard shows its test image as a BitmapDrawable; any other drawable would
        // throw ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) wizard.calibrationImage.getDrawable()).getBitmap();
        int[] out = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so rows are packed one after another into the array.
        bitmap.getPixels(out, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return out;
    }

    /**
     * Package-private, so that other tests in this package can reach the fragment that is
     * currently shown.
     */
    static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }
}
