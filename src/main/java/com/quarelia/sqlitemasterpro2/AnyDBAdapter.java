package com.quarelia.sqlitemasterpro2;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SQLite access for one database file. Column type codes are Cursor's: 0 null, 1 integer,
 * 2 real, 3 text, 4 blob.
 */
public class AnyDBAdapter {
    SQLiteDatabase db = null;
    String dbpath = "";

    /** The database is opened by open(path). */
    public AnyDBAdapter(Context ctx) {
    }

    /** Opens the file for reading and writing; throws when it is not an SQLite database. */
    public AnyDBAdapter open(String path) {
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        dbpath = path;
        return this;
    }

    public void close() {
        if (db != null) db.close();
        db = null;
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /** Type, name and tbl_name of every sqlite_master item whose lower-cased name holds filter. */
    public Cursor listSqliteMasterItems(String filter) {
        return db.rawQuery("select type, name, tbl_name from sqlite_master where instr(lower(name), ?) > 0"
                + " order by case type when 'table' then 0 when 'view' then 1 when 'index' then 2 else 3 end, name",
                new String[]{filter});
    }

    public String listSqliteMasterItemSql(String type, String name) {
        Cursor c = db.rawQuery("select sql from sqlite_master where type = ? and name = ?", new String[]{type, name});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /** One map a column (cid, name, type, notnull, dflt_value, pk); null when tbl has no columns. */
    public ArrayList<HashMap<String, String>> buildSchema2(String tbl) {
        ArrayList<HashMap<String, String>> cols = new ArrayList<>();
        Cursor c = db.rawQuery("select * from pragma_table_info(?)", new String[]{tbl});
        try {
            while (c.moveToNext()) {
                HashMap<String, String> col = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    col.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
                }
                cols.add(col);
            }
        } finally {
            c.close();
        }
        return cols.isEmpty() ? null : cols;
    }

    /** As buildSchema2, but an empty list for an unknown table or a failed read. */
    public ArrayList<HashMap<String, String>> buildSchema(String tbl) {
        try {
            ArrayList<HashMap<String, String>> cols = buildSchema2(tbl);
            if (cols != null) return cols;
        } catch (Exception ex) {
        }
        return new ArrayList<>();
    }

    public ArrayList<String> getTblColumns(ArrayList<HashMap<String, String>> schema) {
        ArrayList<String> names = new ArrayList<>();
        for (HashMap<String, String> col : schema) names.add(col.get("name"));
        return names;
    }

    public ArrayList<Integer> getTblTypes(ArrayList<HashMap<String, String>> schema) {
        ArrayList<Integer> types = new ArrayList<>();
        for (HashMap<String, String> col : schema) types.add(typeCode(col.get("type")));
        return types;
    }

    /** The primary key columns, in key order. */
    public static ArrayList<String> getTblPks(ArrayList<HashMap<String, String>> schema) {
        ArrayList<String> pks = new ArrayList<>();
        if (schema == null) return pks;
        for (int k = 1; k <= schema.size(); k++) {
            for (HashMap<String, String> col : schema) {
                if (String.valueOf(k).equals(col.get("pk"))) pks.add(col.get("name"));
            }
        }
        return pks;
    }

    /** The name as a double-quoted SQL identifier. */
    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** SQLite's affinity rules for a declared type; no declared type gives 0. */
    static int typeCode(String declared) {
        String t = declared == null ? "" : declared.toUpperCase();
        if (t.isEmpty()) return Cursor.FIELD_TYPE_NULL;
        if (t.contains("INT")) return Cursor.FIELD_TYPE_INTEGER;
        if (t.contains("CHAR") || t.contains("CLOB") || t.contains("TEXT")) return Cursor.FIELD_TYPE_STRING;
        if (t.contains("BLOB")) return Cursor.FIELD_TYPE_BLOB;
        if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB")) return Cursor.FIELD_TYPE_FLOAT;
        return Cursor.FIELD_TYPE_INTEGER;
    }

    /** Runs a select; a window size above 0 gives the cursor a window of that many bytes. */
    public Cursor ExecuteSQLSelectReturnCursor(String sql, int cursorWindowSize) {
        Cursor c = db.rawQuery(sql, null);
        if (cursorWindowSize > 0 && c instanceof AbstractWindowedCursor) {
            ((AbstractWindowedCursor) c).setWindow(new CursorWindow("rows", cursorWindowSize));
        }
        return c;
    }

    /** Rows sr to er of the cursor, 0-based and inclusive, as far as the cursor has them. */
    public SQLResults GetDataFromCursor(Cursor c, int sr, int er) {
        SQLResults res = new SQLResults();
        int cc = c.getColumnCount();
        for (int i = 0; i < cc; i++) res.columns.add(c.getColumnName(i));
        for (int r = Math.max(sr, 0); r <= er && c.moveToPosition(r); r++) {
            ArrayList<SQLColumnValue> row = new ArrayList<>();
            ArrayList<Integer> types = new ArrayList<>();
            for (int i = 0; i < cc; i++) {
                SQLColumnValue v = new SQLColumnValue();
                v.type = c.getType(i);
                v.isNull = v.type == Cursor.FIELD_TYPE_NULL;
                if (v.type == Cursor.FIELD_TYPE_BLOB) v.bData = c.getBlob(i);
                else if (v.type == Cursor.FIELD_TYPE_FLOAT && !Double.isInfinite(c.getDouble(i)))
                    v.sData = BigDecimal.valueOf(c.getDouble(i)).toString();
                else if (!v.isNull) v.sData = c.getString(i);
                row.add(v);
                types.add(v.type);
            }
            res.rowNew.add(row);
            res.rowtypes.add(types);
        }
        return res;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }
}
