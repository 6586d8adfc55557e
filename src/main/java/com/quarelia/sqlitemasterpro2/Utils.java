/*
 * Helpers shared across screens. Settings live in one private preferences file. Key=value text
 * files are read with readLines and getItemValue and written with addLines; the import settings
 * and the scheduler's .sch files both rely on this pair, where each line is key=value and a lookup
 * takes the first matching key. Further helpers show dialogs, hand work to other apps through
 * intents, and arm job alarms whose broadcasts reach SqliteBootReceiver.
 */
package com.quarelia.sqlitemasterpro2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.dundastech.sqlitemasterlight.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

/** Settings, small file helpers, dialogs and the light-edition check shared by the screens. */
public class Utils {
    public static final String export_write_opt_append = "Append";
    public static final String export_write_opt_overwrite = "Overwrite";

    /**
     * Every conf_ getter reads this one private file and supplies its own default when a key was
     * never written.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static int conf_get_totalDBOpenAttempted(Context ctx) {
        return prefs(ctx).getInt("totalDBOpenAttempted", 0);
    }

    public static void conf_set_totalDBOpenAttempted(int n, Context ctx) {
        // apply writes to disk in the background, while a read right after it already sees the new
        // value.
        prefs(ctx).edit().putInt("totalDBOpenAttempted", n).apply();
    }

    /** The cursor window in bytes; 0 keeps the system's window. */
    public static int conf_get_CursorWindowSizeInt(Context ctx) {
        return prefs(ctx).getInt("CursorWindowSize", 0);
    }

    /** Thumbnail width in pixels; "" takes the size of the add-box icon. */
    public static String conf_get_BlobThumbnailWidth(Context ctx) {
        return prefs(ctx).getString("BlobThumbnailWidth", "");
    }

    public static String conf_get_BlobThumbnailHeight(Context ctx) {
        return prefs(ctx).getString("BlobThumbnailHeight", "");
    }

    /** The grid's font size in sp, or "default". */
    public static String conf_get_TableFontSize(Context ctx) {
        return prefs(ctx).getString("TableFontSize", "default");
    }

    /** Extra width in pixels added to every grid column. */
    public static String conf_get_TableColExtWidth(Context ctx) {
        return prefs(ctx).getString("TableColExtWidth", "0");
    }

    public static boolean conf_get_AutoSearch(Context ctx) {
        // The flag is stored as text. Only the exact string "true" counts as on, and any other
        // stored text reads as off.
        return prefs(ctx).getString("AutoSearch", "true").equals("true");
    }

    public static void conf_set_AutoSearch(String on, Context ctx) {
        prefs(ctx).edit().putString("AutoSearch", on).apply();
    }

    /** The light edition, unless the pro edition's package is installed on the device. */
    public static boolean isLightVersion(Context ctx) {
        try {
            // Only whether the lookup throws matters; the returned package info is ignored.
            ctx.getPackageManager().getPackageInfo(ctx.getString(R.string.pro_pkg_name), 0);
            return false;
        } catch (PackageManager.NameNotFoundException ex) {
            return true;
        }
    }

