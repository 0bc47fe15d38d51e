/*
 * Robolectric tests of the firmware upload that runs when the probe with product id 0x9090 is
 * plugged in before the app starts. RecordingConnection shadows every UsbDeviceConnection: it
 * notes each control transfer in a static list and, when told to, refuses all of them. The @Before
 * clears that state, resets the bridge shadow and plugs in the probe with permissions granted. Two
 * tests launch the home activity and compare the recorded transfers and the status text with what
 * the firmware HEX resource implies; the third calls the loader directly on a made-up HEX.
 */
package usb.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.intersonlib.manager.nat.ShadowIntersonUsbBridge;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Plugging in the probe model that needs its firmware (product 0x9090) before the app starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareUploadTest.RecordingConnection.class)
public class FirmwareUploadTest {

    /** The device end of the connection: notes each control transfer, and may refuse them. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so that the test can read what the app's code sent through any connection; the
         * list outlives a test, so plugInFirmwareProbe clears it.
         */
        static final List<int[]> transfers = new ArrayList<>();
        static boolean refusing;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int length, int timeout) {
            // Each entry is {request type, request, value, length, first data byte}; index and
            // timeout are not kept, and the tests compare against this layout.
            transfers.add(new int[] {requestType, request, value, length, buffer[0]});
            // A failed transfer returns -1; otherwise the whole length counts as sent.
            return refusing ? -1 : length;
        }
    }

    @Before
    public void plugInFirmwareProbe() {
        RecordingConnection.transfers.clear();
        RecordingConnection.refusing = false;
        ShadowIntersonUsbBridge.reset();
        AppHost.plugInProbe(0x9090);
        AppHost.grantPermissions();
        AppHost.calibrateDisplay(1.0f, 1.0f);
    }

    private static String status(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.deviceStatusTextView)).getText().toString();
    }

    /** Size of the image in the HEX resource: the end of its highest data record. */
    private static int firmwareSize() throws Exception {
        int size = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AppHost.app().getResources().openRawResource(R.raw.firmware)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // In Intel HEX, characters 1 to 2 hold the byte count, 3 to 6 the address and 7 to
                // 8 the record type, and type 00 marks data. So ":10000000..." holds 16 bytes at
                // address 0 and ends at 16. Extended-address records are not read, so only 16-bit
                // addresses count.
                if (line.length() > 8 && line.startsWith("00", 7)) {
                    size = Math.max(size, Integer.parseInt(line.substring(3, 7), 16)
                            + Integer.parseInt(line.substring(1, 3), 16));
                }
            }
        }
        return size;
    }

    @Test
    public void uploadsTheFirmwareToItsEndBetweenCpuResets() throws Exception {
        HomeActivity home = AppHost.launch().get();

        List<int[]> sent = RecordingConnection.transfers;
        // The first transfer writes one byte, 1, at 0xE600 with request 0xA0, and the last writes
        // 0 there; the firmware chunks lie between them.
        assertArrayEquals(new int[] {0x40, 0xA0, 0xE600, 1, 1}, sent.get(0));
        int size = firmwareSize();
        // Rounded-up division: a 2500-byte image gives (2500 + 1023) / 1024 = 3 chunks of 1024,
        // 1024 and 452 bytes, so 5 transfers in all.
        int chunks = (size + 1023) / 1024;
        assertEquals(chunks + 2, sent.size());
        for (int i = 0; i < chunks; i++) {
            // The value field of each chunk carries its start address.
            assertEquals(i * 1024, sent.get(i + 1)[2]);
            assertEquals(Math.min(1024, size - i * 1024), sent.get(i + 1)[3]);
        }
        assertArrayEquals(new int[] {0x40, 0xA0, 0xE600, 1, 0}, sent.get(sent.size() - 1));
        assertEquals(home.getString(R.string.preparing_device_msg), status(home));
    }

    @Test
    public void aRefusedWriteReportsTheFirmwareError() throws Exception {
        RecordingConnection.refusing = true;
        HomeActivity home = AppHost.launch().get();

        // A refused first write stops the upload: that single transfer is all that is sent.
        assertEquals(1, RecordingConnection.transfers.size());
        assertEquals(home.getString(R.string.firmware_error), status(home));
    }

    /** A HEX file the loader stops reading partway (a 129-byte record) is not uploaded in part. */
    @Test
    public void aFirmwareReadOnlyInPartIsNotUploaded() throws Exception {
        // Record one holds 16 zero bytes at address 0. Record two declares 0x81 (129) zero bytes
        // at 0x0010 and carries all 258 digits. Both checksums match, and the end-of-file record
        // follows.
        String hex = ":10000000" + new String(new char[32]).replace('\0', '0') + "F0\n"
                + ":81001000" + new String(new char[258]).replace('\0', '0') + "6F\n:00000001FF\n";
        Resources real = AppHost.app().getResources();
        // The wrapped context hands the loader the made-up HEX for any raw resource id, as a fresh
        // stream on each call; everything else comes from the real resources' assets, metrics and
        // configuration.
        Context context = new ContextWrapper(AppHost.app()) {
            @Override
            public Resources getResources() {
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(hex.getBytes());
                    }
                };
            }
        };
        UsbManager manager = (UsbManager) AppHost.app().getSystemService(Context.USB_SERVICE);
        // The first listed device is the probe plugged in before the test, so the connection is
        // shadowed by RecordingConnection and records whatever the loader sends.
        UsbDeviceConnection connection = manager.openDevice(manager.getDeviceList().values().iterator().next());

        assertFalse(new usb.probe.sdk.control.firmware.FirmwareLoader(context)
                .uploadFirmware(connection, R.raw.firmware, false));
        // The app is not launched here, so any transfer would come from this call; the loader must
        // not have written even the first, valid record.
        assertEquals(0, RecordingConnection.transfers.size());
    }
}
