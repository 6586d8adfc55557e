/*
 * Shows a 24-hour time picker seeded from the listener's date. The chosen hour and minute are
 * reported through DateTimeOps.SetCurrentTime, with seconds set to 0. setListener must be called
 * before the dialog is shown, because onCreateDialog reads the listener at once.
 */
package com.quarelia.sqlitemasterpro2;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.quarelia.sqlitemasterpro2.util.DateTimeOps;

import java.util.Calendar;

/** Picks a time of day, starting at the listener's current time, and hands it back. */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    DateTimeOps listener;

    public void setListener(DateTimeOps l) {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        c.setTime(listener.GetCurrentDate());
        return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        listener.SetCurrentTime(hour, minute, 0);
    }
}
