/*
 * Robolectric tests that start DataBaseDisplay with a database path in the DBPATH extra. They
 * check its item list, search filter, schema card, clipboard copy, bottom sheet and ad view. Each
 * test builds a database through TestDb, opens the screen through open() and reads the list
 * through the DBExplorer adapter that items() returns. The static SQLiteMaster.gdba connection is
 * closed and cleared after every test, so one test's database does not carry into the next.
 */
package com.quarelia.sqlitemasterpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dundastech.sqlitemasterlight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The database screen, opened with DBPATH as SQLiteMaster hands it on. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseDisplayTest {
    @After
    public void closeDatabase() {
        // The null check covers a test where no screen opened a database. Setting the static field
        // to null makes the next test start without an adapter.
        if (SQLiteMaster.gdba != null) SQLiteMaster.gdba.close();
        SQLiteMaster.gdba = null;
    }

    /**
     * Starts the activity through TestDb.start with an intent that carries the database path under
     * the "DBPATH" key.
     */
    static DataBaseDisplay open(String path) {
        Context ctx = RuntimeEnvironment.getApplication();
        return TestDb.start(DataBaseDisplay.class, new Intent(ctx, DataBaseDisplay.class).putExtra("DBPATH", path));
    }

    /**
     * Gets the adapter from the list view and casts it to DBExplorer, so tests can call getCount
     * and getDataFrom. The cast throws ClassCastException if the list holds another adapter.
     */
    static DBExplorer items(DataBaseDisplay screen) {
        return (DBExplorer) ((ListView) screen.findViewById(R.id.listDatabaseTableExplorer)).getAdapter();
    }

    @Test
    public void typingANameFiltersTheListAndClearRestoresIt() {
        DataBaseDisplay screen = open(TestDb.sample());
        ((EditText) screen.findViewById(R.id.edtDbTblsTopSearchFilter1)).setText("PEOP");
        // Uppercase "PEOP" still matches both "people" and "people_name", so the filter ignores
        // case. Of the sample's four items, two remain.
        assertEquals(2, items(screen).getCount());
        assertEquals("people_name", items(screen).getDataFrom(1, "fname"));
        screen.findViewById(R.id.edtDbTblsTopSearchClear1).performClick();
        // Clearing restores the full count of four, which is three tables and views plus one
        // index.
        assertEquals(4, items(screen).getCount());
    }

    @Test
    public void selectingAnItemShowsItsSchemaCopiesItAndOpensTheTable() {
        DataBaseDisplay screen = open(TestDb.sample());
        ListView list = screen.findViewById(R.id.listDatabaseTableExplorer);
        TestDb.clickRow(list, 1);
        String schema = ((TextView) screen.findViewById(R.id.tsSchema)).getText().toString();
        assertEquals("CREATE TABLE pets(name text, owner integer)", schema);
        assertEquals("pets", ((TextView) screen.findViewById(R.id.cardSchemaName)).getText().toString());
        // getNextStartedActivity takes the intent out of the queue. The null check at the end of
        // this test therefore sees only what the index click started.
        Intent data = shadowOf(screen).getNextStartedActivity();
        assertEquals(TableDisplay.class.getName(), data.getComponent().getClassName());
        assertEquals("pets", data.getStringExtra("TBLNAME"));
        assertEquals("table", data.getStringExtra("ITEMTYPE"));

        screen.findViewById(R.id.cardSchemaCopy).performClick();
        ClipboardManager cb = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(schema, cb.getPrimaryClip().getItemAt(0).getText().toString());

        // Row 3 is the index. Its schema is shown, but no TableDisplay is started.
        TestDb.clickRow(list, 3);  // an index: its schema, and no data screen
        assertEquals("CREATE INDEX people_name on people(name)", ((TextView) screen.findViewById(R.id.tsSchema)).getText().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void bottomSheetOffersItsActionsAndLeavesOutImportForAView() {
        DataBaseDisplay screen = open(TestDb.sample());
        screen.findViewById(R.id.dbdisplay_imagemoreitems).performClick();
        TestDb.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.bsImportCSV).getVisibility());
        sheet.findViewById(R.id.bsQueryManager).performClick();
        Intent qm = shadowOf(screen).getNextStartedActivity();
        assertEquals(QueryMaker.class.getName(), qm.getComponent().getClassName());
        // The query manager receives tables and views in list order. The index people_name is left
        // out.
        assertEquals("[people, pets, adults]", qm.getStringArrayListExtra("TBL_LIST").toString());

        screen.findViewById(R.id.cardfab_add_newtable).performClick();
        assertEquals(TableCreate.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ListView list = screen.findViewById(R.id.listDatabaseTableExplorer);
        // Row 2 is the view "adults". Once it is selected, the sheet hides the CSV import row.
        TestDb.clickRow(list, 2);
        screen.findViewById(R.id.dbdisplay_imagemoreitems).performClick();
        TestDb.idle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.bsImportCSV).getVisibility());
    }

    @Test
    public void anEmptyDatabaseOpensWithAnEmptyList() {
        DataBaseDisplay screen = open(TestDb.make("empty.db"));
        assertEquals(0, items(screen).getCount());
        // The subtitle holds the database file name in upper case, a comma and the item count.
        assertEquals("EMPTY.DB, 0", ((TextView) screen.findViewById(R.id.tabledisplay_subtitle_text)).getText().toString());
        screen.findViewById(R.id.dbdisplay_imagemoreitems).performClick();
        // With no items, the more button shows a toast instead of opening the sheet.
        assertEquals("Empty table/view list", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLightEditionLoadsTheAdPastFiveOpeningsAndTheProEditionNever() {
        String path = TestDb.sample();
        // The opening count persists across separate screens. Each of the first six openings in
        // the light edition keeps adView2 gone.
        for (int i = 0; i < 6; i++) {
            assertEquals(View.GONE, open(path).findViewById(R.id.adView2).getVisibility());
        }
        DataBaseDisplay screen = open(path);
        assertTrue(Utils.isLightVersion(screen));
        // The seventh opening is the first to show the ad.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adView2).getVisibility());

        TestDb.installPro(screen);
        assertEquals(false, Utils.isLightVersion(screen));
        // After TestDb.installPro the edition check turns false, and a new opening hides the ad
        // again.
        assertEquals(View.GONE, open(path).findViewById(R.id.adView2).getVisibility());
    }
}
