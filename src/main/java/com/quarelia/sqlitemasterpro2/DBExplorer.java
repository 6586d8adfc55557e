/*
 * Backs a list view of sqlite_master items. buildData fills one map per row from
 * AnyDBAdapter.listSqliteMasterItems, in the query's order: tables, views, indexes, then the rest,
 * each group sorted by name. getView shows each row's name and type and highlights the row at
 * selectedItem. It also hooks the row's "more" icon to the hosting DataBaseDisplay, tagged with
 * the row's position. buildData does not call notifyDataSetChanged itself.
 */
package com.quarelia.sqlitemasterpro2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dundastech.sqlitemasterlight.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The list of sqlite_master's tables, views, indexes and triggers whose names hold the filter.
 * Each row holds "fname" (name), "tblname" (tbl_name) and "type".
 */
public class DBExplorer extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, String>> data = new ArrayList<>();
    /**
     * Position of the highlighted row; it starts at the first row.
     */
    int selectedItem = 0;

    public DBExplorer(Context ctx, AnyDBAdapter dba, String filter) {
        context = ctx;
        buildData(dba, filter);
    }

    public void buildData(AnyDBAdapter dba, String filter) {
        // Clearing first makes a rebuild with a new filter replace the old rows instead of adding
        // to them.
        data.clear();
        Cursor c = dba.listSqliteMasterItems(filter);
        try {
            while (c.moveToNext()) {
                HashMap<String, String> item = new HashMap<>();
                item.put("type", c.getString(0));
                item.put("fname", c.getString(1));
                item.put("tblname", c.getString(2));
                data.add(item);
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            c.close();
        }
    }

    /** The row's value for key, or "" for a row that does not exist. */
    public String getDataFrom(int position, String key) {
        // Out-of-range positions give "" instead of throwing, so getDataTypeFrom and getFullPath
        // are safe to call with any index.
        if (position < 0 || position >= data.size()) return "";
        return data.get(position).get(key);
    }

    public String getDataTypeFrom(int position) {
        return getDataFrom(position, "type");
    }

    public String getFullPath(int position) {
        return getDataFrom(position, "fname");
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) v = LayoutInflater.from(context).inflate(R.layout.row_dbexplorer, parent, false);
        ((TextView) v.findViewById(R.id.txtDbItemName)).setText(getFullPath(position));
        ((TextView) v.findViewById(R.id.txtDbItemType)).setText(getDataTypeFrom(position));
        // Rows are recycled through convertView, so the background is set in both cases. Otherwise
        // a reused row would keep the highlight from its last position.
        v.setBackgroundColor(position == selectedItem ? Color.rgb(241, 246, 254) : Color.TRANSPARENT);
        View more = v.findViewById(R.id.imgDbItemMore);
        // The position tag lets the view passed to showDataBaseMorePopUp tell which row's icon was
        // tapped.
        more.setTag(position);
        // The cast in the handler needs the adapter to be built with a DataBaseDisplay as its
        // context. With any other context, a tap throws ClassCastException.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DataBaseDisplay) context).showDataBaseMorePopUp(view);
            }
        });
        return v;
    }
}
