/*
 * Opens the database whose path arrives in the DBPATH extra, lists its tables and views through a
 * DBExplorer adapter, and shows the schema SQL of the selected entry. The selection lives in
 * gfadapter.selectedItem and currentTbl. List clicks, the search filter, the popup menu and the
 * bottom-sheet callbacks all write it, and every show method reads it before starting another
 * screen with startActivityForResult. onActivityResult rebuilds the list when a child screen
 * returns RESULT_OK. onCreate must assign dba, cardSchemaName and gfadapter before any of these
 * handlers can run, because none of them check for null.
 */
package com.quarelia.sqlitemasterpro2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.quarelia.sqlitemasterpro2.BottomSheets.BottomSheetDatabaseDisplayMore;
import com.quarelia.sqlitemasterpro2.BottomSheets.IBottomSheetDatabaseDisplayMore;
import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBaseDisplay extends AppCompatActivity implements IBottomSheetDatabaseDisplayMore {
    static final int DBDISPLAY_ACTIVITY_IMPORT_CSV = 3;
    static final int DBDISPLAY_ACTIVITY_CREATE_TABLE = 2;
    /**
     * SHOW_SQL and SHOW_SQL_BATCH share the value 1, so onActivityResult handles a batch-run
     * result exactly like a query-screen result.
     */
    static final int DBDISPLAY_ACTIVITY_SHOW_SQL = 1;
    static final int DBDISPLAY_ACTIVITY_SHOW_SQL_BATCH = 1;
    static final int DBDISPLAY_ACTIVITY_SHOW_TABLEDATA = 0;
    static final int SHOW_SQL_RESULTS = 1;

    /**
     * Set only by showpBottomSheetMoreitems, so every BottomSheet callback below depends on that
     * method having opened the sheet first.
     */
    BottomSheetDatabaseDisplayMore mBottomSheetStorageFragment;

    String dbPath = "";
    AnyDBAdapter dba = null;
    ActionBar actionBar;
    /**
     * Name of the entry the user last acted on. Depending on the caller it holds the adapter's
     * "fname" value or its getFullPath value. refresh_databasedisplay uses it to find the same
     * entry again after the list is rebuilt.
     */
    String currentTbl = null;
    /**
     * Adapter over the sqlite_master entries. Its public selectedItem index is the shared
     * selection that most methods here read or write.
     */
    DBExplorer gfadapter = null;
    TextView cardSchemaName;

    /**
     * Every bottom-sheet callback dismisses the sheet before it starts the next screen. The ones
     * that act on a table first copy the selected row's "fname" into currentTbl.
     */
    @Override
    public void BottomSheetCreateNewTable() {
        mBottomSheetStorageFragment.dismiss();
        showTableCreate();
    }

    @Override
    public void BottomSheetImportFromCSV() {
        currentTbl = gfadapter.getDataFrom(gfadapter.selectedItem, "fname");
        mBottomSheetStorageFragment.dismiss();
        showImportData(currentTbl);
    }

    @Override
    public void BottomSheetExportToCSV() {
        currentTbl = gfadapter.getDataFrom(gfadapter.selectedItem, "fname");
        mBottomSheetStorageFragment.dismiss();
        showExportTableData(currentTbl);
    }

    /**
     * Starts the same export screen as BottomSheetExportToCSV, with the same extras.
     */
    @Override
    public void BottomSheetScheduleAnExport() {
        currentTbl = gfadapter.getDataFrom(gfadapter.selectedItem, "fname");
        mBottomSheetStorageFragment.dismiss();
        showExportTableData(currentTbl);
    }

    @Override
    public void BottomSheetQueryManager() {
        currentTbl = gfadapter.getDataFrom(gfadapter.selectedItem, "fname");
        mBottomSheetStorageFragment.dismiss();
        showSQLActivity("");
    }

    @Override
    public void BottomSheetRunBatch() {
        mBottomSheetStorageFragment.dismiss();
        showQueryRunBatch();
    }


    /**
     * Starts the CSV import screen for the given table and passes only its name. The import screen
     * receives no DBPATH here.
     */
    public void showImportData(String tableName) {
        if (Utils.isLightVersion(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "import csv data is available in donate version only!", Toast.LENGTH_SHORT).show();

        }


        Intent myIntent = new Intent(DataBaseDisplay.this, DisplayImportFile.class);
        myIntent.putExtra("TBLNAME", tableName);

        DataBaseDisplay.this.startActivityForResult(myIntent, DBDISPLAY_ACTIVITY_IMPORT_CSV);
        DataBaseDisplay.this.overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);


    }

    public void showData(String tableName, String itemType) {
        if (itemType.equals("table") || itemType.equals("view")) {
            Intent myIntent = new Intent(DataBaseDisplay.this, TableDisplay.class);
            myIntent.putExtra("DBPATH", dbPath);
            myIntent.putExtra("TBLNAME", tableName);
            myIntent.putExtra("ITEMTYPE", itemType);
            DataBaseDisplay.this.startActivityForResult(myIntent, DBDISPLAY_ACTIVITY_SHOW_TABLEDATA);
            DataBaseDisplay.this.overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);

        }
    }

    /**
     * Builds a select-all query for the table and passes it to the export screen along with the
     * name. For table orders the query is "select *from [orders];". The square brackets are SQLite
     * identifier quoting.
     */
    public void showExportTableData(String tableName) {
        if (Utils.isLightVersion(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "export data to csv is available in donate version only!", Toast.LENGTH_SHORT).show();

        }

        Intent myIntent = new Intent(DataBaseDisplay.this, ExportData.class);
        String query = "select *from [" + tableName + "];";

        myIntent.putExtra("TBLNAME", tableName);
        myIntent.putExtra("query", query);
        DataBaseDisplay.this.startActivityForResult(myIntent, DBDISPLAY_ACTIVITY_SHOW_TABLEDATA);
        DataBaseDisplay.this.overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);


    }

    public void showTableCreate() {
        Intent myIntent = new Intent(DataBaseDisplay.this, TableCreate.class);
        myIntent.putExtra("DBPATH", dbPath);

        DataBaseDisplay.this.startActivityForResult(myIntent, DBDISPLAY_ACTIVITY_CREATE_TABLE);
        DataBaseDisplay.this.overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
    }

    /**
     * Gathers the names of every table and view in the current, possibly filtered, list for the
     * query screen's TBL_LIST. Triggers and indexes are skipped. initialSQL pre-fills the editor,
     * and the empty string opens it blank.
     */
    public void showSQLActivity(String initialSQL) {
        Intent myIntent = new Intent(DataBaseDisplay.this, QueryMaker.class);

        ArrayList<String> list = new ArrayList<String>();
        if (gfadapter.getCount() > 0) {
            int count = gfadapter.getCount();
            for (int i = 0; i < count; i++) {
                String fname = gfadapter.getDataFrom(i, "fname");
                String type = gfadapter.getDataTypeFrom(i);   // table , view

                if (type.equals("table") || type.equals("view")) {
                    list.add(fname);
                }

            }
        }

        myIntent.putExtra("DBPATH", dbPath);
        myIntent.putStringArrayListExtra("TBL_LIST", list);
        myIntent.putExtra("CURRENT_SQL", initialSQL);
        DataBaseDisplay.this.startActivityForResult(myIntent, DBDISPLAY_ACTIVITY_SHOW_SQL);
        DataBaseDisplay.this.overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
    }

    /**
     * Starts the batch runner with the fixed file path given in the "file" extra.
     */
    public void showQueryRunBatch() {
        Intent myIntent = new Intent(DataBaseDisplay.this, QueryRunBatch.class);
        myIntent.putExtra("DBPATH", dbPath);
        myIntent.putExtra("file", "/mnt/sdcard/sql.txt");
        DataBaseDisplay.this.startActivityForResult(myIntent, DBDISPLAY_ACTIVITY_SHOW_SQL_BATCH);
        DataBaseDisplay.this.overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
    }

    /**
     * Asks the adapter's database for the stored SQL of the named item and shows it in the schema
     * card. selected is recorded as the card's tag.
     */
    public void showTableSchema(String tableName, String itemType, int selected) {
        String sql = dba.listSqliteMasterItemSql(itemType, tableName);
        cardSchemaName.setText(tableName);
        onDisplayItemSelected(sql, selected);
    }

    /**
     * Selects a row without opening its data. The adapter is notified afterwards so the rows are
     * redrawn with the new selectedItem.
     */
    public void showTableSchemaClick(int selected) {
        gfadapter.selectedItem = selected;
        currentTbl = gfadapter.getFullPath(gfadapter.selectedItem);
        String type = gfadapter.getDataTypeFrom(gfadapter.selectedItem);

        showTableSchema(currentTbl, type, selected);
        gfadapter.notifyDataSetChanged();
    }

    /**
     * Does nothing for null or empty text, so an empty schema card shows no toast. Below Honeycomb
     * the older android.text clipboard API is used, and from Honeycomb on a plain-text ClipData
     * labelled "sqlitemaster" is used.
     */
    void copyToClipBoard(String text) {
        if (text != null && !text.isEmpty()) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("sqlitemaster", text);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), "Schema copied to clipboard", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty list only shows a toast. For a non-empty list the sheet opens only when the
     * selected row is a table or view; any other type does nothing.
     */
    public void showpBottomSheetMoreitems() {

        if (gfadapter.getCount() <= 0) {
            Toast.makeText(getApplicationContext(), "Empty table/view list", Toast.LENGTH_SHORT).show();
            return;
        }

        String type = gfadapter.getDataTypeFrom(gfadapter.selectedItem);   // table , view
        if (type.equals("table") || type.equals("view")) {

            mBottomSheetStorageFragment = new BottomSheetDatabaseDisplayMore();
            mBottomSheetStorageFragment.setParams(this, R.layout.popup_databaseops, type);
            mBottomSheetStorageFragment.show(getSupportFragmentManager(), mBottomSheetStorageFragment.getTag());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilTheme.setCurrentTheme(this);
        setContentView(R.layout.activity_dbdisplay);

        actionBar = getSupportActionBar();
        // The custom view replaces the default title area, and zero elevation removes the shadow
        // under the bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);

        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_dbdisplay, null);
        actionBar.setCustomView(v);

        final ListView list = (ListView) findViewById(R.id.listDatabaseTableExplorer);
        list.setVerticalScrollBarEnabled(false);

        dbPath = getIntent().getStringExtra("DBPATH");
        dba = SQLiteMaster.getDBA(this, dbPath);

        // Returning right after finish() skips every listener and adapter setup below, so no
        // handler can run with a null dba.
        if (dba == null) {
            Toast.makeText(getApplicationContext(),
                    "Sorry for some reason it encountered error. Click again to reopen the database. I do not know why, tried hard to find it. Send me email if you know how to reproduce this. I want to fix this, sorry.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        cardSchemaName = (TextView) findViewById(R.id.cardSchemaName);

        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        // Reads the theme's customButtonColor attribute. With resolveRefs set to true,
        // typedValue.data holds the resolved color, which tints both card headers.
        theme.resolveAttribute(R.attr.customButtonColor, typedValue, true);
        int colorr = typedValue.data;
        // header backgrounds are <shape> drawables, tinted with the theme button color
        ((GradientDrawable) findViewById(R.id.cardTablesHeader).getBackground()).setColor(colorr);
        ((GradientDrawable) findViewById(R.id.cardTablesHeader).getBackground()).setStroke(2, colorr);

        ((GradientDrawable) findViewById(R.id.cardSchemaHeader).getBackground()).setColor(colorr);
        ((GradientDrawable) findViewById(R.id.cardSchemaHeader).getBackground()).setStroke(2, colorr);

        // Collects the two headers, the list and the schema text, then makes each of them visible.
        views.clear();

        views.add(findViewById(R.id.cardTablesHeader));
        views.add(findViewById(R.id.listDatabaseTableExplorer));
        views.add(findViewById(R.id.cardSchemaHeader));
        views.add(findViewById(R.id.tsSchema));

        List<Integer> listDelay = new ArrayList<Integer>();
        int delay = 2000;
        listDelay.add(delay);
        listDelay.add(delay + 100);
        listDelay.add(delay + 200);
        listDelay.add(delay + 300);

        for (int i = 0; i < views.size(); i++) {
            views.get(i).setVisibility(View.VISIBLE);
        }

        // The empty string is the initial filter, so the adapter starts with every entry.
        gfadapter = new DBExplorer(this, dba, "");
        list.setAdapter(gfadapter);
        ((ImageView) findViewById(R.id.dbdisplay_imagemoreitems)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpBottomSheetMoreitems();
            }
        });

        {  // header text
            String titleText = dbPath;
            TextView tv = (TextView) findViewById(R.id.tabledisplay_subtitle_text);
            // Keeps the file name after the last slash, cut to 15 characters, then appends the
            // entry count. For example "/data/mydatabase.sqlite" with 4 entries becomes
            // "mydatabase.sqli, 4" and is shown as "MYDATABASE.SQLI, 4".
            titleText = titleText.substring(titleText.lastIndexOf("/") + 1);
            int maxlength = titleText.length() <= 15 ? titleText.length() : 15;
            titleText = titleText.substring(0, maxlength) + ", " + gfadapter.getCount();
            tv.setText(titleText.toUpperCase());
        }


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int selected, long id) {


                // A tap updates the selection and the schema card first, then opens the row's data
                // screen. showData opens data only for tables and views, so a tap on a trigger or
                // index only shows its schema.
                gfadapter.selectedItem = selected;
                currentTbl = gfadapter.getFullPath(gfadapter.selectedItem);
                cardSchemaName.setText(currentTbl);

                String type = gfadapter.getDataTypeFrom(gfadapter.selectedItem);
                showTableSchema(currentTbl, type, selected);
                gfadapter.notifyDataSetChanged();
                Utils.avoidDoubleClicks(view);
                showData(currentTbl, type);
            }

        });

        ImageView fabsql = (ImageView) findViewById(R.id.dbdisplay_sql);
        fabsql.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current selection is recorded, but showSQLActivity still opens an empty
                // editor.
                currentTbl = gfadapter.getDataFrom(gfadapter.selectedItem, "fname");
                cardSchemaName.setText(currentTbl);
                showSQLActivity("");
            }
        });

        ImageView btnCopyClipboard = (ImageView) findViewById(R.id.cardSchemaCopy);
        btnCopyClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) findViewById(R.id.tsSchema);
                String text = tv.getText().toString();
                copyToClipBoard(text);

            }
        });


        CardView fab_add_newtable = (CardView) findViewById(R.id.cardfab_add_newtable);
        fab_add_newtable.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showTableCreate();
                                                }
                                            }
        );


        // The stored open counter is read before it is incremented. The ad check below therefore
        // uses the count from before this open.
        int tdopen = Utils.conf_get_totalDBOpenAttempted(this);
        Utils.conf_set_totalDBOpenAttempted(tdopen + 1, this);


        String type = gfadapter.getDataTypeFrom(gfadapter.selectedItem);
        String fname = gfadapter.getDataFrom(gfadapter.selectedItem, "fname");

        {
            TextView tv = (TextView) findViewById(R.id.tsSchema);
            // -1 marks "no item shown yet" for onDisplayItemSelected. The tag must be set before
            // the first showTableSchema call, because onDisplayItemSelected unboxes it as an int.
            tv.setTag(-1);
            // With an empty database the schema card is left blank.
            if (gfadapter.getCount() > 0) {
                showTableSchema(fname, type, gfadapter.selectedItem);
            }

        }


        final EditText edtDbTblsTopSearchFilter1 = (EditText) findViewById(R.id.edtDbTblsTopSearchFilter1);
        edtDbTblsTopSearchFilter1.setText("");
        edtDbTblsTopSearchFilter1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            // The list is rebuilt after every edit of the filter text.
            @Override
            public void afterTextChanged(Editable s) {
                refresh_databasedisplay();
            }

        });

        ImageView edtDbTblsTopSearchClear1 = (ImageView) findViewById(R.id.edtDbTblsTopSearchClear1);

        edtDbTblsTopSearchClear1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text already fires afterTextChanged, so the list is rebuilt twice on
                // a clear.
                edtDbTblsTopSearchFilter1.setText("");
                refresh_databasedisplay();
            }
        });


        AdView adView = (AdView) findViewById(R.id.adView2);

        // Ads load only in the light version, and only when the count read above is greater than
        // 5. In every other case the ad view is removed from the layout.
        if (Utils.isLightVersion(getApplicationContext())) {
            if (tdopen > 5) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        } else {
            adView.setVisibility(View.GONE);
        }


    }

    /**
     * Resets the selection to row 0, rebuilds the adapter with the lower-cased filter, and then
     * tries to restore the previous selection. It scans for the first row whose "tblname" equals
     * currentTbl. If currentTbl is null or empty, or no row matches, row 0 stays selected.
     */
    void refresh_databasedisplay() {
        gfadapter.selectedItem = 0;
        final EditText edtDbTblsTopSearchFilter1 = (EditText) findViewById(R.id.edtDbTblsTopSearchFilter1);
        String filter = edtDbTblsTopSearchFilter1.getText().toString().toLowerCase();
        gfadapter.buildData(dba, filter);


        if (currentTbl != null && !currentTbl.equals("")) {
            if (gfadapter.getCount() > 0) {
                for (int i = 0; i < gfadapter.getCount(); i++) {
                    HashMap<String, String> item = gfadapter.data.get(i);
                    String ntbl = item.get("tblname");
                    if (ntbl.equals(currentTbl)) {
                        gfadapter.selectedItem = i;
                        break;
                    }
                }
            }
        }


        gfadapter.notifyDataSetChanged();

        // When the filter leaves no rows, currentTbl and the schema card keep their old values.
        if (gfadapter.getCount() > 0) {
            currentTbl = gfadapter.getDataFrom(gfadapter.selectedItem, "fname");
            cardSchemaName.setText(currentTbl);
            String type = gfadapter.getDataTypeFrom(gfadapter.selectedItem);
            showTableSchema(currentTbl, type, gfadapter.selectedItem);
        }

    }

    /**
     * Returns true without inflating a menu, so the action bar has no options items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow takes the same path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CardView fab_add_newtable = (CardView) findViewById(R.id.cardfab_add_newtable);
        // A create-table result with RESULT_OK either refreshes the list or, when the extras carry
        // non-empty "SQL", opens the query screen pre-filled with it. Non-OK results are ignored.
        // The early return keeps this request code out of the check below.
        if (requestCode == DBDISPLAY_ACTIVITY_CREATE_TABLE) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    refresh_databasedisplay();
                    return;
                }

                Bundle bundle = data.getExtras();
                String sql = bundle.getString("SQL", "");
                if (sql.equals("")) {
                    refresh_databasedisplay();
                } else {
                    showSQLActivity(sql);
                }
            }
            return;
        }

        // Export also uses request code 0, so an export screen returning RESULT_OK refreshes the
        // list too.
        if (requestCode == DBDISPLAY_ACTIVITY_SHOW_SQL || requestCode == DBDISPLAY_ACTIVITY_SHOW_TABLEDATA || requestCode == DBDISPLAY_ACTIVITY_IMPORT_CSV) {
            if (resultCode == RESULT_OK) {
                refresh_databasedisplay();
            }
        }
    }

    /**
     * Shows the SQL and stores id as the card's tag. The previous tag is read first, so the old
     * and new selections can be compared.
     */
    public void onDisplayItemSelected(String sql, int id) {
        TextView tv = (TextView) findViewById(R.id.tsSchema);
        int selidd = (int) tv.getTag();
        tv.setTag(id);
        tv.setText(sql);
        List<View> views2 = new ArrayList<View>();
        if (selidd != -1 && selidd != id) {
            views2.add(findViewById(R.id.tsSchema));
        }

    }

    List<View> views = new ArrayList<View>();
    List<View> views2 = new ArrayList<View>();

    /**
     * Finishes with a slide-in-left animation instead of the default transition.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
    }

    /**
     * Fetches the adapter again from SQLiteMaster. If that fails it finishes the activity and
     * returns "". Otherwise it builds an insert-select that copies every column of tbl into a
     * table literally named othertbl, for the user to edit in the query screen. For columns id and
     * name of table users the result is: insert into othertbl select "id", "name" from 'users';
     */
    String cloneTableData(String tbl) {
        dba = SQLiteMaster.getDBA(this, dbPath);
        if (dba == null) {
            Toast.makeText(getApplicationContext(), "Sorry for some reason it encountered error. Click again to reopen the database. I do not know why, tried hard to find it. Send me email if you know how to reproduce this. I want to fix this, sorry.", Toast.LENGTH_LONG).show();
            finish();
            return "";
        }

        // generate sql: insert all columns of the table into othertbl
        ArrayList<HashMap<String, String>> schema = dba.buildSchema(tbl);
        ArrayList<String> columns = dba.getTblColumns(schema);

        String sql = "insert into othertbl select ";
        for (int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            sql += "\"" + col + "\"";

            // A separator is added after every column except the last.
            if (i != columns.size() - 1) {
                sql += ", ";
            }
        }
        sql += " from '" + tbl + "';";
        return sql;
    }

    /**
     * The tapped view's tag must hold the row index as an Integer, because the cast below fails on
     * anything else. The row is selected and its schema shown before the popup opens. Tables get
     * the table menu, and every other type gets the view menu.
     */
    public void showDataBaseMorePopUp(View v) {
        gfadapter.selectedItem = (Integer) v.getTag();

        currentTbl = gfadapter.getDataFrom(gfadapter.selectedItem, "fname");
        cardSchemaName.setText(currentTbl);
        gfadapter.notifyDataSetChanged();

        String type = gfadapter.getDataTypeFrom(gfadapter.selectedItem);
        showTableSchema(currentTbl, type, gfadapter.selectedItem);

        PopupMenu popup = new PopupMenu(this, v);
        if (type.equals("table")) popup.getMenuInflater().inflate(R.menu.menutableoperation, popup.getMenu());
        else popup.getMenuInflater().inflate(R.menu.menuviewoperation, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Captured when the item is clicked, not when the popup is built. The
                // CloneTableSchema case can change currentTbl afterwards.
                String tblName = currentTbl;
                String tblType = gfadapter.getDataTypeFrom(gfadapter.selectedItem);

                // No case runs SQL directly. Each one builds a statement and hands it to the query
                // screen, where the user can edit it before running it. Every branch returns true,
                // so the click counts as handled.
                switch (item.getItemId()) {
                    case R.id.CloneTableSchema: {
                        // Re-reads the full name and type so the stored CREATE statement of this
                        // exact item is copied into the editor.
                        currentTbl = gfadapter.getFullPath(gfadapter.selectedItem);
                        String ttype = gfadapter.getDataTypeFrom(gfadapter.selectedItem);
                        String sql = dba.listSqliteMasterItemSql(ttype, currentTbl);
                        showSQLActivity(sql);
                    }
                    return true;

                    case R.id.CloneTableData: {
                        String sql = cloneTableData(currentTbl);
                        showSQLActivity(sql);
                    }
                    return true;

                    case R.id.DropAcolumn:
                        Utils.msgbox("Info of drop column", "Sqlite does not support drop column from a table. As a work around please" + "\n" + "1. Clone Table Schema excluding the column to be deleted." + "\n" + "2. Clone original Table Data excluding the column to be deleted." + "\n" + "3. Verify the new cloned table and its data" + "\n" + "4. Drop the original table." + "\n" + "5. Rename cloned table to original table name.", DataBaseDisplay.this, false);
                        return true;

                    case R.id.AlterTable: {
                        // A template for the user to edit: a placeholder column named newcol of
                        // type integer.
                        String sql = "alter table '" + tblName + "' add column newcol integer;";
                        showSQLActivity(sql);
                    }
                    return true;

                    case R.id.renameTable: {
                        String sql = "alter table '" + tblName + "' rename to newtblname;";
                        showSQLActivity(sql);
                    }
                    return true;

                    case R.id.importCSV:
                        showImportData(tblName);
                        return true;

                    case R.id.exportToCSV:
                        showExportTableData(tblName);
                        return true;

                    case R.id.deleteRowsTable: {
                        String sql = "delete from '" + tblName + "';";
                        showSQLActivity(sql);
                    }
                    return true;

                    // The DROP keyword follows the item type. A type that matches none of the four
                    // branches leaves sql empty, so the query screen opens blank.
                    case R.id.DropTable: {
                        String sql = "";
                        if (tblType.equals("table")) {
                            sql = "drop table if exists '" + currentTbl + "';";
                        } else if (tblType.equals("view")) {
                            sql = "drop view if exists '" + currentTbl + "';";
                        } else if (tblType.equals("trigger")) {
                            sql = "drop trigger if exists '" + currentTbl + "';";
                        } else if (tblType.equals("index")) {
                            sql = "drop index if exists '" + currentTbl + "';";
                        }

                        showSQLActivity(sql);
                    }
                    return true;
                    default:
                        return true;
                }
            }
        });

        popup.show();
    }

}
