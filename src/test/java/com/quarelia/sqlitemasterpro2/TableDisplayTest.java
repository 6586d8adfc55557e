/*
 * Builds rows.db with a 250-row table t and a view v, opens one of them from the database list,
 * and checks the TableDisplay grid. The helpers idle the main looper before reading the info line,
 * which has the form total/first-last, so pending updates land first. Tests check paging in steps
 * of 100 rows, sorting from a header tap, filtering, copying a row, a blob thumbnail, the
 * read-error card, and what a view hides. tearDown closes the static cursor and database handle,
 * so each test starts with neither.
 */
package com.quarelia.sqlitemasterpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dundastech.sqlitemasterlight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The table data screen, opened from the database list on a table of 250 rows and a view over it. */
@RunWith(RobolectricTestRunner.class)
public class TableDisplayTest {
    /**
     * Hex of the bytes that row 1 stores in img, spliced into an x'...' literal.
     */
    static final String PNG = "89504e470d0a1a0a0000000d49484452000000240000002408020000006e620fcf0000002c49444154789cedcda10d00000803b09d8ec2f0345f204893faa67ace442693c96432994c2693c964b23fd902ee0bee7a17732c620000000049454e44ae426082";

    @After
    public void tearDown() {
        if (TableDisplay.g_cursor != null) TableDisplay.g_cursor.close();
        TableDisplay.g_cursor = null;
        if (SQLiteMaster.gdba != null) SQLiteMaster.gdba.close();
        SQLiteMaster.gdba = null;
    }

    /** Opens item row (0 the table t, 1 the view v) as the database list opens it. */
    static TableDisplay open(int row) {
        // Row i has id and n equal to i and r equal to i * 0.5; name is 'name' || i except row 2,
        // which is O'Brien; note is null and img is set only in row 1.
        String path = TestDb.make("rows.db",
                "create table t(id integer primary key, name text, n integer, r real, note text, img blob)",
                "with recursive s(i) as (select 1 union all select i + 1 from s where i < 250)"
                        + " insert into t select i, case i when 2 then 'O''Brien' else 'name' || i end, i, i * 0.5,"
                        + " case i when 1 then null else 'x' end, case i when 1 then x'" + PNG + "' end from s",
                "create view v as select id, name from t");
        DataBaseDisplay db = TestDb.start(DataBaseDisplay.class,
                new Intent(RuntimeEnvironment.getApplication(), DataBaseDisplay.class).putExtra("DBPATH", path));
        ListView list = db.findViewById(R.id.listDatabaseTableExplorer);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return TestDb.next(db, TableDisplay.class);
    }

    static String info(TableDisplay a) {
        TestDb.idle();
        // For example "250/101-200" means 250 rows in all, with rows 101 to 200 shown.
        return ((TextView) a.findViewById(R.id.tabledisplay_title_info)).getText().toString();
    }

    static ViewGroup grid(TableDisplay a) {
        return a.findViewById(R.id.tblRows);
    }

    /** The cell of a page row (0-based) and column. */
    static View cell(TableDisplay a, int row, int col) {
        // The first two children of the grid are not data rows: child 0 is the header that is
        // tapped to sort, and page rows start at child 2.
        return ((ViewGroup) grid(a).getChildAt(row + 2)).getChildAt(col);
    }

    static String text(TableDisplay a, int row, int col) {
        return ((TextView) cell(a, row, col)).getText().toString();
    }

    static String click(TableDisplay a, int id) {
        a.findViewById(id).performClick();
        return info(a);
    }

    static void pick(TableDisplay a, int layout, int item) {
        a.findViewById(layout).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    static String filter(TableDisplay a, String value) {
        ((EditText) a.findViewById(R.id.edttblfilter_val1)).setText(value);
        return info(a);
    }

    @Test
    public void pagesThroughTheTable() {
        TableDisplay a = open(0);
        assertEquals("250/1-100", info(a));
        // The 100 rows of a page plus the 2 leading children.
        assertEquals(102, grid(a).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardfab_add_newrow).getVisibility());
        assertEquals("250/101-200", click(a, R.id.llTblDisplayNext));
        assertEquals("101", text(a, 0, 0));
        assertEquals("250/201-250", click(a, R.id.llTblDisplayEnd));
        // The last page holds rows 201 to 250, which are 50 rows plus 2.
        assertEquals(52, grid(a).getChildCount());
        // Next on the last page stays where it is.
        assertEquals("250/201-250", click(a, R.id.llTblDisplayNext));
        assertEquals("250/101-200", click(a, R.id.llTblDisplayPrev));
        assertEquals("250/1-100", click(a, R.id.llTblDisplayBegin));
        assertEquals("1", text(a, 0, 0));
        assertEquals("null", text(a, 0, 4));
    }

