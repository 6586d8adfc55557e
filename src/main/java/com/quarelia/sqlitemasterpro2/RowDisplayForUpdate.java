package com.quarelia.sqlitemasterpro2;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;

import java.util.ArrayList;

/**
 * Edits or deletes the row TableDisplay hands over, found by the table's primary key columns, or
 * where it has none by the rowid of the first row matching all its non-blob values. A view's row
 * is shown read-only.
 */
public class RowDisplayForUpdate extends AppCompatActivity {
    AnyDBAdapter dba;
    String tbl;
    ArrayList<String> cols, data, pks;
    ArrayList<Integer> types, nulls;
    RowUpdateAdpater rows;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilTheme.setCurrentTheme(this);
        setContentView(R.layout.activity_rowdisplay);

        Intent in = getIntent();
        dba = SQLiteMaster.getDBA(this, in.getStringExtra("DBPATH"));
        tbl = in.getStringExtra("CURRENT_TBLNAME");
        cols = in.getStringArrayListExtra("CURRENT_COLNAMES");
        types = in.getIntegerArrayListExtra("CURRENT_ROWTYPES");
        data = in.getStringArrayListExtra("CURRENT_ROWDATA");
        nulls = in.getIntegerArrayListExtra("CURRENT_ROWNULLS");
        pks = in.getStringArrayListExtra("CURRENT_PK");
        int displayType = in.getIntExtra("CURRENT_DISPLAY_TYPE", 0);
        setTitle(tbl);

        rows = new RowUpdateAdpater(this, (LinearLayout) findViewById(R.id.llRowColumns), cols, types, data, nulls, displayType);

        View save = findViewById(R.id.txtRowSave);
        View delete = findViewById(R.id.txtRowDelete);
        if (displayType == RowUpdateAdpater.DISPLAY_TYPE_SQL) {
            save.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            return;
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                write(false);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(RowDisplayForUpdate.this).setMessage("Delete this row?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                write(true);
                            }
                        }).setNegativeButton("Cancel", null).show();
            }
        });
    }

    /** Updates the changed values of the row, or deletes it; RESULT_OK when a row was changed. */
    void write(boolean delete) {
        ContentValues cv = rows.getValues(data, nulls);
        if (!delete && cv.size() == 0) {
            onBackPressed();
            return;
        }
        ArrayList<String> args = new ArrayList<>();
        String where = where(cols, types, data, nulls, pks, args);
        if (pks.isEmpty()) {
            where = "rowid = (select rowid from " + AnyDBAdapter.quote(tbl) + " where " + where + " limit 1)";
        }
        String[] a = args.toArray(new String[0]);
        try {
            int n = delete ? dba.getDb().delete(AnyDBAdapter.quote(tbl), where, a)
                    : dba.getDb().update(AnyDBAdapter.quote(tbl), cv, where, a);
            if (n == 0) {
                Toast.makeText(getApplicationContext(), "No row matched", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (SQLException ex) {
            Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK);
        onBackPressed();
    }

    /**
     * The where clause finding the row by its primary key columns, or by all its non-blob columns
     * where pks is empty; a NULL value matches with "is null", a column with no declared type by
     * its text. args gets the values. With no column to go by it matches nothing ("0").
     */
    static String where(ArrayList<String> cols, ArrayList<Integer> types, ArrayList<String> data,
                        ArrayList<Integer> nulls, ArrayList<String> pks, ArrayList<String> args) {
        StringBuilder w = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            if (pks.isEmpty() ? types.get(i) == Cursor.FIELD_TYPE_BLOB : !pks.contains(cols.get(i))) {
                continue;
            }
            if (w.length() > 0) {
                w.append(" and ");
            }
            String c = AnyDBAdapter.quote(cols.get(i));
            if (nulls.get(i) == 1) {
                w.append(c).append(" is null");
            } else {
                w.append(types.get(i) == Cursor.FIELD_TYPE_NULL ? "cast(" + c + " as text)" : c).append(" = ?");
                args.add(data.get(i));
            }
        }
        return w.length() == 0 ? "0" : w.toString();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
    }
}
