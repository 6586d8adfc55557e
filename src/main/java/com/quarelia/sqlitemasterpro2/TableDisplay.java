/*
 * Shows one table or view of an SQLite database as a paged grid, and is the hub for filtering,
 * sorting, copying, exporting, importing, inserting and editing its rows.
 * ExecuteQueryToLoadTableData opens the shared static g_cursor over the whole filtered and ordered
 * result and records total_rows. showSqlResults then reads one page slice from that cursor into
 * sqlres and rebuilds the grid views. Paging, the search bar, header clicks and results from the
 * row editors each change start_pos, end_pos, wclause or the order-by fields, then repeat that
 * query-then-render pair. The tapped row index kept in current_selection links the grid to the
 * copy and edit actions.
 */
package com.quarelia.sqlitemasterpro2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.quarelia.sqlitemasterpro2.util.Typewriter;
import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Activity state lives in package-private fields that the many anonymous listeners below read and
 * change. Most methods work from the schema lists and sqlres rather than from arguments.
 */
public class TableDisplay extends AppCompatActivity {

    /**
     * Database file path taken from the DBPATH extra in onCreate and passed on to the row editors.
     */
    String dbPath="";
    /**
     * Adapter from SQLiteMaster.getDBA for dbPath. onCreate finishes the activity when it is null,
     * so later methods use it without a check.
     */
    AnyDBAdapter dba=null;
    /**
     * One-based, inclusive bounds of the visible page. showSqlResults takes them zero-based, so
     * every caller subtracts one. With 100 rows per page, the first page is rows 1 to 100 and the
     * second is 101 to 200.
     */
    int start_pos=1,cur_display_rows=100,end_pos=cur_display_rows;
    /**
     * Page of rows read from g_cursor by the last showSqlResults. rowNew holds the values and
     * rowtypes the matching Cursor field type codes, both indexed first by row within the page,
     * then by column.
     */
    SQLResults sqlres=null;
    /**
     * Request codes that tell onActivityResult which child screen returned. The update, insert and
     * import codes trigger a reload.
     */
    int REQUEST_ROWUPDATE=1;
    int REQUEST_INSERT=2;
    int DBDISPLAY_ACTIVITY_IMPORT_CSV=3;
    boolean endof_res=false;
    /**
     * Index of the selected row within the current page, not within the table. -1 means none, and
     * showSqlResults turns -1 into 0 once rows are shown.
     */
    int current_selection=-1;
    /**
     * Filter suffix appended straight after the table name in every query. It is either empty or a
     * string beginning with " where " from buildWhereClause.
     */
    String wclause="";
    /**
     * Column names and their Cursor field type codes from the schema, kept as parallel lists
     * indexed by column position. The search bar stores such an index in its column label's tag.
     */
    ArrayList<String> tbl_columns;
    ArrayList<Integer> tbltypes;
    /**
     * Row count of the whole filtered result in g_cursor. It is reset to 0 before every query and
     * on read errors, and paging and the copy, edit and export buttons check it.
     */
    int total_rows=0;
    /**
     * Set after every search or successful reload, so onBackPressed reports RESULT_OK to the
     * caller.
     */
    boolean table_updated=false;
    private androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;
    /**
     * Column currently sorted on, and its direction: "asc", "desc" or empty. The header click
     * cycles them, and the order-by row under the header shows them.
     */
    String orderbyColumn="";
    String orderbyState="";
    String currentTbl;
    /**
     * Item type from the ITEMTYPE extra. The code compares it with "table" and "view" to show or
     * hide the insert and import controls and to pick the editor mode.
     */
    String currentItemType=null;
    /**
     * Cursor window size from the settings, passed to every query.
     */
    int cursorWindowSize =0;

    /**
     * Schema rows from buildSchema2. The column names, types and primary key columns are derived
     * from them.
     */
    ArrayList<HashMap<String,String>> tblinfo =new ArrayList<>();

