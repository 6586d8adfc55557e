package com.quarelia.sqlitemasterpro2.BottomSheets;

/** The actions of the database screen's bottom sheet. */
public interface IBottomSheetDatabaseDisplayMore {
    void BottomSheetCreateNewTable();

    void BottomSheetImportFromCSV();

    void BottomSheetExportToCSV();

    void BottomSheetScheduleAnExport();

    void BottomSheetQueryManager();

    void BottomSheetRunBatch();
}
