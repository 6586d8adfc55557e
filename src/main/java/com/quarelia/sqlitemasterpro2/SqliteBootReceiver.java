/*
 * Each job is a key=value text file named after the job with a .sch ending. setAlarm parses one
 * such file and arms an alarm through Utils.SetAlarm, and that alarm's intent carries the job name
 * back to this receiver. When the alarm fires, onReceive sees the name extra and reloads the same
 * file. runExport then reruns the job's query against its database and writes the rows out as
 * delimited text.
 */
package com.quarelia.sqlitemasterpro2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Sets the alarms of the stored export jobs again after a boot, and runs a job (its .sch file in
 * the app's schedules folder) when its alarm fires.
 */
public class SqliteBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The trailing slash lets a job name be appended directly.
        String dir = Utils.getAppDataFolder(ctx) + "/schedules/";
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            File[] files = new File(dir).listFiles();
            // listFiles gives null when the folder is missing or unreadable, and the loop
            // condition turns that into no work.
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                // The file name without ".sch" is the job name. It becomes the alarm's name extra,
                // and so it names the file read when the alarm fires.
                if (name.endsWith(".sch")) setAlarm(ctx, name.substring(0, name.length() - 4), Utils.readLines(files[i].getPath()));
            }
        } else if (intent.getStringExtra("name") != null) {
            // An unreadable file gives an empty list, so every setting below falls back to its
            // default.
            runExport(ctx, Utils.readLines(dir + intent.getStringExtra("name") + ".sch"));
        }
    }

    /** A one-off job whose time has passed is not set again. */
    static void setAlarm(Context ctx, String name, ArrayList<String> rows) {
        try {
            // The date is read as day-month-year and the time as hour:minute:second, the forms
            // Utils.getDateString and getTimeString write. A missing part or a non-number throws,
            // and the catch skips the job.
            String[] d = Utils.getItemValue(rows, "date", "").split("-");
            String[] t = Utils.getItemValue(rows, "time", "").split(":");
            DateTimeMy dt = new DateTimeMy();
            dt.iDay = Integer.parseInt(d[0]);
            // Calendar months start at 0, so a stored month of 03 becomes 2.
            dt.iMonth = Integer.parseInt(d[1]) - 1;
            dt.iYear = Integer.parseInt(d[2]);
            dt.iHr = Integer.parseInt(t[0]);
            dt.iMin = Integer.parseInt(t[1]);
            dt.iSec = Integer.parseInt(t[2]);
            long interval = Long.parseLong(Utils.getItemValue(rows, "interval", "0"));
            Calendar cal = Calendar.getInstance();
            cal.set(dt.iYear, dt.iMonth, dt.iDay, dt.iHr, dt.iMin, dt.iSec);
            // A repeating job is armed again even when its start lies in the past. AlarmManager
            // then fires the first run at once.
            if (interval == 0 && cal.getTimeInMillis() < System.currentTimeMillis()) return;
            SchedulerObject obj = new SchedulerObject();
            obj.name = name;
            // sid becomes the PendingIntent request code, so arming a job again replaces its
            // earlier alarm.
            obj.sid = Utils.getItemValue(rows, "sid", "0");
            Utils.SetAlarm(ctx, interval, dt, obj);
        } catch (Exception ex) {
        }
    }

    /** The job's query written as ExportDataF writes it; a query with no rows writes nothing. */
    static void runExport(Context ctx, ArrayList<String> rows) {
        String sep = Utils.getItemValue(rows, "sep", ",");
        // A tab separator is stored as the two characters backslash and t, and is turned back into
        // a real tab here.
        if (sep.equals("\\t")) sep = "\t";
        String enclosedby = Utils.getItemValue(rows, "enclosedby", "");
        AnyDBAdapter dba = new AnyDBAdapter(ctx);
        try {
            dba.open(Utils.getItemValue(rows, "database", ""));
            Cursor cursor = dba.ExecuteSQLSelectReturnCursor(Utils.getItemValue(rows, "query", ""),
                    Utils.conf_get_CursorWindowSizeInt(ctx));
            int nrows = cursor.getCount();
            if (nrows > 0) {
                // Only appendtoexportfile=yes opens the file in append mode. Any other value
                // truncates it.
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(Utils.getItemValue(rows, "exportfile", ""),
                        Utils.getItemValue(rows, "appendtoexportfile", "").equals("yes")));
                // Rows are fetched a page at a time, asking GetDataFromCursor for start to start +
                // 4999. For example, 12000 rows give page starts 0, 5000 and 10000.
                for (int start = 0; start < nrows; start += 5000) {
                    SQLResults res = dba.GetDataFromCursor(cursor, start, start + 4999);
                    // The header is taken from the first page's column names, so it is written
                    // once.
                    if (start == 0 && Utils.getItemValue(rows, "addcolheader", "").equals("yes")) {
                        osw.append(TextUtils.join(sep, res.columns)).append("\n");
                    }
                    for (int r = 0; r < res.rowNew.size(); r++) {
                        for (int c = 0; c < res.columns.size(); c++) {
                            // There is no separator before the first column and one between each
                            // pair of columns.
                            osw.append(c == 0 ? "" : sep).append(ExportData.exportValue(res, r, c, sep, enclosedby));
                        }
                        osw.append("\n");
                    }
                }
                osw.close();
            }
            cursor.close();
        } catch (Exception ex) {
        } finally {
            // The database is closed whether or not the export succeeded.
            dba.close();
        }
    }
}
