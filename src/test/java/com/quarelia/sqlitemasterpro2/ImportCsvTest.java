/*
 * Tests for DisplayImportFile, opened for table t from the database list's row popup or from the
 * bottom sheet. Each test writes a text file to external storage, picks it in DisplayFileExplorer
 * and types the separator, quote and header settings. It then taps OK and checks the status dialog
 * and the table contents. Table t starts with one row and a NOT NULL note column, and rows() dumps
 * it through SQLite's quote() so that NULL and empty text look different.
 */
package com.quarelia.sqlitemasterpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dundastech.sqlitemasterlight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** DisplayImportFile opened from the database list, importing files picked in the file picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportCsvTest {
    String db;
    /**
     * Set by open() so a test can hand the import screen's result back to the list screen.
     */
    DataBaseDisplay screen;

    @Before
    public void setUp() {
        // The NOT NULL note column gives the failed-insert test a constraint to break.
        db = TestDb.make("imp.db", "create table t(name text, qty integer, note text not null)", "insert into t values ('old', 1, 'x')");
    }

    @After
    public void tearDown() {
        // Closes and clears the shared static connection so each test's database is opened fresh.
        if (SQLiteMaster.gdba != null) SQLiteMaster.gdba.close();
        SQLiteMaster.gdba = null;
    }

    /** The import screen for t, from the row's popup menu, or from the bottom sheet. */
    DisplayImportFile open(boolean pro, boolean sheet) {
        screen = TestDb.start(DataBaseDisplay.class, new Intent(RuntimeEnvironment.getApplication(), DataBaseDisplay.class).putExtra("DBPATH", db));
        if (pro) TestDb.installPro(screen);
        // The sheet path uses the bottom sheet's import row. The other path uses the first list
        // row's more icon and the importCSV popup item.
        if (sheet) {
            screen.findViewById(R.id.dbdisplay_imagemoreitems).performClick();
            TestDb.idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.bsImportCSV).performClick();
        } else {
            ListView list = screen.findViewById(R.id.listDatabaseTableExplorer);
            list.getChildAt(0).findViewById(R.id.imgDbItemMore).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.importCSV, 0);
        }
        return TestDb.next(screen, DisplayImportFile.class);
    }

    /** Writes the file, picks it in the file picker and types the settings. */
    static void pick(DisplayImportFile imp, String name, String text, boolean headers, String sep, String quote) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // The file is written as UTF-8 into the storage root, where the picker lists it.
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        imp.findViewById(R.id.imgImportFolderPicker).performClick();
        DisplayFileExplorer fx = TestDb.next(imp, DisplayFileExplorer.class);
        ListView files = fx.findViewById(R.id.listFXExplorer);
        // Finds the file's row by name through the picker's adapter, so the test does not depend
        // on list order.
        int row = ((FilePickerAdapter) files.getAdapter()).getPosition(name);
        files.performItemClick(null, row, row);
        // Returns the picker's result to the import screen, using the picker's own intent as the
        // request.
        shadowOf(imp).receiveResult(fx.getIntent(), shadowOf(fx).getResultCode(), shadowOf(fx).getResultIntent());
        ((CheckBox) imp.findViewById(R.id.chk_ImportIgnoreColumnHeaders)).setChecked(headers);
        ((EditText) imp.findViewById(R.id.edtImportFieldSeperator)).setText(sep);
        ((EditText) imp.findViewById(R.id.edtQuoteChar)).setText(quote);
    }

    /** Clicks the OK card; the import's status dialog, if one opened. */
    static AlertDialog ok(DisplayImportFile imp) {
        // A new status dialog is detected by comparing identity with the dialog that was newest
        // before the click. null therefore means the click only showed a toast or did nothing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        imp.findViewById(R.id.cardImportOK).performClick();
        TestDb.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == before ? null : d;
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        TestDb.idle();
    }

    static String msg(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static String rows() {
        // quote() prints text in single quotes, NULL as bare NULL and integers bare, with rows in
        // rowid order. For example, the seed row becomes 'old'|1|'x';.
        Cursor c = SQLiteMaster.gdba.getDb().rawQuery("select quote(name) || '|' || quote(qty) || '|' || quote(note) from t order by rowid", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(";");
        c.close();
        return sb.toString();
    }

    @Test
    public void importsQuotedCsvWithHeaderAndShowsItOnTheGrid() throws Exception {
        DisplayImportFile imp = open(true, false);
        pick(imp, "a.csv", "name,qty,note\n\"Smith, J\",2,\"a,b\"\n", true, ",", "\"");
        // The preview shows the file's first line as it stands, header included.
        assertEquals("name,qty,note", ((TextView) imp.findViewById(R.id.txt_importdatacontent1)).getText().toString());
        AlertDialog d = ok(imp);
        // Two lines are counted, the header and one data line. The quoted "Smith, J" and "a,b"
        // each stay as one field.
        assertTrue(msg(d), msg(d).startsWith("Parsed file and processed 2 lines."));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
        assertTrue(imp.isFinishing());
        // Feeds RESULT_OK back to the list screen before reopening the table. The grid is then
        // read from a freshly started TableDisplay.
        shadowOf(screen).receiveResult(imp.getIntent(), shadowOf(imp).getResultCode(), null);

        ListView list = screen.findViewById(R.id.listDatabaseTableExplorer);
        list.performItemClick(list.getChildAt(0), 0, 0);
        TableDisplay grid = TestDb.next(screen, TableDisplay.class);
        LinearLayout rows = grid.findViewById(R.id.tblRows);
        // The grid's first data row is child 2, so child 3 is the second row, the one just
        // imported.
        LinearLayout added = (LinearLayout) rows.getChildAt(3);
        assertEquals("Smith, J", ((TextView) added.getChildAt(0)).getText().toString());
        assertEquals("a,b", ((TextView) added.getChildAt(2)).getText().toString());
    }

    @Test
    public void importsTabSeparatedFileWithEmptyFields() throws Exception {
        DisplayImportFile imp = open(true, false);
        // The two characters backslash and t mean a tab separator. Empty fields are loaded
        // differently by column, as the expected rows below show.
        pick(imp, "b.txt", "Ann\t\t\n\t5\tok\n", false, "\\t", "'");
        press(ok(imp), AlertDialog.BUTTON_POSITIVE);
        // Worked example: "Ann<tab><tab>" becomes name 'Ann', qty NULL and note empty text, and
        // "<tab>5<tab>ok" gives an empty name. An empty field therefore goes in as NULL in qty but
        // as empty text in the text columns.
        assertEquals("'old'|1|'x';'Ann'|NULL|'';''|5|'ok';", rows());
    }

    @Test
    public void tooLongLineStopsWithItsLineAndCancelLeavesTheTable() throws Exception {
        DisplayImportFile imp = open(true, false);
        pick(imp, "c.csv", "name,qty,note\nA,1,a\nB,2,b,extra\nC,3,c\n", true, ",", "\"");
        AlertDialog d = ok(imp);
        assertTrue(msg(d), msg(d).contains("Fix the error at line 3:[B, 2, b, extra]"));
        // The back key does not dismiss the status dialog.
        d.onBackPressed();
        assertTrue(d.isShowing());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Import canceled!", ShadowToast.getTextOfLatestToast());
        // Even the valid line A is absent after cancel, so nothing from the file is kept.
        assertEquals("'old'|1|'x';", rows());
    }

    @Test
    public void refusesEmptyFileSeparatorOrQuoteAndFailedInserts() throws Exception {
        DisplayImportFile imp = open(true, false);
        // No file chosen yet: only a toast appears and no status dialog opens.
        assertNull(ok(imp));
        assertEquals("Empty file name was given!", ShadowToast.getTextOfLatestToast());
        pick(imp, "d.csv", "A,1,a\nB,2\n", false, ",", "\"");
        // Each row holds a separator, a quote char and the toast it must produce. Only ' or " is
        // accepted as the quote char.
        String[][] refused = {{"", "\"", "Field separator can not be empty!"}, {",", "", "Quote char can not be empty!"},
                {",", "x", "Quote char can only be ' or \"!"}};
        for (String[] r : refused) {
            ((EditText) imp.findViewById(R.id.edtImportFieldSeperator)).setText(r[0]);
            ((EditText) imp.findViewById(R.id.edtQuoteChar)).setText(r[1]);
            assertNull(ok(imp));
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        ((EditText) imp.findViewById(R.id.edtQuoteChar)).setText("'");
        AlertDialog d = ok(imp);
        assertTrue(msg(d), msg(d).contains("NOT NULL constraint failed") && msg(d).contains("line 2:[B, 2]"));
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("'old'|1|'x';", rows());
    }

    @Test
    public void settingsComeBackWhenTheScreenOpensAgain() throws Exception {
        DisplayImportFile imp = open(true, false);
        // Defaults on first opening: the header box is checked, the separator is a comma and the
        // quote is a double quote.
        assertTrue(((CheckBox) imp.findViewById(R.id.chk_ImportIgnoreColumnHeaders)).isChecked());
        assertEquals(",", ((EditText) imp.findViewById(R.id.edtImportFieldSeperator)).getText().toString());
        assertEquals("\"", ((EditText) imp.findViewById(R.id.edtQuoteChar)).getText().toString());
        pick(imp, "e.txt", "Z\t9\tz\n", false, "\\t", "'");
        press(ok(imp), AlertDialog.BUTTON_NEGATIVE);
        imp.onBackPressed();

        // Reopening, this time from the sheet, restores the last file, its preview line and the
        // settings exactly as typed, including the backslash-t text.
        imp = open(true, true);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "e.txt").getPath(), ((TextView) imp.findViewById(R.id.txtFileCSVImport)).getText().toString());
        assertEquals("Z\t9\tz", ((TextView) imp.findViewById(R.id.txt_importdatacontent1)).getText().toString());
        assertTrue(!((CheckBox) imp.findViewById(R.id.chk_ImportIgnoreColumnHeaders)).isChecked());
        assertEquals("\\t", ((EditText) imp.findViewById(R.id.edtImportFieldSeperator)).getText().toString());
        assertEquals("'", ((EditText) imp.findViewById(R.id.edtQuoteChar)).getText().toString());
    }

    @Test
    public void lightEditionShowsTheLightMessageAndImportsNothing() throws Exception {
        DisplayImportFile imp = open(false, true);
        pick(imp, "f.csv", "A,1,a\n", false, ",", "\"");
        AlertDialog d = ok(imp);
        // The light edition answers OK with a dialog titled "Pro edition" and imports nothing.
        assertEquals("Pro edition", shadowOf(d).getTitle().toString());
        assertEquals("'old'|1|'x';", rows());
    }

    @Test
    public void helpCardSpringsTheHelpPanelIntoView() {
        DisplayImportFile imp = open(true, false);
        View help = imp.findViewById(R.id.llImportHelp);
        imp.findViewById(R.id.cardImportHelp).performClick();
        // Runs main-looper tasks one at a time, at most 50, and stops as soon as the panel becomes
        // visible, so the start of the animation can be checked.
        for (int i = 0; i < 50 && help.getVisibility() != View.VISIBLE; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, help.getVisibility());
        // The panel first appears shifted along X by the screen height in pixels, within a
        // tolerance of 1.
        assertEquals(imp.getResources().getDisplayMetrics().heightPixels, help.getTranslationX(), 1);
        TestDb.idle();
        // Once all queued work has run, the panel has slid back to a translation of 0.
        assertEquals(0, help.getTranslationX(), 1);
    }
}
