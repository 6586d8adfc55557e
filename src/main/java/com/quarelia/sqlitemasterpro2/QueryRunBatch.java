/*
 * Reads an SQL file line by line with Utils.readLines, joins the lines with "\n", splits the text
 * with split, and runs each statement on the database that getDBA opens for DBPATH. The path comes
 * from the "file" extra and can be edited before running. Execution stops at the first statement
 * that throws, and the result line reports how many ran plus that statement's error. split is also
 * what QueryMaker uses to break its typed text into statements.
 */
package com.quarelia.sqlitemasterpro2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs the statements of an SQL file (given in "file", editable) on the database at DBPATH one
 * after another, stopping at the first error; shows how many ran and the error.
 */
public class QueryRunBatch extends AppCompatActivity {
    AnyDBAdapter dba;
    EditText edtBatchFile;
    TextView txtBatchResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilTheme.setCurrentTheme(this);
        setContentView(R.layout.activity_queryrunbatch);

        dba = SQLiteMaster.getDBA(this, getIntent().getStringExtra("DBPATH"));
        edtBatchFile = (EditText) findViewById(R.id.edtBatchFile);
        txtBatchResult = (TextView) findViewById(R.id.txtBatchResult);
        edtBatchFile.setText(getIntent().getStringExtra("file"));
        findViewById(R.id.txtRunBatch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runBatch(edtBatchFile.getText().toString().trim());
            }
        });
    }

    void runBatch(String path) {
        // Both a missing database and an unreadable file stop the run before anything is read. The
        // message says which of the two happened.
        if (dba == null || !new File(path).canRead()) {
            txtBatchResult.setText(dba == null ? "The database is not open" : "Cannot read " + path);
            return;
        }
        ArrayList<String> statements = split(TextUtils.join("\n", Utils.readLines(path)));
        SQLiteDatabase db = dba.getDb();
        int ran = 0;
        String error = "";
        for (String sql : statements) {
            try {
                if (QueryMaker.returnsRows(sql)) {
                    Cursor c = db.rawQuery(sql, null);
                    try {
                        // getCount makes the cursor actually run the query, so a bad select fails
                        // here and is counted as a failure.
                        c.getCount();
                    } finally {
                        c.close();
                    }
                } else {
                    db.execSQL(sql);
                }
                ran++;
            } catch (Exception ex) {
                // ran counts the statements before the failure, so ran + 1 is the failing
                // statement's 1-based number. Example: two successes, then an error, gives
                // "Statement 3 failed".
                error = "\nStatement " + (ran + 1) + " failed: " + ex.getMessage();
                break;
            }
        }
        txtBatchResult.setText(ran + " of " + statements.size() + " statement(s) ran" + error);
        // RESULT_OK is set whenever at least one statement ran, even if a later one failed.
        if (ran > 0) setResult(RESULT_OK);
    }

    /**
     * The statements of the text, split at semicolons outside quotes, comments and trigger
     * bodies; comments are dropped.
     */
    static ArrayList<String> split(String text) {
        ArrayList<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quote == 0 && (text.startsWith("--", i) || text.startsWith("/*", i))) {
                int end = text.charAt(i) == '-' ? text.indexOf('\n', i) : text.indexOf("*/", i + 2) + 1;
                i = end <= 0 ? text.length() : end;
                sb.append(' ');
                continue;
            }
            sb.append(ch);
            if (quote != 0) {
                // Inside quotes, only the matching closing character ends the quote. A doubled
                // quote such as 'it''s' closes and reopens it, so it comes out right.
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
            } else if (ch == '[') {
                // A bracketed identifier is treated as a quote that ends at "]".
                quote = ']';
            } else if (ch == ';') {
                String s = sb.toString().trim();
                // Inside CREATE [TEMP...] TRIGGER, a semicolon splits only once the text so far
                // ends in "end;". Example: "create trigger t after insert on a begin update b set
                // x=1; end;" becomes one statement, not two.
                if (!s.matches("(?is)create\\s+(temp\\w*\\s+)?trigger\\b.*") || s.matches("(?is).*\\bend\\s*;")) {
                    // length > 1 drops a lone ";" left by empty statements.
                    if (s.length() > 1) out.add(s);
                    sb.setLength(0);
                }
            }
        }
        // A final statement with no closing semicolon is still kept.
        String s = sb.toString().trim();
        if (!s.isEmpty()) out.add(s);
        return out;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
    }
}
