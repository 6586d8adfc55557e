/*
 * Tests for ExportData, reached from DataBaseDisplay's bottom sheet or from TableDisplay's export
 * icon. They cover CSV files written to external storage and exports scheduled through
 * AlarmManager. open() and dbScreen() navigate to the screen, export() types a target path and
 * taps the export card, and message() and ok() read and confirm the latest alert dialog.
 * watchCursor() swaps the static SQLiteMaster.gdba for a wrapper that records the query cursor, so
 * tests can check that the export closes it. The expected format has a header of column names,
 * text in double quotes with the separator and the quote backslash-escaped, bare numbers, and
 * empty fields for blobs and nulls.
 */
package com.quarelia.sqlitemasterpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.dundastech.sqlitemasterlight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** ExportData, opened from the database list or TableDisplay: exports now and scheduled exports. */
@RunWith(RobolectricTestRunner.class)
public class ExportDataTest {
    /**
     * Table with an integer, a text and a blob column. The blob column checks that blob values are
     * written as empty fields.
     */
    static final String ROWS = "create table t(id integer, name text, pic blob)";
    /**
     * Row 1's name holds a double quote, a comma and a tab (char(9)), and its blob has two bytes.
     * Row 2 has a null blob.
     */
    static final String INS = "insert into t values (1, 'a\"b,c' || char(9) || 'd', x'0102'), (2, 'x', null)";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every export in these tests writes to this file in the external storage root.
     */
    final String out = Environment.getExternalStorageDirectory() + "/out.csv";

    @After
    public void closeDb() {
        // Clears the shared connection after each test. This also closes the wrapper that
        // watchCursor may have installed, which shares the real db.
        if (SQLiteMaster.gdba != null) SQLiteMaster.gdba.close();
        SQLiteMaster.gdba = null;
    }

    static DataBaseDisplay dbScreen(String db, boolean pro) {
        DataBaseDisplay screen = TestDb.start(DataBaseDisplay.class,
                new Intent(RuntimeEnvironment.getApplication(), DataBaseDisplay.class).putExtra("DBPATH", db));
        // Without installPro the screen stays in the light edition, which the last test relies on.
        if (pro) TestDb.installPro(screen);
        return screen;
    }

