package com.quarelia.sqlitemasterpro2.util;

import android.app.Activity;

import com.dundastech.sqlitemasterlight.R;

public class UtilTheme {
    /** Applies the app's theme; call before setContentView. */
    public static void setCurrentTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
