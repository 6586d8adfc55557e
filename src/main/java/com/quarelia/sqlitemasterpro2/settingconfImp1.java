package com.quarelia.sqlitemasterpro2;

/** The import screen's settings; headers is "1" when the first line holds the column names. */
public class settingconfImp1 {
    String lastfilepath = "";
    String headers = "1";
    String fieldsep = ",";
    String txtenclosedby = "\"";
}
