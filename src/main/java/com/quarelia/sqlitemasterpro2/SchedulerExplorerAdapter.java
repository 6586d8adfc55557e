package com.quarelia.sqlitemasterpro2;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** The frequencies a scheduled job can repeat at; the first, once, is the default. */
public class SchedulerExplorerAdapter {
    static final List<String> FREQS = Arrays.asList("Once", "Every hour", "Every day", "Every week");
    static final long[] INTERVALS = {0, AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_DAY, 7 * AlarmManager.INTERVAL_DAY};

    public static List<String> getScheduleFreq() {
        return FREQS;
    }

    /** The repeat interval in milliseconds, 0 for once (and for an unknown frequency). */
    public static long getCurrentScheduleIntervalLong(String freq, Context ctx) {
        int i = FREQS.indexOf(freq);
        return i < 0 ? 0 : INTERVALS[i];
    }

    /** The job file's interval line. */
    public static String getCurrentScheduleIntervalText(String freq, Context ctx) {
        return "interval=" + getCurrentScheduleIntervalLong(freq, ctx);
    }
}