    @Test
    public void headerTapSortsAscDescNone() {
        TableDisplay a = open(0);
        // Taps cycle ascending, descending, then none: O'Brien sorts before lower-case names,
        // name99 is highest descending because '9' is the largest first differing character, and
        // with no sort the id order puts name1 first.
        String[] firsts = {"O'Brien", "name99", "name1"};
        for (String first : firsts) {
            ((ViewGroup) grid(a).getChildAt(0)).getChildAt(1).performClick();
            assertEquals(first, text(a, 0, 1));
        }
        assertEquals("", a.orderbyState);
    }

    @Test
    public void filtersWithAutoSearchOnAndOff() {
        TableDisplay a = open(0);
        // Auto search is on at first, so typing filters at once; "name25" matches name25 and
        // name250.
        assertEquals("2/1-2", filter(a, "name25"));
        assertEquals("name250", text(a, 1, 1));
        assertEquals("250/1-100", click(a, R.id.imgTableFilterSearchClear1));

        // With auto search off, typed text does not filter until the search icon is tapped.
        a.findViewById(R.id.chkTableFilterSearchAuto).performClick();
        assertEquals("250/1-100", filter(a, "name25"));
        assertEquals("2/1-2", click(a, R.id.imgTableFilterSearch));
        assertEquals("250/1-100", click(a, R.id.imgTableFilterSearchClear1));
        assertEquals("", ((EditText) a.findViewById(R.id.edttblfilter_val1)).getText().toString());
    }

    @Test
    public void filterRules() {
        TableDisplay a = open(0);
        // The quote in the value is handled, and "O'B" matches only O'Brien.
        assertEquals("1/1-1", filter(a, "O'B"));
        assertEquals("O'Brien", text(a, 0, 1));
        pick(a, R.id.llTableDisplayColsOps, 2);
        assertEquals("1/1-1", filter(a, "O'Brien"));

        filter(a, "");
        click(a, R.id.llTblDisplayEnd);
        // Picks item 2 in both the column and operator menus; the asserted numbers fit rows with n
        // above 100: 150 match, the page stays on the last one, 101-150, and its first row is id
        // 201.
        pick(a, R.id.llTableDisplayColsNames, 2);
        pick(a, R.id.llTableDisplayColsOps, 2);
        assertEquals("150/101-150", filter(a, "100"));
        assertEquals("201", text(a, 0, 0));
    }

    @Test
    public void copiesTheSelectedRow() {
        TableDisplay a = open(0);
        // Tapping a cell selects its row, here id 3, which copy then writes as comma-joined values
        // with the empty img last.
        cell(a, 2, 1).performClick();
        a.findViewById(R.id.tabledisplay_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("3,name3,3,1.5,x,", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void blobCellShowsItsThumbnail() throws Exception {
        TableDisplay a = open(0);
        ImageView iv = (ImageView) cell(a, 0, 5);
        // The thumbnail appears later, so the loop idles and sleeps up to 500 times, about 5
        // seconds, until the image view has a drawable.
        for (int i = 0; i < 500 && iv.getDrawable() == null; i++) {
            TestDb.idle();
            Thread.sleep(10);
        }
        assertTrue(iv.getDrawable() instanceof BitmapDrawable);
        assertEquals(24, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void failingReadShowsTheErrorCardToEmail() {
        // A CursorWindowSize of 64 is saved in the settings preferences before the screen opens;
        // the read then fails with a cursor window error.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putInt("CursorWindowSize", 64).commit();
        TableDisplay a = open(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardError).getVisibility());
        String err = ((TextView) a.findViewById(R.id.tsErrorableDisplay)).getText().toString();
        a.findViewById(R.id.cardEmailError).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The email intent carries exactly the error text the card shows.
        assertEquals(err, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(err.contains("cursor window"));
    }

    @Test
    public void viewHidesImportAndNewRow() {
        // The view pages like the table, but import and new row are hidden.
        TableDisplay a = open(1);
        assertEquals("250/1-100", info(a));
        assertEquals(View.GONE, a.findViewById(R.id.tabledisplay_imageimport).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cardfab_add_newrow).getVisibility());
    }
}
