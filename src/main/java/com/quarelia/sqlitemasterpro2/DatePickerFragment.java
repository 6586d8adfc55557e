/*
 * Shows a date picker that opens on the listener's current date and writes the chosen day back
 * through SetCurrentDate. setListener has to be called before the dialog is created, because both
 * onCreateDialog and onDateSet read the listener.
 */
package com.quarelia.sqlitemasterpro2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.quarelia.sqlitemasterpro2.util.DateTimeOps;

import java.util.Calendar;

/** Picks a date, starting at the listener's current date, and hands it back to the listener. */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    DateTimeOps listener;

    public void setListener(DateTimeOps l) {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        c.setTime(listener.GetCurrentDate());
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(listener.GetCurrentDate());
        // Only year, month and day are replaced, so the time of day of the listener's current date
        // is kept. month is 0-based, as in Calendar.
        c.set(year, month, day);
        listener.SetCurrentDate(c.getTime());
    }
}
