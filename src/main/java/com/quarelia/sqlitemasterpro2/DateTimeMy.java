package com.quarelia.sqlitemasterpro2;

/** A scheduled job's date and time; iMonth is 0-based, as Calendar's. */
public class DateTimeMy {
    int iDay, iMonth, iYear, iHr, iMin, iSec;
}
