package com.quarelia.sqlitemasterpro2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dundastech.sqlitemasterlight.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher: the user picks a database file with DisplayFileExplorer, it is opened into the
 * shared gdba and shown by DataBaseDisplay. Back from the database picks another; back from the
 * picker closes the app.
 */
public class SQLiteMaster extends AppCompatActivity {
    static final int FILEPICKER_ACTIVITY = 1;
    static final int DBDISPLAY_ACTIVITY = 2;

    /** The adapter of the database that is open now. */
    public static AnyDBAdapter gdba = null;

    /** The open adapter for path, opening it (and closing another) when needed; null on failure. */
    public static AnyDBAdapter getDBA(Context ctx, String path) {
        if (path == null) return null;
        if (gdba != null && gdba.isOpen() && path.equals(gdba.dbpath)) return gdba;
        if (gdba != null) gdba.close();
        try {
            gdba = new AnyDBAdapter(ctx.getApplicationContext()).open(path);
        } catch (Exception ex) {
            gdba = null;
        }
        return gdba;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFilePicker();
    }

    void showFilePicker() {
        Intent intent = new Intent(this, DisplayFileExplorer.class);
        intent.putStringArrayListExtra("filetypes", new ArrayList<>(Arrays.asList("db", "sqlite", "sqlite3", "db3")));
        intent.putExtra("message", "[ Select a database file ]");
        intent.putExtra("rootpath", Environment.getExternalStorageDirectory().getPath());
        startActivityForResult(intent, FILEPICKER_ACTIVITY);
        overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILEPICKER_ACTIVITY && resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            if (getDBA(this, path) == null) {
                Toast.makeText(getApplicationContext(), "Could not open " + path + " as a database", Toast.LENGTH_LONG).show();
                showFilePicker();
                return;
            }
            Intent intent = new Intent(this, DataBaseDisplay.class);
            intent.putExtra("DBPATH", path);
            startActivityForResult(intent, DBDISPLAY_ACTIVITY);
            overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
        } else if (requestCode == DBDISPLAY_ACTIVITY) {
            showFilePicker();
        } else {
            finish();
        }
    }
}
