/*
 * Drives the database list screen (DataBaseDisplay) under Robolectric on a freshly built ops.db
 * and checks the SQL screens it starts. open builds the file and starts the list, pick opens an
 * item's popup and chooses an action, and run takes the QueryMaker that action started, edits and
 * runs its SQL, then hands QueryMaker's result code back to the list. query reads through
 * SQLiteMaster.gdba, the static handle all these screens share. tearDown closes and clears that
 * handle after each test, so each test's open gets its own connection.
 */
package com.quarelia.sqlitemasterpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dundastech.sqlitemasterlight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileWriter;

/** QueryMaker from the item popup and the SQL icon, TableCreate, and QueryRunBatch. */
@RunWith(RobolectricTestRunner.class)
public class SqlScreensTest {
    /**
     * The list screen of the current test; open sets it, and pick and run read it, so open must be
     * called first.
     */
    DataBaseDisplay screen;

    @After
    public void tearDown() {
        // Closing and nulling the static handle keeps one test's connection from leaking into the
        // next; the null check covers a test that never opened a database.
        if (SQLiteMaster.gdba != null) SQLiteMaster.gdba.close();
        SQLiteMaster.gdba = null;
    }

    void open(String... sql) {
        // TestDb.make deletes and recreates ops.db, so each test sees only the statements it
        // passes.
        String path = TestDb.make("ops.db", sql);
        screen = TestDb.start(DataBaseDisplay.class,
                new Intent(RuntimeEnvironment.getApplication(), DataBaseDisplay.class).putExtra("DBPATH", path));
    }

    String query(String sql) {
        // Runs on the same connection the screens use, so it sees their changes at once;
        // stringForQuery returns the first column of the first row.
        return DatabaseUtils.stringForQuery(SQLiteMaster.gdba.getDb(), sql, null);
    }

