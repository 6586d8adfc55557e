package com.quarelia.sqlitemasterpro2;

/** One cell: its text (never null), its bytes for a blob, whether it is NULL, its Cursor type. */
public class SQLColumnValue {
    String sData = "";
    byte[] bData = null;
    boolean isNull = false;
    int type = 0;
}
