/*
 * Collects a table name and column lines, turns them into one statement with buildSQL, and passes
 * it back through setResult. Nothing is run here. Leaving by back skips setResult, so the caller
 * gets RESULT_CANCELED.
 */
package com.quarelia.sqlitemasterpro2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;

/**
 * Builds a create table statement from a table name and one "name type" column a line, and
 * returns it in the "SQL" extra for the caller to run.
 */
public class TableCreate extends AppCompatActivity {
    EditText edtTableName;
    EditText edtTableColumns;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilTheme.setCurrentTheme(this);
        setContentView(R.layout.activity_tablecreate);

        edtTableName = (EditText) findViewById(R.id.edtTableName);
        edtTableColumns = (EditText) findViewById(R.id.edtTableColumns);
        findViewById(R.id.txtTableCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed here. The column text is split and trimmed line by line
                // inside buildSQL.
                String sql = buildSQL(edtTableName.getText().toString().trim(), edtTableColumns.getText().toString());
                if (sql == null) {
                    Toast.makeText(getApplicationContext(), "Give the table's name and at least one column", Toast.LENGTH_LONG).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("SQL", sql));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
            }
        });
    }

    /** The create table statement; null without a name or a column. */
    static String buildSQL(String name, String columns) {
        StringBuilder cols = new StringBuilder();
        for (String line : columns.split("\n")) {
            // Only the first run of whitespace splits the line. "id integer primary key" gives the
            // name id, which is quoted, and the type "integer primary key", which is kept as
            // typed.
            String[] parts = line.trim().split("\\s+", 2);
            // A blank line splits to one empty string and is skipped, so blank lines between
            // columns are harmless.
            if (parts[0].isEmpty()) continue;
            if (cols.length() > 0) cols.append(", ");
            cols.append(AnyDBAdapter.quote(parts[0]));
            // A line holding only a name adds a column with no declared type.
            if (parts.length > 1) cols.append(' ').append(parts[1]);
        }
        if (name.isEmpty() || cols.length() == 0) return null;
        // For example, name t with the lines "a int" and "b" gives: create table, quote(t), " (",
        // quote(a), " int, ", quote(b), ");".
        return "create table " + AnyDBAdapter.quote(name) + " (" + cols + ");";
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
    }
}
