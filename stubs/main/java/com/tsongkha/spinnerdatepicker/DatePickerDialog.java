// Stand-in for com.tsongkha.spinnerdatepicker.DatePickerDialog (spinner date picker library, not
// served on Maven Central): an AlertDialog holding a spinner DatePicker that hands the picked date
// to its OnDateSetListener when OK is pressed.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final boolean showTitle;

    DatePickerDialog(Context context, int spinnerTheme, final OnDateSetListener callback,
                     boolean showTitle, boolean showDaySpinner,
                     int[] defaultDate, int[] minDate, int[] maxDate) {
        super(context);
        this.showTitle = showTitle;
        final DatePicker picker = new DatePicker(context, spinnerTheme, showDaySpinner);
        picker.setMinDate(minDate[0], minDate[1], minDate[2]);
        picker.setMaxDate(maxDate[0], maxDate[1], maxDate[2]);
        picker.setDate(defaultDate[0], defaultDate[1], defaultDate[2]);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (DialogInterface dialog, int which) -> {
            picker.clearFocus();
            if (callback != null) {
                callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface dialog, int which) -> cancel());
    }

    @Override
    public void setTitle(CharSequence title) {
        // Without showTitle the dialog keeps no title.
        super.setTitle(showTitle ? title : null);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }
}
