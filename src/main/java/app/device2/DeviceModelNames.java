/*
 * Maps numeric probe IDs to display model names through a static table that is filled once, when
 * the class loads.
 */
package app.device2;

import android.util.SparseArray;

public class DeviceModelNames {

    private static final SparseArray<String> MODEL_NAMES;

    static {
        MODEL_NAMES = new SparseArray<>();
        MODEL_NAMES.append(0x01, "GP-3.5");
        MODEL_NAMES.append(0x100, "SP-L01");
        MODEL_NAMES.append(0x200, "GP-C01");
    }

    public static String getModelName(int probeId) {
        // An ID missing from the table, such as 0x02, yields "UNKNOWN".
        return MODEL_NAMES.get(probeId, "UNKNOWN");
    }
}
