/*
 * Holds one cached parameter: its type, the value reported for it, and its position in the option
 * list, with a display format chosen by type.
 */
package app.capture;

import java.util.Locale;
import java.util.Objects;

public class ParameterValue {
    private ParameterListener.ParameterType type;
    private int value;
    private int index;

    ParameterValue(ParameterListener.ParameterType type) {
        this.type = type;
    }

    /**
     * Package-private and chainable, so only code in this package sets the index.
     */
    ParameterValue setIndex(int index) {
        this.index = index;
        return this;
    }

    public ParameterValue setValue(int value) {
        this.value = value;
        return this;
    }

    public ParameterListener.ParameterType getType() {
        return this.type;
    }

    /**
     * Two values are equal whenever their types match, whatever their value or index.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterValue && ((ParameterValue) o).getType() == this.type;
    }

    @Override
    public int hashCode() {
        // Hashes the type alone, which matches equals().
        return Objects.hashCode(this.type);
    }

    @Override
    public String toString() {
        switch (type) {
            case FREQUENCY:
                // Frequency is divided by one million, so 3500000 becomes "3.5MHz".
                return String.format(Locale.US, "%.1fMHz", value/1000000f);
            case FOCUS:
            case DEPTH:
                // Depth and focus are divided by ten, so 45 becomes "4.5cm".
                return String.format(Locale.US, "%.1fcm", value/10f);
            case HIGH_VOLTAGE:
                return String.format(Locale.US, "%d", value);
            case STEERING:
                return String.format(Locale.US, "%d°", value);
        }
        // Other types print the raw integer.
        return String.valueOf(value);

    }

    public int getIndex() {
        return index;
    }

    public int getValue() {
        return value;
    }
}