    /** ExportData as the bottom sheet's export row opens it, for the first item of the list. */
    static ExportData open(String db, boolean pro) {
        DataBaseDisplay screen = dbScreen(db, pro);
        // The bottom sheet's export row exports the first list item, which is table t in these
        // databases.
        screen.findViewById(R.id.dbdisplay_imagemoreitems).performClick();
        TestDb.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bsExportCSV).performClick();
        TestDb.idle();
        return TestDb.next(screen, ExportData.class);
    }

    /**
     * Types the path and taps the export card. TestDb.idle is called afterwards so the dialogs and
     * file writes the click triggers are in place before the caller asserts.
     */
    static void export(ExportData e, String path) {
        ((EditText) e.findViewById(R.id.edtNewFileExportPath)).setText(path);
        e.findViewById(R.id.cardSQLExport).performClick();
        TestDb.idle();
    }

    static String message() {
        // Reads the newest alert dialog. It fails with a NullPointerException if no dialog has
        // been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDb.idle();
    }

    /** From now on, keeps the cursor that the export's query opens, to see that the export closes it. */
    static Cursor[] watchCursor() {
        // A one-element array lets the anonymous subclass store the cursor where the test can
        // still read it. Only the last cursor opened is kept.
        final Cursor[] made = new Cursor[1];
        // Must be called after the screen has opened the database, because it captures the adapter
        // that gdba currently holds.
        final AnyDBAdapter real = SQLiteMaster.gdba;
        SQLiteMaster.gdba = new AnyDBAdapter(RuntimeEnvironment.getApplication()) {
            @Override
            public Cursor ExecuteSQLSelectReturnCursor(String sql, int cursorWindowSize) {
                // Passes the query to the real adapter unchanged and keeps a reference to the
                // cursor it returns.
                return made[0] = real.ExecuteSQLSelectReturnCursor(sql, cursorWindowSize);
            }
        };
        // The wrapper is a new adapter. Copying real.db makes any other call on it use the same
        // open connection.
        SQLiteMaster.gdba.db = real.db;
        return made;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void exportsTableWithHeaderQuotingEscapingAndEmptyBlob() throws Exception {
        ExportData e = open(TestDb.make("t.db", ROWS, INS), true);
        Cursor[] query = watchCursor();
        export(e, out);
        // Worked example: the name a"b,c<tab>d is written as "a\"b\,c<tab>d". The quote and the
        // comma, which is the active separator, get a backslash, the tab stays as it is, and both
        // blobs become empty trailing fields.
        assertEquals("id,name,pic\n1,\"a\\\"b\\,c\td\",\n2,\"x\",\n", read(out));
        assertTrue(query[0].isClosed());
        // The success message starts with the row count and the path. Confirming it then finishes
        // the export screen.
        assertTrue(message().startsWith("Successfully exported 2 rows into " + out));
        ok();
        assertTrue(e.isFinishing());
    }

    @Test
    public void exportsRealValuesInFull() throws Exception {
        ExportData e = open(TestDb.make("m.db", "create table m(v real)",
                "insert into m values (1234567.891), (0.000123456789), (3.14159265358979)"), true);
        export(e, out);
        // Reals are expected in full decimal form. For example, 0.000123456789 must not come out
        // rounded or in exponent notation.
        assertEquals("v\n1234567.891\n0.000123456789\n3.14159265358979\n", read(out));
    }

    @Test
    public void exportsFilteredQueryFromTableDisplayWithTabNoHeader() throws Exception {
        DataBaseDisplay screen = dbScreen(TestDb.make("t.db", ROWS, INS), true);
        ListView list = screen.findViewById(R.id.listDatabaseTableExplorer);
        // Tapping row 0 of the database list opens TableDisplay for table t.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TableDisplay table = TestDb.next(screen, TableDisplay.class);
        ((EditText) table.findViewById(R.id.edttblfilter_val1)).setText("a");
        table.findViewById(R.id.tabledisplay_imageexport).performClick();
        ExportData e = TestDb.next(table, ExportData.class);
        ((EditText) e.findViewById(R.id.edtExportFieldSeperator)).setText("\\t");
        ((CheckBox) e.findViewById(R.id.chk_AddColumnHeaders)).setChecked(false);
        export(e, out);
        // With tab as the separator, the tab inside the name is escaped and the comma is not.
        // Escaping follows the chosen separator, and the header line is absent.
        assertEquals("1\t\"a\\\"b,c\\\td\"\t\n", read(out));
    }

    @Test
    public void existingFileAsksThenAppendsOrOverwrites() throws Exception {
        ExportData e = open(TestDb.make("t.db", ROWS, "insert into t values (7, 'x', null)"), true);
        Files.write(new File(out).toPath(), "old\n".getBytes());
        export(e, out);
        // The file is left untouched until the append prompt is confirmed.
        assertEquals("A file name " + out + " already exist, do you want to append data to it?", message());
        assertEquals("old\n", read(out));
        ok();
        // After confirming, the new header and row are added after the existing "old" line.
        assertEquals("old\nid,name,pic\n7,\"x\",\n", read(out));

        e.findViewById(R.id.llExportWriteOptions).performClick();
        // Choosing menu identifier 1 in the write-options popup switches the mode, so the next
        // export asks to overwrite.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        export(e, out);
        assertTrue(message().endsWith("do you want to overwrite it?"));
        ok();
        // Overwriting replaces the "old" line entirely.
        assertEquals("id,name,pic\n7,\"x\",\n", read(out));
    }

    @Test
    public void refusesEmptyNameFolderFromPickerAndNoRows() throws Exception {
        ExportData e = open(TestDb.make("e.db", "create table e(x)"), true);
        e.findViewById(R.id.imgExportFolderPicker).performClick();
        // The folder picker is started for a result. The test runs that intent in its own
        // DisplayFileExplorer instance.
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        DisplayFileExplorer picker = TestDb.start(DisplayFileExplorer.class, pick);
        picker.findViewById(R.id.cardFXOK).performClick();
        // Confirming the picker without choosing a file hands back the storage root with a
        // trailing slash as the export path.
        shadowOf(e).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String folder = Environment.getExternalStorageDirectory() + "/";
        assertEquals(folder, ((EditText) e.findViewById(R.id.edtNewFileExportPath)).getText().toString());
        e.findViewById(R.id.cardSQLExport).performClick();
        TestDb.idle();
        // A path that ends in a folder is refused with a message that starts with that folder.
        assertTrue(message().startsWith(folder + " is a folder."));
        export(e, "");
        assertEquals("Empty file name was given!", message());

        Cursor[] query = watchCursor();
        export(e, out);
        // An empty table gives a message that quotes the generated query "select *from [e];". The
        // cursor is still closed and no file is created.
        assertEquals("0 rows, No rows to export while executing query: select *from [e];", message());
        assertTrue(query[0].isClosed());
        assertFalse(new File(out).exists());
    }

    @Test
    public void exportsInChunksPast5000Rows() throws Exception {
        ExportData e = open(TestDb.make("n.db", "create table n(x integer)",
                "insert into n with recursive c(x) as (select 1 union all select x + 1 from c where x < 12001) select x from c"), true);
        ((CheckBox) e.findViewById(R.id.chk_AddColumnHeaders)).setChecked(false);
        export(e, out);
        StringBuilder want = new StringBuilder();
        for (int i = 1; i <= 12001; i++) want.append(i).append("\n");
        assertEquals(want.toString(), read(out));
    }

    /**
     * Opens the date dialog by tapping the date text, then the time dialog by tapping the time
     * text, and confirms each one. Calendar.MONTH is zero-based, as DatePickerDialog.updateDate
     * expects, so it is passed unchanged.
     */
    static void pickDateTime(ExportData e, Calendar at) {
        e.findViewById(R.id.textExpScheduleDate).performClick();
        TestDb.idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        e.findViewById(R.id.textExpScheduleTime).performClick();
        TestDb.idle();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        t.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        TestDb.idle();
    }

    @Test
    public void schedulesAJobItsAlarmRunsItAndABootSetsItAgain() throws Exception {
        ExportData e = open(TestDb.make("t.db", ROWS, INS), true);
        ((EditText) e.findViewById(R.id.edtNewFileExportPath)).setText(out);
        Calendar at = Calendar.getInstance();
        // Five minutes ahead, so the schedule is in the future and no export runs yet.
        at.add(Calendar.MINUTE, 5);
        pickDateTime(e, at);
        e.findViewById(R.id.llScheduleAnExport).performClick();
        TestDb.idle();
        ok();
        // The job is stored as one file under filesDir/schedules.
        File[] jobs = new File(app.getFilesDir(), "schedules").listFiles();
        assertEquals(1, jobs.length);
        String job = read(jobs[0].getPath());
        // The job file is expected to store the time as HH:MM:, the date through
        // Utils.getDateString with a one-based month (Calendar month plus 1), the query and the
        // export path.
        assertTrue(job, job.contains(String.format("\ntime=%02d:%02d:", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
                && job.contains("\ndate=" + Utils.getDateString(at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.MONTH) + 1, at.get(Calendar.YEAR))
                + "\n") && job.contains("\nquery=select *from [t];\n") && job.contains("\nexportfile=" + out + "\n"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Dividing by 60000 compares whole minutes since the epoch. A picked time of 12:05:37 and
        // a trigger of 12:05:00 give the same quotient.
        assertEquals(at.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
        assertFalse(new File(out).exists());
        // Scheduling also enables SqliteBootReceiver so alarms can be set again after a reboot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SqliteBootReceiver.class)));

        // Replaying the alarm's saved broadcast runs the export. It writes the same CSV as a
        // direct export.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        TestDb.idle();
        assertEquals("id,name,pic\n1,\"a\\\"b\\,c\td\",\n2,\"x\",\n", read(out));

        // Adds a second job file with id 1 whose date is moved into the past.
        Files.write(new File(jobs[0].getParent(), "sid=1.sch").toPath(), job.replaceFirst("sid=\\d+", "sid=1")
                .replaceAll("date=\\d\\d-\\d\\d-\\d+", "date=01-01-2020").getBytes());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        TestDb.idle();
        // After the boot broadcast exactly one alarm is expected, due at the same second as the
        // first. Of the two job files, only the one still in the future is armed again.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(alarm.triggerAtTime / 1000, alarms.peekNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void refusesAPastTime() throws Exception {
        ExportData e = open(TestDb.make("t.db", ROWS, INS), true);
        Calendar at = Calendar.getInstance();
        // One day back, so the chosen time is already past.
        at.add(Calendar.DAY_OF_MONTH, -1);
        pickDateTime(e, at);
        e.findViewById(R.id.llScheduleAnExport).performClick();
        TestDb.idle();
        assertEquals("Error: Please choose a date later than current time.", ShadowToast.getTextOfLatestToast());
        // A refused schedule does not even create the schedules folder.
        assertFalse(new File(app.getFilesDir(), "schedules").exists());
    }

    @Test
    public void withoutProExportAndScheduleShowTheLightMessage() {
        ExportData e = open(TestDb.make("t.db", ROWS, INS), false);
        export(e, out);
        assertTrue(message().startsWith("This action is available in the pro edition."));
        assertFalse(new File(out).exists());
        // Clearing earlier dialogs means message() can only pass if the schedule tap shows its own
        // pro-edition dialog, not the export's earlier one.
        ShadowAlertDialog.reset();
        e.findViewById(R.id.llScheduleAnExport).performClick();
        TestDb.idle();
        assertTrue(message().startsWith("This action is available in the pro edition."));
        assertFalse(new File(app.getFilesDir(), "schedules").exists());
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
