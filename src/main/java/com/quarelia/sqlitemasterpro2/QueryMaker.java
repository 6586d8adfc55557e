/*
 * Runs the SQL typed into the field on the database that SQLiteMaster.getDBA opens for DBPATH. The
 * text is split with QueryRunBatch.split and each statement runs in order. Statements that return
 * rows go through a cursor using the configured window size, and the result shows their count and
 * up to MAX_ROWS rows as a text grid. Other statements go through execSQL. The number of rows
 * changed is the difference in total_changes() before and after the run. On an exception, the loop
 * stops and shows its message; statements that already ran are not undone here.
 */
package com.quarelia.sqlitemasterpro2;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;

import java.util.ArrayList;

/**
 * Runs the statements typed in its field (prefilled from CURRENT_SQL) on the database at DBPATH
 * and shows the last one's rows, the number of rows changed, or the database's error. Back returns RESULT_OK once a
 * statement has run.
 */
public class QueryMaker extends AppCompatActivity {
    /**
     * Only this many rows are turned into the grid; the count shown still comes from c.getCount()
     * over the whole result.
     */
    static final int MAX_ROWS = 1000;

    AnyDBAdapter dba;
    EditText edtSQL;
    TextView txtSQLResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilTheme.setCurrentTheme(this);
        setContentView(R.layout.activity_querymaker);

        // getDBA's result can be null, which runSQL checks before doing anything.
        dba = SQLiteMaster.getDBA(this, getIntent().getStringExtra("DBPATH"));
        edtSQL = (EditText) findViewById(R.id.edtSQL);
        txtSQLResult = (TextView) findViewById(R.id.txtSQLResult);
        String sql = getIntent().getStringExtra("CURRENT_SQL");
        edtSQL.setText(sql == null ? "" : sql);

        findViewById(R.id.txtRunSQL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSQL(edtSQL.getText().toString());
            }
        });
    }

    /** Whether the statement's first word is one of those that give rows. */
    static boolean returnsRows(String sql) {
        String s = sql.trim();
        for (String w : new String[]{"select", "pragma", "with", "explain", "values"}) {
            int n = w.length();
            // The word must match without regard to case and must not be followed by a letter or
            // digit. So "SELECT *" and "select*" count, but "selector" does not. Text starting
            // with "(" never matches and goes to execSQL.
            if (s.regionMatches(true, 0, w, 0, n) && (s.length() == n || !Character.isLetterOrDigit(s.charAt(n)))) return true;
        }
        return false;
    }

    void runSQL(String sql) {
        if (dba == null) {
            txtSQLResult.setText("The database is not open");
            return;
        }
        SQLiteDatabase db = dba.getDb();
        try {
            // total_changes() counts rows changed on this connection since it opened. Example: 10
            // before and 13 after the run means "3 row(s) changed".
            long before = DatabaseUtils.longForQuery(db, "select total_changes()", null);
            String shown = null;
            for (String s : QueryRunBatch.split(sql)) {
                if (returnsRows(s)) {
                    Cursor c = dba.ExecuteSQLSelectReturnCursor(s, Utils.conf_get_CursorWindowSizeInt(getApplicationContext()));
                    try {
                        // Rows are read with GetDataFromCursor from 0 to MAX_ROWS - 1 inclusive,
                        // which is 1000 rows at most.
                        shown = c.getCount() + " row(s)\n" + grid(dba.GetDataFromCursor(c, 0, MAX_ROWS - 1));
                    } finally {
                        c.close();
                    }
                } else {
                    db.execSQL(s);
                    // A write after a select clears the grid, so the result text always reflects
                    // the last statement.
                    shown = null;
                }
                // The result is set once the first statement succeeds. It stays RESULT_OK even if
                // a later statement throws.
                setResult(RESULT_OK);
            }
            long changed = DatabaseUtils.longForQuery(db, "select total_changes()", null) - before;
            txtSQLResult.setText(shown != null ? shown : "Done, " + changed + " row(s) changed");
        } catch (Exception ex) {
            txtSQLResult.setText(ex.getMessage());
        }
    }

    /** The rows as text, one line a row, each column padded to its widest value. */
    static String grid(SQLResults res) {
        // The first line holds the column names, so they count toward each column's width.
        ArrayList<String[]> lines = new ArrayList<>();
        lines.add(res.columns.toArray(new String[0]));
        for (ArrayList<SQLColumnValue> row : res.rowNew) {
            String[] line = new String[row.size()];
            for (int i = 0; i < line.length; i++) {
                SQLColumnValue v = row.get(i);
                // NULL and blobs get placeholder text; a blob shows only its length. Other values
                // use the text GetDataFromCursor stored.
                line[i] = v.isNull ? "NULL" : v.bData != null ? "(blob, " + v.bData.length + " bytes)" : v.sData;
            }
            lines.add(line);
        }
        // This sizing assumes every row has exactly as many values as there are columns.
        int[] width = new int[res.columns.size()];
        for (String[] line : lines) {
            for (int i = 0; i < line.length; i++) width[i] = Math.max(width[i], line[i].length());
        }
        StringBuilder sb = new StringBuilder();
        for (String[] line : lines) {
            for (int i = 0; i < line.length; i++) {
                // Each cell is left-aligned in its column's width plus two spaces. Example: width
                // 5 gives "%-7s", so "id" becomes "id" followed by five spaces.
                sb.append(String.format("%-" + (width[i] + 2) + "s", line[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
    }
}
