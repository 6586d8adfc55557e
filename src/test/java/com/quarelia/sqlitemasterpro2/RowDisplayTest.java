/*
 * Tests for row editing from TableDisplay: updating rows with and without a primary key, setting
 * NULL, deleting, inserting, the read-only row of a view, blob export and the static
 * RowDisplayForUpdate.where builder. Each test starts TableDisplay for one item of a fresh
 * database and reads cells from the tblRows grid, where data rows start at child 2. Edits go
 * through RowDisplayForUpdate or RowDisplayForInsert. save() and back() check the result and hand
 * it back to the grid so it redraws.
 */
package com.quarelia.sqlitemasterpro2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dundastech.sqlitemasterlight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Editing, deleting and inserting a row from TableDisplay, and exporting a blob. */
@RunWith(RobolectricTestRunner.class)
public class RowDisplayTest {
    String db;

    @Before
    public void makeDb() {
        // pets has no key and two Rex rows that differ only in owner. logs has three fully
        // identical rows. Both test how a row is found when no key identifies it.
        db = TestDb.make("rows.db", "create table people(id integer primary key, name text, age integer)",
                "insert into people values (1, 'Ann', 31), (2, 'Bob', 45)",
                "create table pets(name text, owner integer, tag)",
                "insert into pets values ('Rex', null, 5), ('Rex', 2, 5)",
                "create view adults as select name from people",
                "create table files(name text, data blob)", "insert into files values ('a', x'000102')",
                "create table logs(msg text, level real, extra)",
                "insert into logs values ('boot', 0.000123456789, 'x'), ('boot', 0.000123456789, 'x'),"
                        + " ('boot', 0.000123456789, 'x')");
    }

    @After
    public void closeDb() {
        // No null check here, because every test opens a TableDisplay before this runs.
        SQLiteMaster.gdba.close();
        SQLiteMaster.gdba = null;
    }

