/*
 * Runs the app's start path on a real file. SQLiteMaster starts the file picker for a result, the
 * test taps the database's row in DisplayFileExplorer, passes the picker's result back to
 * SQLiteMaster, and checks the DataBaseDisplay it then starts. A second test passes a text file's
 * path straight back as the picker's result and checks that SQLiteMaster refuses it.
 */
package com.quarelia.sqlitemasterpro2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.dundastech.sqlitemasterlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start: SQLiteMaster, the file picker, then the database list. With -Ddb=FILE it runs
 * on that database and prints what the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void picksAFileAndListsItsItems() throws Exception {
        String given = System.getProperty("db");
        String path = TestDb.sample();
        if (given != null) {
            // A database given with -Ddb is copied into the external storage root, where TestDb
            // makes the sample, keeping only its file name.
            path = new File(Environment.getExternalStorageDirectory(), new File(given).getName()).getPath();
            Files.copy(new File(given).toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Activity master = Robolectric.buildActivity(SQLiteMaster.class).setup().get();
        // setup runs the start, during which SQLiteMaster asks the picker for a result; this
        // intent is the request the result must answer.
        Intent pick = shadowOf(master).getNextStartedActivityForResult().intent;
        DisplayFileExplorer picker = TestDb.start(DisplayFileExplorer.class, pick);
        ListView files = picker.findViewById(R.id.listFXExplorer);
        // The picker's adapter finds the file's row by file name.
        int row = ((FilePickerAdapter) files.getAdapter()).getPosition(new File(path).getName());
        files.performItemClick(null, row, row);
        shadowOf(master).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        DataBaseDisplay screen = TestDb.next(master, DataBaseDisplay.class);
        DBExplorer items = (DBExplorer) ((ListView) screen.findViewById(R.id.listDatabaseTableExplorer)).getAdapter();
        String header = ((TextView) screen.findViewById(R.id.tabledisplay_subtitle_text)).getText().toString();
        System.out.println(header);
        for (int i = 0; i < items.getCount(); i++) {
            System.out.println(items.getDataTypeFrom(i) + " " + items.getDataFrom(i, "fname"));
        }
        // The subtitle is the file name in upper case, cut to at most 15 characters, then ", " and
        // the item count; for the sample that is "SAMPLE.DB, 4".
        assertEquals(new File(path).getName().toUpperCase().substring(0, Math.min(15, new File(path).getName().length())) + ", " + items.getCount(), header);
        if (given == null) {
            // Two tables, one view and one index make the sample's 4 items.
            assertEquals(4, items.getCount());
            assertEquals("people", items.getDataFrom(0, "fname"));
        }
    }

    @Test
    public void aFileThatIsNotADatabaseIsRefusedAndThePickerShownAgain() throws Exception {
        File bad = new File(Environment.getExternalStorageDirectory(), "notes.db");
        Files.write(bad.toPath(), "not a database, just some text long enough to be read".getBytes());
        Activity master = Robolectric.buildActivity(SQLiteMaster.class).setup().get();
        Intent pick = shadowOf(master).getNextStartedActivityForResult().intent;
        // Skips the picker and answers the request with a "path" extra, as the picker's result
        // does.
        shadowOf(master).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", bad.getPath()));
        assertEquals("Could not open " + bad.getPath() + " as a database", ShadowToast.getTextOfLatestToast());
        assertEquals(DisplayFileExplorer.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
        // The picker is started again and no database handle is kept.
        assertEquals(null, SQLiteMaster.gdba);
    }
}
