/*
 * Builds a DatePickerDialog when the fragment creates its dialog, starting from today and
 * overriding each field given in the arguments; the picked date goes to the listener set
 * beforehand.
 */
package com.wn.wnbase.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/** A date picker dialog opening on the "year", "month" (zero-based) and "day" arguments, or on today. */
public class DatePickerFragment extends DialogFragment {
    /**
     * Read only in onCreateDialog, so it must be set before the dialog is built; a later call
     * doesn't reach a dialog that already exists.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.onDateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        Bundle args = getArguments();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Each key falls back on its own, so a bundle with only "year" keeps today's month and
        // day.
        if (args != null) {
            year = args.getInt("year", year);
            month = args.getInt("month", month);
            day = args.getInt("day", day);
        }
        return new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
    }
}
