package com.quarelia.sqlitemasterpro2;

/** The fields of a scheduled job, as its .sch file holds them. */
public class SchedulerObject {
    String name = "", sid = "", time = "", date = "", database = "", type = "", query = "",
            batchfile = "", exportfile = "", interval = "", sep = "", enclosedby = "",
            addcolheader = "", appendtoexportfile = "";
}
