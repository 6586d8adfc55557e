package com.quarelia.sqlitemasterpro2;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dundastech.sqlitemasterlight.R;

import java.util.ArrayList;

/**
 * The lines of the row screens, one a column: its name, its value and a NULL tick. A blob column
 * with a value shows the file holding its bytes, with export buttons. DISPLAY_TYPE_SQL shows the
 * row read-only.
 */
public class RowUpdateAdpater {
    public static final int DISPLAY_TYPE_SQL = 1;

    ArrayList<String> cols;
    ArrayList<EditText> values = new ArrayList<>();
    ArrayList<CheckBox> nulls = new ArrayList<>();

    /** data and rowNulls are null for the empty lines of a new row. */
    RowUpdateAdpater(final Activity a, LinearLayout root, ArrayList<String> columns, ArrayList<Integer> types,
                     ArrayList<String> data, ArrayList<Integer> rowNulls, int displayType) {
        cols = columns;
        for (int i = 0; i < cols.size(); i++) {
            View line = a.getLayoutInflater().inflate(R.layout.row_rowcolumn, root, false);
            ((TextView) line.findViewById(R.id.txtRowColName)).setText(cols.get(i));
            EditText value = (EditText) line.findViewById(R.id.edtRowColValue);
            CheckBox isNull = (CheckBox) line.findViewById(R.id.chkRowColNull);
            boolean blob = false;
            if (data != null) {
                value.setText(data.get(i));
                isNull.setChecked(rowNulls.get(i) == 1);
                blob = types.get(i) == Cursor.FIELD_TYPE_BLOB && rowNulls.get(i) == 0;
            }
            value.setEnabled(displayType != DISPLAY_TYPE_SQL && !blob);
            isNull.setEnabled(displayType != DISPLAY_TYPE_SQL);
            if (blob) {
                showExport(a, line.findViewById(R.id.txtRowExport), data.get(i), false);
                showExport(a, line.findViewById(R.id.txtRowExportOpen), data.get(i), true);
            }
            values.add(value);
            nulls.add(isNull);
            root.addView(line);
        }
    }

    private static void showExport(final Activity a, View button, final String path, final boolean open) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayBlobExportFileName d = new DisplayBlobExportFileName();
                d.setOptions(path, open);
                d.show(a.getFragmentManager(), "blobexport");
            }
        });
    }

    /**
     * The values to write, keyed by quoted column name: those that differ from data and rowNulls,
     * or all of them when data is null.
     */
    ContentValues getValues(ArrayList<String> data, ArrayList<Integer> rowNulls) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < cols.size(); i++) {
            String v = nulls.get(i).isChecked() ? null : values.get(i).getText().toString();
            if (data != null && (v == null ? rowNulls.get(i) == 1 : rowNulls.get(i) == 0 && v.equals(data.get(i)))) {
                continue;
            }
            if (v == null) {
                cv.putNull(AnyDBAdapter.quote(cols.get(i)));
            } else {
                cv.put(AnyDBAdapter.quote(cols.get(i)), v);
            }
        }
        return cv;
    }
}