    public static void showLightMessageBox(final Activity a) {
        new AlertDialog.Builder(a)
                .setTitle("Pro edition")
                .setMessage("This action is available in the pro edition. Do you want to open its store page?")
                .setPositiveButton("Open store", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openInPlayStore(a.getString(R.string.pro_pkg_name), a.getApplicationContext());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static void openInPlayStore(String pkg, Context ctx) {
        // The market: URI asks the device's app store to show the page for pkg. If no app handles
        // it, the catch shows a toast.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // Needed because callers may pass an application context, which can only start an activity
        // in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, "No app store found", Toast.LENGTH_LONG).show();
        }
    }

    /** Shows a message with an OK button; closeOnOk finishes the activity on OK. */
    public static void msgbox(String title, String msg, final Activity a, final boolean closeOnOk) {
        new AlertDialog.Builder(a).setTitle(title).setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (closeOnOk) a.finish();
                    }
                }).show();
    }

    /** Disables the view for a second so that a double tap opens one screen. */
    public static void avoidDoubleClicks(final View v) {
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            public void run() {
                v.setEnabled(true);
            }
        }, 1000);
    }

    public static int getTextWidth(String text, Paint paint) {
        // Rounded up, so a measured width of 10.2 px becomes 11 and the text is not clipped.
        return (int) Math.ceil(paint.measureText(text));
    }

    public static String getCursorWindowSuggestion(String err) {
        return "Error encountered- " + err + ". Please go to settings and set appropriate cursor window size.";
    }

    public static String stringToHex(String s) {
        StringBuilder sb = new StringBuilder();
        // Uses the platform default charset and writes two lowercase hex digits per byte, so "A"
        // gives "41". A negative byte still gives two digits, because %x formats a Byte as
        // unsigned.
        for (byte b : s.getBytes()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static String getAppTag(Context ctx) {
        return ctx.getString(R.string.app_name).replace(" ", "");
    }

    public static String getMyPublicPictureDir(String tag) {
        // This is a subfolder named by tag inside the shared Pictures folder. Nothing is created
        // here.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + tag;
    }

    public static void createMyPublicPictureDir(String tag) {
        // mkdirs returns false when the folder already exists. The result is ignored, so calling
        // this again is harmless.
        new File(getMyPublicPictureDir(tag)).mkdirs();
    }

    public static void writeFileDataAsBytes(byte[] data, String path) {
        // Replaces any file at path. Try-with-resources closes the stream even when write throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (Exception ex) {
        }
    }

    /** Hands the text to the user's mail app. */
    public static void sendEmail(String text, Activity a) {
        // SENDTO with a bare mailto: URI limits the choice to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Error report");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            a.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(a, "No mail app found", Toast.LENGTH_LONG).show();
        }
    }

    /** The app's private data folder, or "" when there is none. */
    public static String getAppDataFolder(Context ctx) {
        File dir = ctx.getFilesDir();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static String getTimeString(int hour, int minute, int second) {
        // For example, 9, 5, 0 gives "09:05:00", the form SqliteBootReceiver splits on colons.
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    public static String getDateString(int day, int month, int year) {
        // The month is written as passed. SqliteBootReceiver.setAlarm subtracts 1 when it reads
        // the month back, so callers pass it starting from 1. The year is padded to four digits,
        // so 5, 3, 999 gives "05-03-0999".
        return String.format("%02d-%02d-%04d", day, month, year);
    }

    /** The value of the first "key=value" row for key, or def. */
    public static String getItemValue(ArrayList<String> rows, String key, String def) {
        for (String row : rows) {
            // Matching the prefix key= stops sep from matching a row such as sep2=x. Only the key
            // and its first = are stripped, so for key query the row query=select 1=1 gives
            // "select 1=1".
            if (row.startsWith(key + "=")) return row.substring(key.length() + 1);
        }
        return def;
    }

    /** The lines of a file; an empty list when it cannot be read. */
    public static ArrayList<String> readLines(String path) {
        ArrayList<String> rows = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            // readLine strips each line ending, so a file written by addLines reads back as the
            // same rows.
            for (String line = br.readLine(); line != null; line = br.readLine()) rows.add(line);
        } catch (Exception ex) {
        }
        return rows;
    }

    /** Writes the lines to path, making its folder; 1 on success, 0 on failure. */
    public static int addLines(String path, ArrayList<String> rows) {
        // The parent folder is created first, so a new folder needs no separate setup. FileWriter
        // then truncates any existing file.
        new File(path).getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(path)) {
            for (String row : rows) w.write(row + "\n");
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /** The import settings kept at path, with defaults for what it lacks. */
    public static settingconfImp1 getGenConfImport(String path) {
        // A missing file reads as no rows, so every field keeps its default from settingconfImp1.
        ArrayList<String> rows = readLines(path);
        settingconfImp1 conf = new settingconfImp1();
        conf.lastfilepath = getItemValue(rows, "lastfilepath", conf.lastfilepath);
        conf.headers = getItemValue(rows, "headers", conf.headers);
        conf.fieldsep = getItemValue(rows, "fieldsep", conf.fieldsep);
        conf.txtenclosedby = getItemValue(rows, "txtenclosedby", conf.txtenclosedby);
        return conf;
    }

    public static int addGenConfImp1(settingconfImp1 conf, String path) {
        ArrayList<String> rows = new ArrayList<>();
        rows.add("lastfilepath=" + conf.lastfilepath);
        rows.add("headers=" + conf.headers);
        rows.add("fieldsep=" + conf.fieldsep);
        rows.add("txtenclosedby=" + conf.txtenclosedby);
        // Writes the same four keys getGenConfImport reads, so the settings make the round trip.
        return addLines(path, rows);
    }

    /** Sets the job's alarm at dt (month 0-based), repeating every interval ms when above 0. */
    public static void SetAlarm(Context ctx, long interval, DateTimeMy dt, SchedulerObject obj) {
        Calendar cal = Calendar.getInstance();
        // Calendar.set replaces the fields down to seconds and leaves the milliseconds of the
        // current time in place.
        cal.set(dt.iYear, dt.iMonth, dt.iDay, dt.iHr, dt.iMin, dt.iSec);
        Intent intent = new Intent(ctx, SqliteBootReceiver.class);
        intent.putExtra("name", obj.name);
        // sid is the request code, and parseInt throws on a non-numeric sid. Reusing a sid with
        // FLAG_UPDATE_CURRENT returns the same PendingIntent, so the new alarm replaces that job's
        // old one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, Integer.parseInt(obj.sid), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast. The
        // system may batch setRepeating's later firings, so they are not exact.
        if (interval > 0) am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pi);
        else am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }
}