    /**
     * Opens RowDisplayForUpdate for the selected row. current_selection must be a valid index into
     * sqlres.rowNew, or the first get throws; the edit button guards this only by checking that
     * total_rows is above zero. Values are sent as strings in column order, with a parallel list
     * of null flags, so the editor can tell a null from an empty string.
     */
    public void showRowForUpdate()
    {

        Intent rupdate = new Intent(this, RowDisplayForUpdate.class);

        rupdate.putExtra("DBPATH", dbPath);
        rupdate.putExtra("CURRENT_TBLNAME", currentTbl);


        //first get column count from current row, which is clicked

        int cc= sqlres.rowNew.get(current_selection).size();

        // Both lists stay parallel to tbl_columns: one entry per column, in column order.
        ArrayList<String> row_data = new ArrayList<String>();
        ArrayList<Integer> row_null = new ArrayList<Integer>();

        //now column by column append the data for current row

        for(int i=0;i<cc;i++)
        {
            int type            =sqlres.rowtypes.get(current_selection).get(i);
            SQLColumnValue val  =sqlres.rowNew.get(current_selection).get(i);

            //addd it to the list, if its non-blob data
            //in case of blob data, write content into file to show

            if (type == Cursor.FIELD_TYPE_BLOB) {

                // Blob bytes cannot travel as a string extra. They are written to a new file with
                // a random UUID name in the app's public picture directory, and the file path is
                // sent in the blob's place. onCreate creates that directory when the table has
                // blob columns.
                String uuid_file = UUID.randomUUID().toString();
                  String dest_path=Utils.getMyPublicPictureDir(Utils.getAppTag(this)) + "/" + uuid_file;
                Utils.writeFileDataAsBytes(val.bData, dest_path);
                row_data.add(dest_path);

            } else {
                row_data.add(val.sData);
            }


            //set an array list to populate IS_NULL or NOT
            if (val.isNull) {
                // 1 marks a null value and 0 a present one. For example, a row (5, null, "x")
                // gives [0, 1, 0].
                row_null.add(1);
            } else {
                row_null.add(0);
            }

        }

        rupdate.putIntegerArrayListExtra("CURRENT_ROWNULLS", row_null);

        //add this metadata to list now
        rupdate.putStringArrayListExtra("CURRENT_ROWDATA", row_data);
        rupdate.putStringArrayListExtra("CURRENT_COLNAMES", tbl_columns);
        rupdate.putIntegerArrayListExtra("CURRENT_ROWTYPES", tbltypes);
        // Primary key column names from the schema let the editor identify the row to change.
        rupdate.putStringArrayListExtra("CURRENT_PK", AnyDBAdapter.getTblPks(tblinfo));

        // For views, the editor is told to use its SQL display type instead of its default.
        if(currentItemType.equals("view"))
        {
            rupdate.putExtra("CURRENT_DISPLAY_TYPE", RowUpdateAdpater.DISPLAY_TYPE_SQL);
        }

        // The reply comes back to onActivityResult under REQUEST_ROWUPDATE, which reloads the page
        // on RESULT_OK.
        startActivityForResult(rupdate, REQUEST_ROWUPDATE );
        overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);

    }

    /**
     * Opens RowDisplayForInsert with the table name, its primary keys and the column names and
     * types. A RESULT_OK reply under REQUEST_INSERT reloads the table. The add-row card that calls
     * this is shown only for tables.
     */
    public void showRowForInsert()
    {
             /* show a activity to fill up the values for row for insertion
         *
         *
         * */

        Intent intent = new Intent(this, RowDisplayForInsert.class);


        intent.putExtra("DBPATH", dbPath);
        intent.putExtra("TBLNAME", currentTbl);
        intent.putExtra("CURRENT_PK", AnyDBAdapter.getTblPks(tblinfo));

        //add this metadata to list now for inserting into the current table

        intent.putStringArrayListExtra("CURRENT_COLNAMES", tbl_columns);
        intent.putIntegerArrayListExtra("CURRENT_ROWTYPES", tbltypes);

        startActivityForResult(intent, REQUEST_INSERT);

        overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);

    }

    /**
     * Tints every cell of one page row to mark it selected. Children of the tblRows layout are the
     * header row at index 0, the order-by row at 1 and data row r at r + 2. The count check drops
     * rows far beyond the grid. getChildAt returns null for an index at or past the child count,
     * so the null check catches a row equal to the count minus two.
     */
    void selectThisRow(int row)
    {

        LinearLayout root = (LinearLayout) findViewById(R.id.tblRows);
        int cc = root.getChildCount();
        if (cc < (row + 2)) {
            return;
        }

        //+2 skips the header row and the order-by indicator row

        LinearLayout l = (LinearLayout) root.getChildAt(row + 2);
        if (l == null) {
            return;
        }

        cc = l.getChildCount();

        //for each column set the background colour

        for (int i = 0; i < cc; i++) {

            //get the child view

            View v = l.getChildAt(i);
            if (v == null) {
                return;
            }

            //set the background color

            v.setBackgroundColor(Color.rgb(241, 246, 254));

        }

    }


    /**
     * Mirror of selectThisRow. It paints the cells of one page row white again, using the same r +
     * 2 child offset and the same out-of-range guards.
     */
    void unSelectThisRow(int row)
    {
    LinearLayout root = (LinearLayout) findViewById(R.id.tblRows);
    int cc = root.getChildCount();
        if (cc < (row + 2)) {
        return;
    }

    //+2 skips the header row and the order-by indicator row

    LinearLayout l = (LinearLayout) root.getChildAt(row + 2);
        if (l == null) {
        return;
    }

    cc = l.getChildCount();

    //for each column set the background colour

        for (int i = 0; i < cc; i++) {

        //get the child view

        View v = l.getChildAt(i);
        if (v == null) {
        return;
    }

    //set the background color

        v.setBackgroundColor(Color.rgb(255, 255, 255));

    }
    }


    /**
     * Copies one page row as a single comma-joined line, with blob cells left empty; for example,
     * (7, "ann", blob) becomes "7,ann,". Values are joined as they are, without quoting. Any
     * exception, such as a crow of -1 when nothing is selected, shows the error card instead of
     * copying.
     */
    void copythisrowtoclipboard(int crow)
    {

        //not copying the blob data clip board

        try {
            String coldata = "";
            int cc = sqlres.rowNew.get(crow).size();
            for (int i = 0; i < cc; i++) {
                SQLColumnValue scv =  sqlres.rowNew.get(crow).get(i);
                String col = "";

                //blob columns are copied as empty values
                if (scv.type != Cursor.FIELD_TYPE_BLOB) {
                    col = scv.sData;
                }

                // No separator goes before the first column, so n columns give n minus 1 commas.
                if (i != 0) {
                    coldata = coldata + "," + col;
                } else {
                    coldata = coldata + col;
                }
            }

            // Below API level 11 only the older text clipboard exists; newer systems take a
            // ClipData clip.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(coldata);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("sqlitemaster", coldata);
                clipboard.setPrimaryClip(clip);
            }

            displaySnakbar("Row has been copied to clipboard");

        } catch (Exception ex) {

            displayError("An error encountered. If you think this is some bug in my code, you can email me with details, I will fix it. Error-" + ex.getLocalizedMessage());
        }

    }

    /**
     * Builds the cell for row r, column c of the page. Null cells show "null" and blob cells
     * "BLOB". Other values show at most 50 characters plus "..", so a 60-character string shows
     * its first 50. The width is the column's measured width plus 20 scaled-density units plus the
     * user's extra padding, so every cell matches its header. The view id is set to r so the click
     * handler knows which row was tapped.
     */
    public TextView generateTextView(int r,int c,int tv_fgcolor,String user_font_size,float fsize,ArrayList<Integer> columns_widths,int padding)
    {

        //first get current value,and its type

        SQLColumnValue ccv = sqlres.rowNew.get(r).get(c);
        Integer ctype = sqlres.rowtypes.get(r).get(c);

        //create a new text view and display its text

        TextView tv = new TextView(this);
        tv.setTextColor(tv_fgcolor);

        if (ctype == Cursor.FIELD_TYPE_NULL) {
            tv.setText("null");
        } else if (ctype == Cursor.FIELD_TYPE_BLOB) {
            tv.setText("BLOB");
        } else {
            //change the string to 50 characters to display

            String txt = ccv.sData;
            // showSqlResults uses the same 50-character cut when it measures column widths, so the
            // measured width fits the shown text.
            if (ccv.sData.length() > 50) {
                txt = ccv.sData.substring(0, 50) + "..";
            }
            tv.setText(txt);
            tv.setSingleLine(false);
        }

        //set the row number for this text view

        tv.setId(r);

        if (user_font_size.equals("default") == false) {
            tv.setTextSize(fsize);
        }


        //set the padding for this row text view

        int w = columns_widths.get(c);
        tv.setPadding(10, 15, 10, 15);
        // For example, w 120, scaledDensity 2 and padding 10 give 120 + 40 + 10 = 170 pixels.
        tv.setWidth(w + (int) (20 * getResources().getDisplayMetrics().scaledDensity) + padding);

        //set the background to white colour

        tv.setBackgroundColor(Color.rgb(255, 255, 255));

        //set the click listener to allo to edit this row for update (delete can be taken care there)

        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View tv) {

                // The id set by setId(r) is the page row index. A tap on a different row moves the
                // highlight and the selection; a tap on the row already selected opens it in the
                // update editor.
                int sr = tv.getId();

                //check if this is different from current selection?

                if (current_selection != sr) {
                    //now unselect prev,if any
                    unSelectThisRow(current_selection);
                    //current selected is the new selection
                    selectThisRow(sr);
                    //make this the current selection
                    current_selection = sr;

                } else {
                    //avoid double click
                    Utils.avoidDoubleClicks(tv);

                    //hand this row over to a new activity for editing

                    showRowForUpdate();
                }
            }
        });

        return tv;
    }


    /**
     * Checks whether blob bytes decode as an image, returning a bitmap scaled to w1 by h1, or
     * null. Density scaling is off, so the decoded size is the stored pixel size. BitmapFactory
     * leaves outWidth and outHeight at -1 when the bytes are not an image, and any exception also
     * yields null, so callers only check for null.
     */
    Bitmap getBlobAnImage(byte[] b,int w1,int h1) {

        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            options.inScaled = false;

            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length, options);

            if ((options.outWidth == -1) || (options.outHeight == -1)) {
                return null;
            }

            // Filtering is off, so scaling samples the nearest pixels.
            return Bitmap.createScaledBitmap(bmp, w1, h1, false);

        } catch (Exception ex) {

        }

        return null;

    }

    /**
     * Builds the cell for a blob at row r, column c as a w1 by h1 image view. The bitmap from
     * getBlobAnImage only decides the path. When the bytes decode, Glide loads the SQLColumnValue
     * itself into the view at that size; otherwise a generic blob icon is shown. Clicks select or
     * open the row the same way as for text cells, through the id set to r.
     */
    public ImageView generateImageView(int r, int c, int tv_fgcolor, int w1, int h1,
             ArrayList<Integer> columns_widths, int padding)
    {

        //first get current value

                                    SQLColumnValue ccv = sqlres.rowNew.get(r).get(c);
        //get the bitmap for this blob

        Bitmap bm = getBlobAnImage(ccv.bData, w1, h1);

        ImageView iv = new ImageView(this);

        LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(w1, h1);
        ivlp.gravity = Gravity.CENTER;
        iv.setLayoutParams(ivlp);

        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        //if there is any bitmap, move it on

        if (bm != null) {

                    GlideApp.with(this)
                        .asBitmap()
                        .load(ccv)
                        .fitCenter()
                        .override(w1, h1)
                        .centerCrop()
                        .into(iv)
                       ;

        } else {
        iv.setImageResource(R.drawable.blob_new_36);
         }


        //set the row number for this image view

        iv.setId(r);

        iv.setPadding(10, 15, 10, 15);

        //set the background to white colour

        iv.setBackgroundColor(Color.rgb(255, 255, 255));

        //set the click listener to allo to edit this row for update (delete can be taken care there)

        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View tv) {

                        int sr = tv.getId();

                //check if this is different from current selection?

                if (current_selection != sr) {
                    //now unselect prev,if any
                    unSelectThisRow(current_selection);
                    //current selected is the new selection
                    selectThisRow(sr);
                    //make this the current selection
                    current_selection = sr;

                } else {
                //hand this row over to a new activity for editing

                showRowForUpdate();
                }
            }
        });

    return iv;
    }


    /**
     * Shows the error card with the given message and wires its two buttons: one hides the card,
     * the other passes the same message to Utils.sendEmail. The listeners are replaced on each
     * call, so the email button always carries the latest message.
     */
    void displayError(final String arg) {
            CardView c = (CardView) findViewById(R.id.cardError);
            c.setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.tsErrorableDisplay);
            tv.setText(arg);
            c = (CardView) findViewById(R.id.cardHideError);
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    CardView c = (CardView) findViewById(R.id.cardError);
                    c.setVisibility(View.GONE);
                }
            });

            c = (CardView) findViewById(R.id.cardEmailError);
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    //send the error

                    Utils.sendEmail(arg, TableDisplay.this);
                }
            });

    }


    /**
     * Redraws the grid for zero-based result rows sr to er inclusive. It clears the grid and reads
     * that slice of g_cursor into sqlres. It measures each column as the widest of its header and
     * shown values, then adds the header row, the order-by row and one row per result, in the
     * child order selectThisRow relies on. Finally it keeps current_selection inside the page and
     * highlights it. A read error sets total_rows to 0 and shows the error card over an empty
     * grid.
     */
    public void showSqlResults(int sr, int er)
    {
        int rc = 0;

        ArrayList<Integer> columns_widths = new ArrayList<>();

        //first get the rootview and clear it and try to add a header row into it

        LinearLayout root = (LinearLayout) findViewById(R.id.tblRows);

        // The grid is cleared before the empty check, so an empty result leaves no header either.
        root.removeAllViews();


        if (total_rows == 0) {
            return;
        }

        //blob thumb value

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decoding bounds only reads the icon's size, without allocating pixels. Its height is the
        // default square thumbnail size for blob cells when the settings give no width or height.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_add_box_black_24dp, opt);
        int thumb_blobsize = opt.outHeight;
        int thumb_blobwidth = thumb_blobsize;
        int thumb_blobheight = thumb_blobsize;

        // An empty setting keeps the icon-based default; any other value is parsed as an integer.
        String thumb_width = Utils.conf_get_BlobThumbnailWidth(this);
        if (thumb_width.equals("") == false) {
            thumb_blobwidth = Integer.parseInt(thumb_width);
        }

        String thumb_height = Utils.conf_get_BlobThumbnailHeight(this);
        if (thumb_height.equals("") == false) {
            thumb_blobheight = Integer.parseInt(thumb_height);
        }

        LinearLayout headercols = new LinearLayout(this);
        headercols.setOrientation(LinearLayout.HORIZONTAL);

        Resources.Theme t = getTheme();
        TypedValue tv_dividercolor = new TypedValue();
        t.resolveAttribute(R.attr.customDividerColor, tv_dividercolor, true);

        //row below the header showing the order by state

        LinearLayout orderbylayout = new LinearLayout(this);
        orderbylayout.setOrientation(LinearLayout.HORIZONTAL);

        orderbylayout.setBackgroundColor(Color.rgb(241, 246, 254));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp2.gravity = Gravity.CENTER;

        try {

            // Reads rows sr to er from the shared cursor opened by ExecuteQueryToLoadTableData, so
            // that method must have run first for the current filter and order.
            sqlres=dba.GetDataFromCursor(g_cursor,sr, er);

        } catch (SQLiteBlobTooBigException ex) {
            // A blob larger than the cursor window cannot be read, so the message points to the
            // cursor window size setting that onCreate passes to each query.
            displayError("Error encountered- " + ex.getLocalizedMessage() + ". Please go to settings and set appropriate cursor window size.");
            total_rows = 0;
            return;

        } catch (Exception ex) {
            total_rows = 0;
            displayError("An error encountered. If you think this is some bug in my code, you can email me with details, I will fix it. Error-" + ex.getLocalizedMessage());
            return;
        }


        if (sqlres == null) {
            return;
        }

        rc = sqlres.rowNew.size();

        if (((er - sr) < rc)) {
            endof_res = true;
        }



        //get the font size to use

        String user_font_size = Utils.conf_get_TableFontSize(this);
        float fsize = 10.0f;

        if (user_font_size.equals("default") == false) {
            // A numeric setting is multiplied by the scaled density. With "default", the views
            // keep their own text size and fsize is never applied.
            fsize = Integer.parseInt(user_font_size) * getResources().getDisplayMetrics().scaledDensity;
        }

        //get the column padding, extra width

        int user_col_paddingwidth = Integer.parseInt(Utils.conf_get_TableColExtWidth(this));

        // Column count comes from the first row of the page, so at least one row must have been
        // returned.
        int cc = sqlres.rowNew.get(0).size();

        // This view is only used for its Paint, which measures text at the chosen size.
        TextView tvh1 = new TextView(this);

        if (user_font_size.equals("default") == false) {
            tvh1.setTextSize(fsize);
        }

        //initialize the columns width

        for (int i = 0; i < cc; i++) {
            columns_widths.add(0);
        }

        for (int i = 0; i < cc; i++) {
            String col = sqlres.columns.get(i);

            int w = Utils.getTextWidth(col, tvh1.getPaint());

            //widen very short column names
            if (col.length() < 3) {
                // For example, a two-letter name measured at 20 pixels is widened to 100, so a
                // column such as "id" starts wider than its name alone.
                w = w * 5;
            }

            columns_widths.set(i, w);
        }


        //now get a max width of each column, for all the rows

        for (int j = 0; j < rc; j++) {
            // Each column keeps the largest width seen: the header width, the thumbnail width for
            // blob cells, or the width of the shown text. This lines the rows up under the header.
            for (int i = 0; i < cc; i++) {

                //set the text, color etc
                int w = 0;
                Integer ctype = sqlres.rowtypes.get(j).get(i);
                if (ctype == Cursor.FIELD_TYPE_BLOB) {
                    w = thumb_blobwidth;
                } else {
                    //now get text for the column
                    SQLColumnValue ccv = sqlres.rowNew.get(j).get(i);
                    //change the string to 50 characters to display
                    String txt = ccv.sData;
                    if (ccv.sData.length() > 50) {
                        txt = ccv.sData.substring(0, 50) + "..";
                    }

                    w = Utils.getTextWidth(txt, tvh1.getPaint());
                }

                if (w > columns_widths.get(i)) {
                    columns_widths.set(i, w);
                }
            }
        }

    //get a text color
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = getTheme();
    theme.resolveAttribute(R.attr.customTextViewPrimaryColor, typedValue, true);
    // Resolved once here and handed to every cell, so all cells use the theme's primary text
    // colour.
    int tv_fgcolor = typedValue.data;

    for (int i = 0; i < cc; i++) {

        String col = sqlres.columns.get(i);

    TextView tvh = new TextView(this);
    // order by indicator below the column name
    TextView tvhhr = new TextView(this);

        tvh.setText(col);
        tvhhr.setText("");
        tvhhr.setTextColor(Color.rgb(255, 255, 255));
        // set the text color for header
        tvh.setTextColor(tv_fgcolor);

        int w = columns_widths.get(i);
        tvh.setTypeface(null, Typeface.BOLD);
        tvh.setPadding(10, 20, 10, 20);

        if (user_font_size.equals("default") == false) {
            tvh.setTextSize(fsize);
        }

        // The header cell and its order-by bar use the same width formula as the data cells, which
        // keeps the columns aligned.
        tvh.setWidth(w + (int) (20 * getResources().getDisplayMetrics().scaledDensity) + user_col_paddingwidth);
        tvhhr.setWidth(w + (int) (20 * getResources().getDisplayMetrics().scaledDensity) + user_col_paddingwidth);
        // The order-by bar is a 5-pixel strip. It takes the theme's dark primary colour for
        // ascending, its accent colour for descending, and the plain row colour for unsorted
        // columns.
        tvhhr.setHeight(5);

        if (col.equals(orderbyColumn)) {
            TypedValue typedValue1 = new TypedValue();

            if (orderbyState.equals("asc")) {

                theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, typedValue1, true);
                tvhhr.setBackgroundColor(typedValue1.data);
            } else {
                theme.resolveAttribute(com.google.android.material.R.attr.colorAccent, typedValue1, true);
                tvhhr.setBackgroundColor(typedValue1.data);
            }

        } else {
            //set the background colour
            tvhhr.setBackgroundColor(Color.rgb(241, 246, 254));
        }

        headercols.addView(tvh, lp2);
        orderbylayout.addView(tvhhr, lp2);

        tvh.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

        // The tag is the header's text, the full column name. Repeated clicks on one column cycle
        // asc, desc, then none, and none clears both fields. A click on another column starts it
        // at asc. The query then runs again and the current page is redrawn in the new order.
        String tag = ((TextView) arg0).getText().toString();

        //if this is the already one, toggle it
        if (orderbyColumn.equals(tag)) {
        if (orderbyState.equals("asc")) {
        orderbyState = "desc";
        } else {
        if (orderbyState.equals("desc")) {
        orderbyState = "";
        tag = "";
        }
        }

        } else {
        //now here new one, so make it asc
        orderbyState = "asc";
        }


        //set to current
        orderbyColumn = tag;



        // The reload resets total_rows and reopens g_cursor before the page slice is read again.
        ExecuteQueryToLoadTableData(orderbyColumn, orderbyState, wclause);
        showSqlResults(start_pos - 1, end_pos - 1);
                    }
                });

            }

    // The header goes to child 0 and the order-by row to child 1, which is why selectThisRow and
    // unSelectThisRow add 2.
    root.addView(headercols, lp);
    root.addView(orderbylayout, lp);

    for (int i = 0; i < rc; i++) {

        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL);

        for (int j = 0; j < cc; j++) {

        //set the text, color etc

        Integer ctype = sqlres.rowtypes.get(i).get(j);

        // Null and plain values both become text cells; only blobs become image cells.
        if (ctype == Cursor.FIELD_TYPE_NULL) {

        TextView tv=generateTextView(i, j, tv_fgcolor, user_font_size, fsize, columns_widths, user_col_paddingwidth);
        r.addView(tv, lp);

        }else if(ctype == Cursor.FIELD_TYPE_BLOB) {


            ImageView iv=generateImageView(i,j,tv_fgcolor,thumb_blobwidth,thumb_blobheight,columns_widths,user_col_paddingwidth);

            r.addView(iv, lp);

        } else {

        TextView tv=generateTextView(i, j, tv_fgcolor, user_font_size, fsize, columns_widths, user_col_paddingwidth);

            r.addView(tv, lp);
        }
    }
        root.addView(r, lp);
    }

        //next task is to set the selection to current

        rc=sqlres.rowNew.size();

        // After paging, current_selection is -1 and becomes 0, selecting the first row. If it
        // points past a short last page, it moves to that page's last row; for example, 80 with 30
        // rows shown becomes 29.
        if(rc>0)
        {

            //keep the selection within the displayed rows


            if(current_selection<0)
            {
                current_selection=0;
            }
            else
            {
                if(current_selection>(rc-1))
                    current_selection=rc-1;
            }


            selectThisRow(current_selection);



        }

    }



    /**
     * Sets the action bar title and the position text "total/start-end". The end is cut to the
     * total: total 250, sr 201 and er 300 show "250/201-250", and total 0 shows "0/0-0". Table
     * names over 15 characters show their first 15 followed by "...".
     */
    void showEndPosTxt(int sr,int er,int total) {
        if (er > total) {
            er = total;
        }


        String newtxt=currentTbl;
        if(newtxt.length()>15){
        newtxt=newtxt.substring(0,15)+"...";
        }

        // update the title of the action bar
        TextView t = (TextView)findViewById(R.id.tabledisplay_title_text);
        t.setText(newtxt);


        Typewriter tTitle = (Typewriter)findViewById(R.id.tabledisplay_title_info);

        if (total == 0) {
            tTitle.animateText(total + "/" + "0-" + er);
        } else {
            tTitle.animateText(total + "/" + sr+ "-" + er );
        }

    }


    /**
     * Runs the query over the whole table with the given filter and order, keeps its cursor open
     * in g_cursor and sets total_rows from its count. The previous cursor is closed first, so only
     * one is open at a time. A "LOADING" typewriter replaces the position text while it runs.
     * showSqlResults must follow to draw the rows.
     */
    void ExecuteQueryToLoadTableData(String orderByCol,String orderByState,String whereClause)
    {

        //start typewriter
        Typewriter tTitle = (Typewriter) findViewById(R.id.tabledisplay_title_info);

        tTitle.setVisibility(View.GONE);

        Typewriter t = (Typewriter) findViewById(R.id.tblDisplayTypeWriter_info);
        t.setCharacterDelay(25);
        t.setVisibility(View.VISIBLE);

        t.setEndtext("");
        t.animateText("LOADING  ");

        total_rows=0;

        if(g_cursor !=null)
        {
            g_cursor.close();
            g_cursor=null;
            total_rows=0;
        }

        // The table name goes in single quotes, and whereClause is either empty or starts with "
        // where ", giving for example Select * from 'people' where "age" >= 30.
        String qtobeExecuted="Select * from " + "'" + currentTbl + "'" + whereClause;

        if(orderByCol.equals("")==false)
        {
            // The column is double-quoted with inner double quotes doubled, so a column named a"b
            // becomes "a""b".
            qtobeExecuted=qtobeExecuted+ " order by \"" + orderByCol.replace("\"", "\"\"") + "\" " + orderByState;
        }

        try {


            g_cursor = dba.ExecuteSQLSelectReturnCursor(qtobeExecuted,cursorWindowSize);
            if(g_cursor!=null)
            {
                total_rows = g_cursor.getCount();
            }

        } catch (SQLiteBlobTooBigException ex) {

            // A blob-size error shows a cursor window hint and falls through with total_rows left
            // at 0. Other errors return at once, leaving the loading text in place of the title.
            displayError(Utils.getCursorWindowSuggestion(ex.getLocalizedMessage()));

        } catch (Exception ex) {
            displayError("An error encountered. If you think this is some bug in my code, you can email me with details, I will fix it. Error-" + ex.getLocalizedMessage());
            return;
        }

        //set the title info properly

        t.setVisibility(View.GONE);
        tTitle.setVisibility(View.VISIBLE);

    }

    /**
     * When true, every edit of the filter text runs applySearch; when false, only the search
     * button does. DisplaySearchBar loads it from settings.
     */
    boolean chkAutoSearch=true;
    /**
     * 1 while a filter is applied and 0 when none is. It lets applySearch skip a reload for empty
     * text when nothing is filtered.
     */
    int current_search_type=0;
    /**
     * Applies the search bar filter for value val, or clears it when val is empty, then reloads
     * and redraws. Empty text with no active filter returns at once, so clearing an already empty
     * box runs no query. The where clause is built before the empty check and discarded when
     * clearing.
     */
    public void applySearch(String val)
    {
        String searchclause=buildWhereClause();

        if(val.equals("") && current_search_type==0)
            return;

        //clear the where clause

        current_search_type=1;
        if(val.equals(""))
        {
            searchclause="";
            current_search_type=0;
        }

        wclause=searchclause;

        ExecuteQueryToLoadTableData(orderbyColumn,orderbyState,wclause);

        // Keeps the page inside the new result. With 100 rows per page, start_pos 301 and 150
        // matches, cur_page is 4 and max_page 1 rounds up to 2, so start_pos becomes 101. With no
        // matches, max_page is 0 and start_pos becomes -99, then is reset to 1.
        int cur_page=(((start_pos-1)/ cur_display_rows )+1);

        int max_page=(total_rows/cur_display_rows);

        if((max_page*cur_display_rows)<total_rows)
        {
            max_page=max_page+1;
        }

        //if current page is greater than max page
        if(cur_page>max_page)
        {
            start_pos=(((max_page-1)*cur_display_rows)+1);
            current_selection=-1;
        }

        if(start_pos<0)
        {
            start_pos=1;
        }


        end_pos=start_pos+cur_display_rows-1;

        showEndPosTxt(start_pos, end_pos, total_rows);
        showSqlResults(start_pos - 1, end_pos - 1);

        // The caller gets RESULT_OK on back after any search, not only after row changes.
        table_updated=true;
    }

    /**
     * Opens DisplayImportFile for the table. A RESULT_OK reply under DBDISPLAY_ACTIVITY_IMPORT_CSV
     * reloads the grid.
     */
    public void showImportData(String tablename)
    {

        if (Utils.isLightVersion(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "import csv data is available in donate version only!", Toast.LENGTH_SHORT).show();
        }


        Intent intent = new Intent(this, DisplayImportFile.class);
        intent.putExtra("TBLNAME", tablename);
        startActivityForResult(intent, DBDISPLAY_ACTIVITY_IMPORT_CSV);
        overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
    }

    /**
     * Opens ExportData with the query to export and the row count as a string. With a table name,
     * the query is rebuilt as every column of that table plus the current filter, without the sort
     * order; otherwise the given query is used as is.
     */
    public void showExportTableData(String tablename,String query,int total_rows)
    {

                Intent intent = new Intent(this, ExportData.class);

                String qtobeExecuted = query;

                if(tablename!=null && (tablename.isEmpty()==false)) {
                    qtobeExecuted = "Select * from " + "'" + tablename + "'" + wclause;
                }

                intent.putExtra("TBLNAME", tablename);
                intent.putExtra("query", qtobeExecuted);
                intent.putExtra("nrows", "" + total_rows);

                startActivityForResult(intent,0);
                overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
                  }



    /**
     * Builds the filter clause from the search bar: the column index in the column label's tag,
     * the operator label and the typed value. Blob and null typed columns give "", meaning no
     * filter. Text columns single-quote the value with inner single quotes doubled, and "with"
     * becomes a like match: O'Neil gives where "name" like '%O''Neil%'. Other columns insert the
     * value unquoted, as in where "age" >= 30.
     */
    public String buildWhereClause()
    {
        EditText val1=(EditText)findViewById(R.id.edttblfilter_val1);


        String val1txt=val1.getText().toString();

        // Operator labels carry spaces for the menu, such as " >= ", so they are trimmed here.
        String op=((TextView)findViewById(R.id.txtTableDisplayColsOps)).getText().toString().trim();

        // The tag must already be set; DisplaySearchBar sets it before any search can run.
        int index=(Integer)((TextView)findViewById(R.id.txtTableDisplayColsNames)).getTag();

        String colname=tbl_columns.get(index);
        String whereclause="";
        int coldatatype=tbltypes.get(index);

        if((coldatatype==Cursor.FIELD_TYPE_BLOB) || (coldatatype==Cursor.FIELD_TYPE_NULL))
        {
            //ignore blob values
            return "";
        }

        String filter="";

        if(coldatatype==Cursor.FIELD_TYPE_STRING)
        {
            filter="\"" + colname + "\" ";

            String newtxt=val1txt.replace("'","''");

            if(op.equals("with"))
            {
                filter=filter + "like '%" + newtxt + "%'";
            }
            else
            {
                filter=filter + op + " '" + newtxt + "'";
            }
        }
        else
        {
            filter="\"" + colname + "\" ";
            filter=filter + op + " " + val1txt;
        }

        whereclause=" where " + filter;

        return whereclause;
    }



    /**
     * Operators offered for the chosen column. They are rebuilt whenever the column changes and
     * are read by showOpsPopUpMenu.
     */
    List<String> colops;

    /**
     * Pops up a menu of all columns, using each column index as the item id. Picking one rebuilds
     * the operator list, with "with" first only for text columns, and resets the operator label to
     * the first entry. It also matches the keyboard to the column type, clears the value and shows
     * at most 8 characters of the name, keeping the index in the label's tag for buildWhereClause.
     */
    public void showColsPopUpMenu(View v) {


        PopupMenu popup = new PopupMenu(this, v);


        for(int i=0;i<tbl_columns.size();i++)
        {
            popup.getMenu().add(Menu.FIRST, i, i, tbl_columns.get(i));
        }

        //the provide the code to do the action when any of the menu is selected, used a new listener

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                //get the id of the menu item, which is an index

                int id = item.getItemId();

                colops =new ArrayList<String>();

                if(tbltypes.get(id)==Cursor.FIELD_TYPE_STRING) {
                    colops.add("with");
                }

                colops.add(" >= ");
                colops.add(" =  ");
                colops.add(" >  ");
                colops.add(" <= ");
                colops.add(" != ");


                TextView to1=(TextView)findViewById(R.id.txtTableDisplayColsOps);
                to1.setText(colops.get(0));

                EditText et=(EditText)findViewById(R.id.edttblfilter_val1);
                 if(tbltypes.get(id)==Cursor.FIELD_TYPE_INTEGER) {
                  et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                 }
                 else if(tbltypes.get(id)==Cursor.FIELD_TYPE_FLOAT) {
                  et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                 } else {
                  et.setInputType(InputType.TYPE_CLASS_TEXT);
                 }

                 // With auto search on, clearing the text fires the text watcher, which drops any
                 // active filter through applySearch("").
                 et.setText("");

                TextView t=(TextView)findViewById(R.id.txtTableDisplayColsNames);

                 String val=tbl_columns.get(id);
                 val=val.substring(0,(val.length()<=8?val.length():8));

                t.setText(val);

                t.setTag(id);
                return true;

            }
        });

        popup.show();

    }

    /**
     * Pops up the operators in colops, which DisplaySearchBar or the column menu must have filled.
     * Choosing one clears the value box and sets the operator label to at most 8 characters of the
     * title; every entry fits within that.
     */
    public void showOpsPopUpMenu(View v)
    {

        //create a popup list

        PopupMenu popup = new PopupMenu(this, v);



        for(int i=0;i<colops.size();i++)
        {
            popup.getMenu().add(Menu.FIRST, i, i, colops.get(i));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {


                EditText et2=(EditText)findViewById(R.id.edttblfilter_val1);
                // Clearing the box resets an earlier filter through the text watcher when auto
                // search is on.
                et2.setText("");


                TextView to1=(TextView)findViewById(R.id.txtTableDisplayColsOps);

                String val= item.getTitle().toString();
                val=val.substring(0,(val.length()<=8?val.length():8));


                to1.setText(val);
                return true;

            }
        });

        popup.show();


    }

    /**
     * Sets up the search bar once the schema lists are known. It wires the column and operator
     * pickers, picks a default column and its operator list and keyboard type, and adds the auto
     * search text watcher. It also wires the clear and search buttons and sets the checkbox state.
     * tbl_columns and tbltypes must hold at least one column.
     */
    void DisplaySearchBar()
    {

        //display the first column name and its defs in the display, and set up clickable listener

        LinearLayout llColsNames=(LinearLayout)findViewById(R.id.llTableDisplayColsNames);
        llColsNames.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                showColsPopUpMenu(arg0);
            }
        });


        //default to the first text column, or the first column
        int index=0;

        // Defaults to the first text column, else column 0; for example, types integer, text, text
        // select index 1.
        for(int i=0;i<tbltypes.size();i++)
        {
            if(tbltypes.get(i)==Cursor.FIELD_TYPE_STRING)
            {
                index=i;
                break;
            }
        }


        TextView to1=(TextView)findViewById(R.id.txtTableDisplayColsNames);

        String val=tbl_columns.get(index);
        val=val.substring(0,(val.length()<=8?val.length():8));

        to1.setText(val);

        to1.setTag(index);

        LinearLayout llColsOps=(LinearLayout)findViewById(R.id.llTableDisplayColsOps);
        colops =new ArrayList<String>();

        if(tbltypes.get(index)==Cursor.FIELD_TYPE_STRING) {
            colops.add("with");
        }

        colops.add(" >= ");
        colops.add(" =  ");
        colops.add(" >  ");
        colops.add(" <= ");
        colops.add(" != ");


        //set the default text in the cols operations button

        TextView to=(TextView)findViewById(R.id.txtTableDisplayColsOps);
        to.setText(colops.get(0));

        llColsOps.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                showOpsPopUpMenu(arg0);
            }
        });


        //set the edit text boxes to blank

        EditText val1=(EditText)findViewById(R.id.edttblfilter_val1);

        if(tbltypes.get(index)==Cursor.FIELD_TYPE_INTEGER) {
            val1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        else if(tbltypes.get(index)==Cursor.FIELD_TYPE_FLOAT) {
            val1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            val1.setInputType(InputType.TYPE_CLASS_TEXT);
        }


        val1.setText("");

        // The watcher reads chkAutoSearch on each change, so toggling the checkbox takes effect
        // without registering it again.
        val1.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

                if(chkAutoSearch)
                {
                    applySearch(arg0.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });



        //clear button callback
        ImageView imgClear1=(ImageView)findViewById(R.id.imgTableFilterSearchClear1);
        imgClear1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {

                //clear the textview data

                EditText val1=(EditText)findViewById(R.id.edttblfilter_val1);
                // With auto search on, this setText already triggers applySearch through the
                // watcher, so the explicit call is only needed when auto search is off.
                val1.setText("");

                //apply clear filter

                if (chkAutoSearch == false) {
                    applySearch("");
                }


            }
        });




        // Read from settings after the watcher is added. The empty setText above ran before the
        // watcher existed, so no search has fired yet.
        chkAutoSearch=Utils.conf_get_AutoSearch(this);

        CheckBox chkAutoSearchClear=(CheckBox)findViewById(R.id.chkTableFilterSearchAuto);

        ImageView imgSearchClear=(ImageView)findViewById(R.id.imgTableFilterSearch);


        if(chkAutoSearch){
            chkAutoSearchClear.setChecked(true);

        }
        else
        {
            chkAutoSearchClear.setChecked(false);
        }

        imgSearchClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {

                EditText val1=(EditText)findViewById(R.id.edttblfilter_val1);

                applySearch(val1.getText().toString());

            }
        });


    }



    /**
     * Handles the auto search checkbox. It updates chkAutoSearch and stores the choice in
     * settings; when switched off, it sets the search button to apply the typed value.
     */
    public void onTableFilterSearchAutoClicked(View view)
    {

        chkAutoSearch  = ((CheckBox) view).isChecked();
        ImageView imgSearchClear=(ImageView)findViewById(R.id.imgTableFilterSearch);

        if(chkAutoSearch) {
            Utils.conf_set_AutoSearch("true", this);

        } else {
            Utils.conf_set_AutoSearch("false",this);

                imgSearchClear.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0) {
                        EditText val1=(EditText)findViewById(R.id.edttblfilter_val1);
                        applySearch(val1.getText().toString());

                    }
                });





        }


    }

    /**
     * True when any schema column has the blob type. onCreate then creates the picture directory
     * that showRowForUpdate writes blob files into.
     */
    boolean hasBlobs()
    {
        for(int i=0;i<tbltypes.size();i++)
        {
            if(tbltypes.get(i)==Cursor.FIELD_TYPE_BLOB)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Finishes the activity when the adapter, the TBLNAME extra or the ITEMTYPE extra is missing.
     * It then loads the schema, sets up the search bar, runs the first query and draws page 1,
     * then wires the paging, import, export, copy, edit and insert controls. If the schema cannot
     * be read, the error card is shown and the method returns before any of that, leaving the grid
     * empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        UtilTheme.setCurrentTheme(this);
        setContentView(R.layout.activity_tabledisplay);

        ActionBar actionBar=getSupportActionBar();

        // Both calls replace the standard title with the custom layout that holds the title and
        // position views used by showEndPosTxt.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);
        actionBar.setCustomView(getLayoutInflater()
                .inflate(R.layout.actionbar_tabledisplay, null));


        //create a db adapter

        dbPath=getIntent().getStringExtra("DBPATH");
        dba=SQLiteMaster.getDBA(this,dbPath);

        //make sure dba has been created successfully

        if(dba==null) {

            Toast.makeText(getApplicationContext(), "Sorry for some reason it encountered error. Click again to reopen the database. I do not know why, tried hard to find it. Send me email if you know how to reproduce this. I want to fix this, sorry.", Toast.LENGTH_LONG).show();
            finish();
            return;

        }

        //get the table name to display

        currentTbl=getIntent().getStringExtra("TBLNAME");

        if(currentTbl==null) {

            Toast.makeText(getApplicationContext(), "Sorry for some reason it encountered error. Click again to reopen the database. I do not know why, tried hard to find it. Send me email if you know how to reproduce this. I want to fix this, sorry.", Toast.LENGTH_LONG).show();
            finish();
            return;

        }


      currentItemType = getIntent().getStringExtra("ITEMTYPE");

      if (currentItemType == null) {

          Toast.makeText(getApplicationContext(), "Sorry for some reason it encountered error. Click again to reopen the database. I do not know why, tried hard to find it. Send me email if you know how to reproduce this. I want to fix this, sorry.", Toast.LENGTH_LONG).show();

          finish();
          return;

      }
        // Read before the first query, which passes it to the cursor.
        cursorWindowSize = Utils.conf_get_CursorWindowSizeInt(getApplicationContext());


        // displaySnakbar needs this, so it is looked up before the schema load can return early.
        coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) findViewById(R.id.coordinatorLayout);




        try
        {
            tblinfo=dba.buildSchema2(currentTbl);

        }catch(Exception ex)
        {
            displayError("An error encountered. Error-"+ex.getLocalizedMessage());
            return;
        }

        if(tblinfo==null) {
            displayError("An error encountered. Could not retrieved table/view details");
            return;
        }



        // Both lists come from the same schema rows, so they share indexes.
        tbl_columns=dba.getTblColumns(tblinfo);
        tbltypes=dba.getTblTypes(tblinfo);

        DisplaySearchBar();

        if(hasBlobs()) {

            Utils.createMyPublicPictureDir(Utils.getAppTag(this));

        }

        //order the settings storage database by name by default

        if(dba!=null && dbPath!=null && (dbPath.equals("")==false))
        {
            // Databases whose path contains the Utils.stringToHex form of "Settings Storage" are
            // sorted by a "name" column, ascending. This only applies when that column exists and
            // no order is set yet.
            if(dbPath.contains(Utils.stringToHex("Settings Storage")))
            {
                ArrayList<HashMap<String,String>> msch = dba.buildSchema(currentTbl);
                if(dba.getTblColumns(msch).contains("name"))
                {
                    if(orderbyColumn.equals("")) {
                        orderbyColumn = "name";
                        orderbyState = "asc";
                    }
                }
            }

        }


        try
        {
        ExecuteQueryToLoadTableData(orderbyColumn,orderbyState,wclause);
        } catch(SQLiteException ex) {
        Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        // Starts at page one, rows 1 to 100, with no selection, so showSqlResults selects the
        // first row.
        start_pos=1;
        end_pos=start_pos+cur_display_rows-1;

        showEndPosTxt(1,end_pos,total_rows);
        current_selection=-1;
        showSqlResults(start_pos-1,end_pos-1);

        //onClick on a linear layout, previous

        LinearLayout llTblDisplayPrev=(LinearLayout)findViewById(R.id.llTblDisplayPrev);
        llTblDisplayPrev.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {

                // Previous page: from start_pos 101 with 100 rows, end_pos becomes 100 and
                // start_pos 1. Nothing happens on the first page.
                if (start_pos > 1) {

                    end_pos = start_pos - 1;
                    start_pos = end_pos - (cur_display_rows - 1);

                    showEndPosTxt(start_pos, end_pos, total_rows);
                    current_selection = -1;
                    showSqlResults(start_pos - 1, end_pos - 1);
                }
            }
        });


        //On click, on next

        LinearLayout llTblDisplayNext=(LinearLayout)findViewById(R.id.llTblDisplayNext);
        llTblDisplayNext.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {

                // Moves to the next page only while rows remain past end_pos; from rows 1 to 100
                // of 250 it moves to 101 to 200. end_pos can pass total_rows, which showEndPosTxt
                // cuts for display.
                if (end_pos < total_rows) {
                    start_pos = end_pos + 1;

                    end_pos = start_pos + cur_display_rows - 1;

                    showEndPosTxt(start_pos, end_pos, total_rows);
                    current_selection = -1;
                    showSqlResults(start_pos - 1, end_pos - 1);
                }
            }
        });



        //On click, on begin

        LinearLayout llTblDisplayBegin=(LinearLayout)findViewById(R.id.llTblDisplayBegin);
        llTblDisplayBegin.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {

                // Jumps to rows 1 to cur_display_rows. The selection is reset, so the first row
                // gets selected.
                start_pos = 1;

                end_pos = start_pos + cur_display_rows - 1;

                showEndPosTxt(start_pos, end_pos, total_rows);

                current_selection = -1;
                showSqlResults(start_pos - 1, end_pos - 1);


            }
        });


        //On click, on end

        LinearLayout llTblDisplayEnd=(LinearLayout)findViewById(R.id.llTblDisplayEnd);
        llTblDisplayEnd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {

                // Start of the last page: 250 rows give 2 * 100 + 1 = 201. For exactly 200 rows,
                // 201 is past the end, so it steps back to 101 and the last page is 101 to 200.
                int mp = total_rows / cur_display_rows;
                mp = mp * cur_display_rows + 1;

                if (mp > total_rows) {
                    mp = mp - cur_display_rows;
                }

                start_pos = mp;
                end_pos = total_rows;

                showEndPosTxt(start_pos, end_pos, total_rows);

                current_selection = -1;
                showSqlResults(start_pos - 1, end_pos - 1);


            }
        });

        ImageView iv;

        iv=(ImageView)findViewById(R.id.tabledisplay_imageimport);

        //hide the import icon for views

        if(currentItemType.equals("table"))
        {

            // Only tables get an import handler; views hide the icon.
            iv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    if (Utils.isLightVersion(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(), "export data to csv is available only in pro version", Toast.LENGTH_LONG).show();
                    }


                    //show the import data for this table
                    showImportData(currentTbl);
                }
            });
        }
        else
        {
            //hide the import icon
            iv.setVisibility(View.GONE);
        }

        iv=(ImageView)findViewById(R.id.tabledisplay_imageexport);
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                if (total_rows > 0) {

                    if (Utils.isLightVersion(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(), "export data to csv is available only in pro version", Toast.LENGTH_LONG).show();
                    }

                    // An empty query is passed, because with a table name showExportTableData
                    // builds the query itself from the current filter.
                    showExportTableData(currentTbl, "", total_rows);

                } else {
                    displaySnakbar("No data to export!");
                }

                }
        });



        // Visibility is decided once, from the first load, so later filtering or edits do not
        // change it.
        iv=(ImageView)findViewById(R.id.tabledisplay_copy);

        //if no rows to export, copy is not required

        if(total_rows<=0) {
            iv.setVisibility(View.GONE);
        } else {

            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0) {
                // copy the current row to clip board
                copythisrowtoclipboard(current_selection);

                }
            });

        }

        LinearLayout llTblDisplayEdit=(LinearLayout)findViewById(R.id.llTblDisplayEdit);
        llTblDisplayEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {

                // Editing needs a row. With rows present, showSqlResults has already set
                // current_selection to a valid index.
                if (total_rows > 0) {
                    //open the currently selected row for editing
                    showRowForUpdate();
                } else {
                    displaySnakbar("No table data found!");
                }
            }
        });


        // Inserting is offered only for tables; views get no add-row card.
        CardView card = (CardView) findViewById(R.id.cardfab_add_newrow);

        if(currentItemType.equals("table"))
        {
            card.setVisibility(View.VISIBLE);
            card.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showRowForInsert();

                }
            });

        } else {

        card.setVisibility(View.GONE);
        }

    }





        /**
         * Sets the add-row card visibility again by item type. For the update, insert and import
         * codes with RESULT_OK, it reloads the query and redraws, clamping the page as applySearch
         * does: deleting the only row on page 3 of 201 rows moves start_pos from 201 to 101. Other
         * codes, such as the export screen's 0, only refresh the card.
         */
        @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {


        CardView card = (CardView) findViewById(R.id.cardfab_add_newrow);

        if (currentItemType.equals("table")) {
            card.setVisibility(View.VISIBLE);
        } else {
            card.setVisibility(View.GONE);
        }


        if((requestCode==REQUEST_ROWUPDATE) || (requestCode==REQUEST_INSERT) || (requestCode==DBDISPLAY_ACTIVITY_IMPORT_CSV))
        {
            if(resultCode==RESULT_OK)
            {
                ExecuteQueryToLoadTableData(orderbyColumn,orderbyState,wclause);

                int cur_page=(((start_pos-1)/ cur_display_rows )+1);
                int max_page=(total_rows/cur_display_rows);
                if((max_page*cur_display_rows)<total_rows)
                {
                    max_page=max_page+1;
                }

                if(cur_page>max_page)
                {
                    start_pos=(((max_page-1)*cur_display_rows)+1);
                    current_selection=-1;
                }

                if(start_pos<0)
                {
                    start_pos=1;
                }



                end_pos=start_pos+cur_display_rows-1;

                showEndPosTxt(start_pos,end_pos,total_rows);
                showSqlResults(start_pos-1,end_pos-1);

                table_updated=true;
            }
        }

    }


    /**
     * Closes the shared cursor, then finishes with RESULT_OK if a search or reload set
     * table_updated, so the caller can refresh.
     */
    @Override
    public void onBackPressed() {


        if(g_cursor !=null)
        {
            g_cursor.close();
            g_cursor=null;
        }


        if(table_updated)
            setResult(RESULT_OK);


        finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.alpha_1_0);
        return;

    }
    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        // The Up button behaves like Back; the call still falls through to the superclass.
        if (id == android.R.id.home) {

            // This is called when the Home (Up) button is pressed
            // in the Action Bar.
            onBackPressed();

        }



        return super.onOptionsItemSelected(item);
    }



    /**
     * Shows a long snackbar in coordinatorLayout, so it must not run before onCreate sets that
     * field.
     */
    void displaySnakbar(String msg) {

        Snackbar mySnackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);
        mySnackbar.show();

    }
    /**
     * Static, so the open cursor belongs to the class rather than to one activity instance. Each
     * ExecuteQueryToLoadTableData replaces it, and onBackPressed closes it.
     */
    public static Cursor g_cursor=null;

}
