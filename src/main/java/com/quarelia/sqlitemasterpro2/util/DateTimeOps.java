package com.quarelia.sqlitemasterpro2.util;

/** What the date and time pickers read and set on the screen that shows them. */
public interface DateTimeOps {
    java.util.Date GetCurrentDate();

    void SetCurrentDate(java.util.Date dt);

    void SetCurrentTime(int hour, int minute, int seconds);
}
