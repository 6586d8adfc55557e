package com.quarelia.sqlitemasterpro2;

import java.util.ArrayList;

/** A page of query results: the column names, and each row's values and Cursor type codes. */
public class SQLResults {
    ArrayList<String> columns = new ArrayList<>();
    ArrayList<ArrayList<SQLColumnValue>> rowNew = new ArrayList<>();
    ArrayList<ArrayList<Integer>> rowtypes = new ArrayList<>();
}
