// Stand-in for com.tsongkha.spinnerdatepicker.DatePicker (spinner date picker library, not served on
// Maven Central): a view with day, month and year NumberPickers kept between a minimum and a
// maximum date. Months are zero-based, as in Calendar.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePicker extends LinearLayout {
    private static final String[] MONTHS =
            Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12);

    private final NumberPicker daySpinner;
    private final NumberPicker monthSpinner;
    private final NumberPicker yearSpinner;
    private final Calendar current = new GregorianCalendar();
    private final Calendar minDate = new GregorianCalendar(1900, 0, 1);
    private final Calendar maxDate = new GregorianCalendar(2100, 11, 31);

    DatePicker(Context context, int spinnerTheme, boolean showDaySpinner) {
        super(context);
        setOrientation(HORIZONTAL);
        Context themed = spinnerTheme != 0 ? new ContextThemeWrapper(context, spinnerTheme) : context;
        daySpinner = addSpinner(themed);
        monthSpinner = addSpinner(themed);
        yearSpinner = addSpinner(themed);
        daySpinner.setVisibility(showDaySpinner ? View.VISIBLE : View.GONE);
        NumberPicker.OnValueChangeListener listener = (picker, oldVal, newVal) ->
                setDate(yearSpinner.getValue(), monthSpinner.getValue(), daySpinner.getValue());
        daySpinner.setOnValueChangedListener(listener);
        monthSpinner.setOnValueChangedListener(listener);
        yearSpinner.setOnValueChangedListener(listener);
    }

    private NumberPicker addSpinner(Context themed) {
        NumberPicker spinner = new NumberPicker(themed);
        spinner.setWrapSelectorWheel(false);
        spinner.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        addView(spinner, params);
        return spinner;
    }

    void setMinDate(int year, int monthOfYear, int dayOfMonth) {
        minDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
    }

    void setMaxDate(int year, int monthOfYear, int dayOfMonth) {
        maxDate.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
    }

    /**
     * Moves to the given date, kept within the minimum and maximum and within the month's days,
     * and narrows each spinner to the values reachable from there.
     */
    void setDate(int year, int monthOfYear, int dayOfMonth) {
        current.clear();
        current.set(year, monthOfYear, 1);
        current.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (current.before(minDate)) {
            current.setTimeInMillis(minDate.getTimeInMillis());
        } else if (current.after(maxDate)) {
            current.setTimeInMillis(maxDate.getTimeInMillis());
        }
        int y = getYear();
        int m = getMonth();
        boolean minYear = y == minDate.get(Calendar.YEAR);
        boolean maxYear = y == maxDate.get(Calendar.YEAR);
        boolean minMonth = minYear && m == minDate.get(Calendar.MONTH);
        boolean maxMonth = maxYear && m == maxDate.get(Calendar.MONTH);

        yearSpinner.setMinValue(minDate.get(Calendar.YEAR));
        yearSpinner.setMaxValue(maxDate.get(Calendar.YEAR));
        yearSpinner.setValue(y);

        int firstMonth = minYear ? minDate.get(Calendar.MONTH) : 0;
        int lastMonth = maxYear ? maxDate.get(Calendar.MONTH) : 11;
        monthSpinner.setDisplayedValues(null);
        monthSpinner.setMinValue(firstMonth);
        monthSpinner.setMaxValue(lastMonth);
        monthSpinner.setDisplayedValues(Arrays.copyOfRange(MONTHS, firstMonth, lastMonth + 1));
        monthSpinner.setValue(m);

        daySpinner.setMinValue(minMonth ? minDate.get(Calendar.DAY_OF_MONTH) : 1);
        daySpinner.setMaxValue(maxMonth ? maxDate.get(Calendar.DAY_OF_MONTH)
                : current.getActualMaximum(Calendar.DAY_OF_MONTH));
        daySpinner.setValue(getDayOfMonth());
    }

    public int getYear() {
        return current.get(Calendar.YEAR);
    }

    public int getMonth() {
        return current.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return current.get(Calendar.DAY_OF_MONTH);
    }
}
