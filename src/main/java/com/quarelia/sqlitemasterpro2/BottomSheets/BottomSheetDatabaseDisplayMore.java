/*
 * Shows a bottom sheet built from the layout id passed to setParams and sends a tap on any of its
 * six rows to the matching listener method. setParams has to run before the sheet's view is
 * created, because onCreateView reads the listener, layout and item type it stores. When the item
 * type is "view", the CSV import row is hidden.
 */
package com.quarelia.sqlitemasterpro2.BottomSheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dundastech.sqlitemasterlight.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/** A bottom sheet whose rows call the listener; the import row is not offered for a view. */
public class BottomSheetDatabaseDisplayMore extends BottomSheetDialogFragment {
    IBottomSheetDatabaseDisplayMore listener;
    int layoutId;
    String itemType = "";

    public void setParams(IBottomSheetDatabaseDisplayMore l, int layout, String type) {
        listener = l;
        layoutId = layout;
        itemType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutId, container, false);
        // One click listener is shared by all six rows, and the tapped row's id picks the action.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                int id = row.getId();
                // Any id not matched above goes to BottomSheetRunBatch. Only the six ids below get
                // this listener, so in practice only bsRunBatch reaches that last branch.
                if (id == R.id.bsCreateTable) listener.BottomSheetCreateNewTable();
                else if (id == R.id.bsImportCSV) listener.BottomSheetImportFromCSV();
                else if (id == R.id.bsExportCSV) listener.BottomSheetExportToCSV();
                else if (id == R.id.bsScheduleExport) listener.BottomSheetScheduleAnExport();
                else if (id == R.id.bsQueryManager) listener.BottomSheetQueryManager();
                else listener.BottomSheetRunBatch();
            }
        };
        int[] rows = {R.id.bsCreateTable, R.id.bsImportCSV, R.id.bsExportCSV, R.id.bsScheduleExport, R.id.bsQueryManager,
                R.id.bsRunBatch};
        // Every one of the six ids has to exist in the inflated layout, since calling
        // setOnClickListener on a null view throws.
        for (int id : rows) v.findViewById(id).setOnClickListener(click);
        // The match is exact and case-sensitive. itemType starts as "", so nothing is hidden
        // unless setParams passed "view".
        if (itemType.equals("view")) v.findViewById(R.id.bsImportCSV).setVisibility(View.GONE);
        return v;
    }
}
