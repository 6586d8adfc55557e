/*
 * Builds an editor for a new row, using the column names and types from the intent through
 * RowUpdateAdpater with no starting values. It hides the delete button and relabels the save
 * button as "Insert". A tap inserts getValues(null, null) into the quoted table. On SQLException
 * it shows the message and leaves the screen open; on success it returns RESULT_OK and closes.
 */
package com.quarelia.sqlitemasterpro2;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;

/** Inserts a new row into the table TableDisplay names, NULL where the NULL tick is set. */
public class RowDisplayForInsert extends AppCompatActivity {
    AnyDBAdapter dba;
    String tbl;
    RowUpdateAdpater rows;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilTheme.setCurrentTheme(this);
        setContentView(R.layout.activity_rowdisplay);

        Intent in = getIntent();
        dba = SQLiteMaster.getDBA(this, in.getStringExtra("DBPATH"));
        tbl = in.getStringExtra("TBLNAME");
        setTitle(tbl);

        // Null data and nulls, with display type 0, give a blank editable row for every column.
        rows = new RowUpdateAdpater(this, (LinearLayout) findViewById(R.id.llRowColumns),
                in.getStringArrayListExtra("CURRENT_COLNAMES"), in.getIntegerArrayListExtra("CURRENT_ROWTYPES"), null, null, 0);

        findViewById(R.id.txtRowDelete).setVisibility(View.GONE);
        TextView save = (TextView) findViewById(R.id.txtRowSave);
        save.setText("Insert");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Quoting the table name lets names with spaces or quotes work. insertOrThrow
                    // throws SQLException instead of returning -1, so a rejected row ends up in
                    // the catch below.
                    dba.getDb().insertOrThrow(AnyDBAdapter.quote(tbl), null, rows.getValues(null, null));
                } catch (SQLException ex) {
                    Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // RESULT_OK is only set after the insert succeeds; an error returns early without
                // it.
                setResult(RESULT_OK);
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The slide animation is applied after finish, and the save handler also closes through
        // this method.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
    }
}
