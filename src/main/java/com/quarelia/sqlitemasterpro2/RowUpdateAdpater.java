package com.quarelia.sqlitemasterpro2;

public class RowUpdateAdpater {
    public static final int DISPLAY_TYPE_SQL = 1;
}
