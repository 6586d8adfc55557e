/*
 * Shows a dialog that asks for a file name, copies the file at curBlobFilePath to that name under
 * the external storage root, and then deletes the source. The caller must call setOptions before
 * the user taps the export text, because the click handler reads both fields set there. On a tap,
 * the handler rejects an empty name, copies the file, deletes the source, shows the exported path,
 * optionally opens the copy, and closes the dialog. If the copy or the delete throws, the dialog
 * closes early.
 */
package com.quarelia.sqlitemasterpro2;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarelia.sqlitemasterpro2.util.UtilsFile;
import com.dundastech.sqlitemasterlight.R;

public class DisplayBlobExportFileName extends DialogFragment {
    TextView txtBlobExport = null;
    EditText edtBlobNewFileName = null;

    String curBlobFilePath = "";
    boolean openAsWell = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * Until this is called, the source path is empty and openAsWell is false, so an export would
     * try to copy from an empty path.
     */
    void setOptions(String cbfp, boolean openasw) {
        curBlobFilePath = cbfp;
        openAsWell = openasw;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_blobexportfilename, container);
        txtBlobExport = v.findViewById(R.id.txtBlobExport);
        edtBlobNewFileName = v.findViewById(R.id.edtBlobNewFileName);
        edtBlobNewFileName.setSelectAllOnFocus(true);

        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        txtBlobExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View rv = v.getRootView();
                if (rv != null) {
                    String filename = edtBlobNewFileName.getText().toString();
                    if (filename.isEmpty()) {
                        Toast.makeText(rv.getContext(), "Empty database name!", Toast.LENGTH_LONG).show();
                    } else {
                        // The target joins the external storage root and the typed name with a
                        // slash. For example, the name "pic.png" gives "<root>/pic.png". Any
                        // folders inside the typed name are kept as they are.
                        String exported = Environment.getExternalStorageDirectory().toString() +
                                "/" + filename;
                        try {
                            UtilsFile.copyFile(curBlobFilePath, exported);
                        } catch (Exception ex) {
                            Toast.makeText(rv.getContext(), "Export failed: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            dismiss();
                            return;
                        }
                        try {
                            // The source is deleted only after the copy succeeds. If the delete
                            // throws, the dialog closes without the success toast and without
                            // opening the file, even though the copy already exists.
                            UtilsFile.DeleteRecursive(curBlobFilePath);
                        } catch (Exception ex2) {
                            dismiss();
                            return;
                        }
                        Toast.makeText(rv.getContext(), "Exported to " + exported, Toast.LENGTH_LONG).show();
                        if (openAsWell) {
                            UtilsFile.openFileWithApp(rv.getContext(), exported);
                        }
                        dismiss();
                    }
                }
            }
        });

        return v;
    }

}