    void pick(String item, int action) {
        DBExplorer items = screen.gfadapter;
        int row = 0;
        while (!items.getFullPath(row).equals(item)) row++;
        ListView list = screen.findViewById(R.id.listDatabaseTableExplorer);
        // Builds a row view through the adapter and taps its "more" icon, which pops up the item
        // menu; the action is then chosen by menu id, as a tap on it would.
        items.getView(row, null, list).findViewById(R.id.imgDbItemMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(action, 0);
    }

    /** Runs the SQL, with from replaced by to, in the QueryMaker the screen started, and hands its result back. */
    String run(Activity from, String expected, String to) {
        // TestDb.next asserts that the last started activity is QueryMaker and starts it from that
        // same intent.
        QueryMaker qm = TestDb.next(from, QueryMaker.class);
        EditText sql = qm.findViewById(R.id.edtSQL);
        // The SQL text is the failure message, so a miss shows what the screen proposed.
        assertTrue(sql.getText().toString(), sql.getText().toString().contains(expected));
        // The popup fills in placeholder names such as othertbl, newcol or newtblname; calls that
        // pass the same text twice run the proposed SQL unchanged.
        sql.setText(sql.getText().toString().replace(expected, to));
        qm.findViewById(R.id.txtRunSQL).performClick();
        // Delivers QueryMaker's result back to the list as Android would on finish; later picks
        // such as "copy" rely on the list having refreshed from it.
        shadowOf(screen).receiveResult(qm.getIntent(), shadowOf(qm).getResultCode(), null);
        return ((TextView) qm.findViewById(R.id.txtSQLResult)).getText().toString();
    }

    @Test
    public void popupActionsRunInQueryMaker() {
        // One table, view, index and trigger, so the same DropTable action can be seen producing
        // drop table, drop view, drop index and drop trigger.
        open("create table people(id integer primary key, name text)", "insert into people(name) values ('Ann'), ('Bob')",
                "create view adults as select name from people", "create index people_name on people(name)",
                "create trigger tr after delete on people begin select 1; end");
        pick("people", R.id.CloneTableSchema);
        run(screen, "CREATE TABLE people", "CREATE TABLE copy");
        pick("people", R.id.CloneTableData);
        run(screen, "insert into othertbl select \"id\", \"name\" from 'people'", "insert into copy select \"id\", \"name\" from 'people'");
        assertEquals("Ann,Bob", query("select group_concat(name) from copy"));
        pick("copy", R.id.AlterTable);
        run(screen, "add column newcol integer", "add column age integer");
        pick("copy", R.id.renameTable);
        run(screen, "rename to newtblname", "rename to kept");
        assertEquals("id,name,age", query("select group_concat(name) from pragma_table_info('kept')"));
        pick("kept", R.id.deleteRowsTable);
        // Both rows were cloned into the table now named kept, so the delete reports "2 row(s)
        // changed".
        assertTrue(run(screen, "delete from 'kept'", "delete from 'kept'").contains("2 row(s) changed"));
        assertEquals("0", query("select count(*) from kept"));
        pick("adults", R.id.CloneTableSchema);
        run(screen, "CREATE VIEW adults", "CREATE VIEW grown");
        pick("kept", R.id.DropTable);
        run(screen, "drop table if exists 'kept'", "drop table if exists 'kept'");
        pick("grown", R.id.DropTable);
        run(screen, "drop view if exists 'grown'", "drop view if exists 'grown'");
        pick("people_name", R.id.DropTable);
        run(screen, "drop index if exists 'people_name'", "drop index if exists 'people_name'");
        pick("tr", R.id.DropTable);
        run(screen, "drop trigger if exists 'tr'", "drop trigger if exists 'tr'");
        // After the drops only the view adults and the table people remain, sorted by name to
        // "adults,people", and the list shows the same 2 items.
        assertEquals("adults,people", query("select group_concat(name) from (select name from sqlite_master order by name)"));
        assertEquals(2, screen.gfadapter.getCount());

        // Dropping a column asks in an alert dialog instead of opening QueryMaker, so no activity
        // is started.
        pick("people", R.id.DropAcolumn);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("drop column"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void queryMakerShowsRowsOrTheError() {
        open("create table people(id integer primary key, name text)", "insert into people(name) values ('Ann'), ('Bob')");
        // The SQL icon opens QueryMaker with nothing picked, unlike the popup actions.
        screen.findViewById(R.id.dbdisplay_sql).performClick();
        QueryMaker qm = TestDb.next(screen, QueryMaker.class);
        EditText sql = qm.findViewById(R.id.edtSQL);
        TextView result = qm.findViewById(R.id.txtSQLResult);
        sql.setText("select * from nope");
        qm.findViewById(R.id.txtRunSQL).performClick();
        assertTrue(result.getText().toString().contains("no such table: nope"));
        // A failed run leaves the result code at RESULT_CANCELED and shows the database error
        // text.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qm).getResultCode());
        // The semicolon inside 'Cy;' is part of a string literal and does not split the statement,
        // so the update changes 1 row and the delete 1 more: 2 in all.
        sql.setText("update people set name = 'Cy;' where id = 1; delete from people where id = 2");
        qm.findViewById(R.id.txtRunSQL).performClick();
        assertEquals("Done, 2 row(s) changed", result.getText().toString());
        sql.setText("select id, name, null as n from people");
        qm.findViewById(R.id.txtRunSQL).performClick();
        // Each column is padded to its longest entry plus two spaces: id and 1 to width 4, name,
        // Cy; and NULL to width 6, and a SQL null is shown as NULL.
        assertEquals("1 row(s)\nid  name  n     \n1   Cy;   NULL  \n", result.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(qm).getResultCode());
    }

    @Test
    public void tableCreatedThroughTableCreateIsListed() {
        open("create table people(id integer primary key)");
        screen.findViewById(R.id.cardfab_add_newtable).performClick();
        TableCreate tc = TestDb.next(screen, TableCreate.class);
        tc.findViewById(R.id.txtTableCreate).performClick();
        // Pressing create with empty fields makes no table and keeps RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tc).getResultCode());
        ((EditText) tc.findViewById(R.id.edtTableName)).setText("my \"pets\"");
        ((EditText) tc.findViewById(R.id.edtTableColumns)).setText("id integer primary key\n\n name  text not null\n");
        // The name's inner quotes are doubled inside double quotes, and the blank line and extra
        // spaces in the column list are dropped, giving the SQL checked below.
        tc.findViewById(R.id.txtTableCreate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tc).getResultCode());
        // The list receives TableCreate's result intent and opens QueryMaker with the generated
        // create statement, which run then executes unchanged.
        shadowOf(screen).receiveResult(tc.getIntent(), Activity.RESULT_OK, shadowOf(tc).getResultIntent());
        String sql = "create table \"my \"\"pets\"\"\" (\"id\" integer primary key, \"name\" text not null);";
        run(screen, sql, sql);
        assertEquals("my \"pets\"", screen.gfadapter.getFullPath(0));
        assertEquals("id,name", query("select group_concat(name) from pragma_table_info('my \"pets\"')"));
    }

    @Test
    public void batchRunsUntilTheFirstError() throws Exception {
        open("create table t(a text)");
        screen.findViewById(R.id.dbdisplay_imagemoreitems).performClick();
        // The more icon shows a bottom sheet fragment; idling lets it attach its view before the
        // button is looked up.
        TestDb.idle();
        screen.mBottomSheetStorageFragment.getView().findViewById(R.id.bsRunBatch).performClick();
        QueryRunBatch qrb = TestDb.next(screen, QueryRunBatch.class);
        EditText file = qrb.findViewById(R.id.edtBatchFile);
        TextView result = qrb.findViewById(R.id.txtBatchResult);
        assertEquals("/mnt/sdcard/sql.txt", file.getText().toString());

        // The batch file is written next to the database, not at the default path the field shows.
        File f = new File(new File(SQLiteMaster.gdba.dbpath).getParent(), "sql.txt");
        write(f, "insert into t values ('x;y'); -- one;\ncreate trigger tr after insert on t begin\n"
                + " insert into t values ('z'); end;\n/* two; */ insert into t values ('w')");
        file.setText(f.getPath());
        qrb.findViewById(R.id.txtRunBatch).performClick();
        assertEquals("3 of 3 statement(s) ran", result.getText().toString());
        // The trigger fires on the insert of w and adds z, giving the order x;y, w, z.
        assertEquals("x;y,w,z", query("select group_concat(a) from t"));
        assertEquals(Activity.RESULT_OK, shadowOf(qrb).getResultCode());

        write(f, "delete from t;\ninsert into nope values (1);\ninsert into t values ('v');");
        qrb.findViewById(R.id.txtRunBatch).performClick();
        // Statement 1 empties t, statement 2 fails, and statement 3 never runs; the delete stays
        // in effect, so t ends with 0 rows.
        assertTrue(result.getText().toString().startsWith("1 of 3 statement(s) ran\nStatement 2 failed: no such table: nope"));
        assertEquals("0", query("select count(*) from t"));
    }

    static void write(File f, String text) throws Exception {
        // try-with-resources closes the writer, so the whole text is on disk before the batch
        // reads the file.
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }
}
