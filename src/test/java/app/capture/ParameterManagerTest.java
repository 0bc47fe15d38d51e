/*
 * Inserts a preset for the connected probe type, starts a new study with that preset chosen in the
 * spinner, and checks the raw values the probe bridge received and the focus label. The preset's
 * fields do not reach the probe unchanged: depth 7 arrives as 220, frequency 0 as 2500000, high
 * voltage 4 as 90 and focus 5 as 120, shown as 12.0cm, so the test pins those conversions.
 */
package app.capture;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.lifecycle.ViewModelProviders;

import app.viewmodel.ScanViewModel;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.persistence.entity.ScanConfig;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.intersonlib.manager.nat.ShadowIntersonUsbBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParameterManagerTest {

    /**
     * Resets the shadow bridge after each test so probe state does not carry into the next one.
     */
    @After
    public void releaseProbe() {
        ShadowIntersonUsbBridge.reset();
    }

    @Test
    public void presetChosenForANewStudyReachesTheProbe() throws Exception {
        HomeActivity home = AppHost.startApp();
        ScanConfig preset = new ScanConfig();
        preset.setName("Deep");
        preset.setProbeType(ShadowIntersonUsbBridge.PROBE_ID);
        preset.setDepth(7);
        preset.setFrequency(0);
        preset.setHighVoltage(4);
        preset.setTgcArray(new int[] {10, 20, 30});
        preset.setFlipHorizontal(1);
        preset.setFlipVertical(1);
        preset.setFocus(5);
        ViewModelProviders.of(home).get(ScanViewModel.class).insert(preset);

        AppHost.pressStartButton(home, R.id.newStudyButton);
        ((EditText) home.findViewById(R.id.identification)).setText("P-6");
        ((EditText) home.findViewById(R.id.patientFirstName)).setText("Ann");
        ((EditText) home.findViewById(R.id.patientLastName)).setText("Lee");
        ((EditText) home.findViewById(R.id.dateText)).setText("01/02/1980");
        AppCompatSpinner presets = home.findViewById(R.id.preset_spinner);
        // Spinner positions run one ahead of the adapter items read here, so the loop stops with
        // row equal to Deep's adapter index plus one.
        int row = 1;
        while (!"Deep".equals(((ScanConfig) presets.getAdapter().getItem(row - 1)).getName())) {
            row++;
        }
        presets.setSelection(row);
        // Lets the selection callback posted to the main looper run before the start button reads
        // the chosen preset.
        AppHost.idle();
        home.findViewById(R.id.startStudyButton).performClick();

        ShadowIntersonUsbBridge probe = ShadowIntersonUsbBridge.current();
        // The settings reach the probe through background work, so the test waits on depth first
        // and then reads the others directly.
        AppHost.waitFor(() -> probe.getDepth() == 220, 3000);
        assertEquals(2500000, probe.getFrequency());
        assertEquals(90, probe.getHighVoltage());
        assertEquals(30, probe.getTgc(2));
        assertEquals(120, probe.getFocus());
        assertEquals("Focus: 12.0cm", ((TextView) home.findViewById(R.id.focusTextView)).getText().toString());
    }
}