    /**
     * Passes the same three extras, DBPATH, TBLNAME and ITEMTYPE, that the database list sends
     * when it opens an item.
     */
    TableDisplay open(String tbl, String type) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TableDisplay.class);
        i.putExtra("DBPATH", db);
        i.putExtra("TBLNAME", tbl);
        i.putExtra("ITEMTYPE", type);
        return TestDb.start(TableDisplay.class, i);
    }

    static LinearLayout grid(TableDisplay t) {
        return t.findViewById(R.id.tblRows);
    }

    static String cell(TableDisplay t, int row, int col) {
        // The first two children of tblRows come before the data rows, so data row 0 is child 2.
        return ((TextView) ((LinearLayout) grid(t).getChildAt(row + 2)).getChildAt(col)).getText().toString();
    }

    /** Taps the row's cell in column col until the update screen opens. */
    static RowDisplayForUpdate edit(TableDisplay t, int row, int col) {
        View cell = ((LinearLayout) grid(t).getChildAt(row + 2)).getChildAt(col);
        // The first tap selects the row if it is not already current_selection. The second tap
        // opens the update screen.
        if (t.current_selection != row) cell.performClick();
        cell.performClick();
        return TestDb.next(t, RowDisplayForUpdate.class);
    }

    static View line(Activity r, int col, int id) {
        // llRowColumns has one child per column. The view with the given id is looked up inside
        // that column's child.
        return ((LinearLayout) r.findViewById(R.id.llRowColumns)).getChildAt(col).findViewById(id);
    }

    static void set(Activity r, int col, String value) {
        ((EditText) line(r, col, R.id.edtRowColValue)).setText(value);
    }

    /** Saves, checks the screen closed with RESULT_OK and hands its result to the grid. */
    static void save(TableDisplay t, Activity r) {
        r.findViewById(R.id.txtRowSave).performClick();
        // Saving must close the screen with RESULT_OK, like any other finished edit.
        back(t, r);
    }

    static void back(TableDisplay t, Activity r) {
        TestDb.idle();
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        // Passes the result to TableDisplay as if the screen had returned, so the grid reloads
        // before cells are read.
        shadowOf(t).receiveResult(r.getIntent(), Activity.RESULT_OK, shadowOf(r).getResultIntent());
    }

    @Test
    public void editsRowsWithAndWithoutPrimaryKey() {
        TableDisplay t = open("people", "table");
        RowDisplayForUpdate r = edit(t, 1, 1);
        set(r, 2, "46");
        save(t, r);
        assertEquals("46", cell(t, 1, 2));
        // Only Bob's age changes, because the update is matched on the primary key.
        assertEquals("31", cell(t, 0, 2));

        t = open("pets", "table");
        r = edit(t, 0, 0);
        set(r, 0, "Max");
        save(t, r);
        assertEquals("Max", cell(t, 0, 0));
        // Without a key, only the first Rex (owner null) is renamed. The second Rex with owner 2
        // stays.
        assertEquals("Rex", cell(t, 1, 0));
    }

    @Test
    public void setsValueToNull() {
        TableDisplay t = open("people", "table");
        RowDisplayForUpdate r = edit(t, 0, 2);
        line(r, 2, R.id.chkRowColNull).performClick();
        save(t, r);
        // A NULL value is drawn in the grid as the text "null".
        assertEquals("null", cell(t, 0, 2));
    }

    @Test
    public void deletesRow() {
        TableDisplay t = open("pets", "table");
        RowDisplayForUpdate r = edit(t, 1, 0);
        r.findViewById(R.id.txtRowDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(t, r);
        // With one pet left, the grid holds two leading children plus one data row.
        assertEquals(3, grid(t).getChildCount());
        assertEquals("null", cell(t, 0, 1));
    }

    @Test
    public void insertsRowAndRefusesDuplicateKey() {
        TableDisplay t = open("people", "table");
        t.findViewById(R.id.cardfab_add_newrow).performClick();
        RowDisplayForInsert r = TestDb.next(t, RowDisplayForInsert.class);
        set(r, 0, "3");
        set(r, 1, "Cy");
        line(r, 2, R.id.chkRowColNull).performClick();
        save(t, r);
        // The inserted row appears as the third data row, index 2.
        assertEquals("Cy", cell(t, 2, 1));
        assertEquals("null", cell(t, 2, 2));

        t.findViewById(R.id.cardfab_add_newrow).performClick();
        r = TestDb.next(t, RowDisplayForInsert.class);
        set(r, 0, "1");
        r.findViewById(R.id.txtRowSave).performClick();
        // A duplicate key shows the SQLite error in a toast and keeps the insert screen open.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("UNIQUE constraint failed"));
        assertFalse(r.isFinishing());
    }

    @Test
    public void viewRowIsReadOnly() {
        TableDisplay t = open("adults", "view");
        // For a view, the edit card opens the update screen directly for the current row.
        t.findViewById(R.id.llTblDisplayEdit).performClick();
        RowDisplayForUpdate r = TestDb.next(t, RowDisplayForUpdate.class);
        assertEquals("Ann", ((EditText) line(r, 0, R.id.edtRowColValue)).getText().toString());
        assertFalse(line(r, 0, R.id.edtRowColValue).isEnabled());
        assertFalse(line(r, 0, R.id.chkRowColNull).isEnabled());
        assertEquals(View.GONE, r.findViewById(R.id.txtRowSave).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.txtRowDelete).getVisibility());
    }

    @Test
    public void exportsBlobUnderTypedName() throws Exception {
        TableDisplay t = open("files", "table");
        RowDisplayForUpdate r = edit(t, 0, 1);
        // The text column has no export/open button. The blob column in column 1 has one.
        assertEquals(View.GONE, line(r, 0, R.id.txtRowExportOpen).getVisibility());
        line(r, 1, R.id.txtRowExportOpen).performClick();
        TestDb.idle();
        Dialog d = ((DisplayBlobExportFileName) r.getFragmentManager().findFragmentByTag("blobexport")).getDialog();
        d.findViewById(R.id.txtBlobExport).performClick();
        // An empty name is refused with a toast, and the dialog stays open.
        assertEquals("Empty database name!", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        ((EditText) d.findViewById(R.id.edtBlobNewFileName)).setText("blob.bin");
        d.findViewById(R.id.txtBlobExport).performClick();
        File out = new File(Environment.getExternalStorageDirectory(), "blob.bin");
        // The file holds the blob's raw bytes. The app then starts an ACTION_VIEW intent on that
        // file's path.
        assertArrayEquals(new byte[]{0, 1, 2}, Files.readAllBytes(out.toPath()));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(out.getPath(), view.getData().getPath());
    }

    @Test
    public void whereFindsRowByKeyOrByAllNonBlobValues() {
        ArrayList<String> args = new ArrayList<>();
        // With a key list, only the key column is matched. The clause is "id" = ? with the single
        // argument 7.
        assertEquals("\"id\" = ?", RowDisplayForUpdate.where(list("id", "name"), list(1, 3), list("7", "Ann"),
                list(0, 0), list("id"), args));
        assertEquals(list("7"), args);

        args.clear();
        // With no keys, column names are double-quoted with inner quotes doubled (a"b becomes
        // "a""b"). The column flagged 1 in the fourth list becomes "is null" with no argument, tag
        // is compared as text through a cast, and pic is left out. That leaves the arguments Rex
        // and 5.
        assertEquals("\"a\"\"b\" = ? and \"owner\" is null and cast(\"tag\" as text) = ?",
                RowDisplayForUpdate.where(list("a\"b", "owner", "tag", "pic"), list(3, 1, 0, 4),
                        list("Rex", "", "5", "/x"), list(0, 1, 0, 0), new ArrayList<String>(), args));
        assertEquals(list("Rex", "5"), args);
        // When every column is left out, the clause is "0", which matches no row.
        assertEquals("0", RowDisplayForUpdate.where(list("pic"), list(4), list("/x"), list(0),
                new ArrayList<String>(), args));

        TableDisplay t = open("people", "table");
        RowDisplayForUpdate r = edit(t, 0, 1);
        // Deletes the row behind the open update screen. The save then matches nothing, reports it
        // and stays open.
        SQLiteMaster.gdba.getDb().execSQL("delete from people where id = 1");
        set(r, 1, "Al");
        r.findViewById(R.id.txtRowSave).performClick();
        assertEquals("No row matched", ShadowToast.getTextOfLatestToast());
        assertFalse(r.isFinishing());

        t = open("logs", "table");
        r = edit(t, 2, 0);
        r.findViewById(R.id.txtRowDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(t, r);
        // Deleting one of three identical log rows leaves two data rows, so exactly one was
        // removed.
        assertEquals(4, grid(t).getChildCount());
        r = edit(t, 1, 0);
        // The real value is shown in full, and matching on it still finds the row when saving.
        assertEquals("0.000123456789", ((EditText) line(r, 1, R.id.edtRowColValue)).getText().toString());
        set(r, 0, "halt");
        save(t, r);
        assertEquals("halt", cell(t, 0, 0));
        // Only one of the two identical rows changes to halt. The other still reads boot.
        assertEquals("boot", cell(t, 1, 0));
    }

    @SafeVarargs
    static <T> ArrayList<T> list(T... items) {
        // Returns a new, mutable ArrayList holding the given items, which the where tests pass in
        // and clear.
        return new ArrayList<>(Arrays.asList(items));
    }
}
