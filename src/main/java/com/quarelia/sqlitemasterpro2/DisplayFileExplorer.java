/*
 * Lets the user browse folders and pick either a file or the current folder, and returns the
 * choice as a "path" extra. The start folder, the allowed file types and an optional message come
 * from the launching intent, and the folder and types go to a FilePickerAdapter that fills the
 * list. currootpath tracks the folder on screen. Tapping a folder rebuilds the adapter for that
 * folder, tapping a file returns the file, and the OK card returns the current folder. The back
 * key and the home button close the activity without setting a result.
 */
package com.quarelia.sqlitemasterpro2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;

import java.util.ArrayList;

public class DisplayFileExplorer extends AppCompatActivity {
    FilePickerAdapter gfadapter = null;
    String currootpath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilTheme.setCurrentTheme(this);
        setContentView(R.layout.activity_fileexplorer);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);

        actionBar.setCustomView(getLayoutInflater().
                inflate(R.layout.actionbar_filepicker, null));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent paramIntent = getIntent();
        ArrayList<String> aFiletypes = paramIntent.getStringArrayListExtra("filetypes");
        String rootpath = paramIntent.getStringExtra("rootpath");
        TextView t = (TextView) findViewById(R.id.txtFXPath);
        t.setText("Path: " + rootpath);

        // currootpath starts at the launch folder and changes only when a directory entry is
        // tapped, so the OK card returns the folder the user last moved into.
        currootpath = rootpath;

        ListView LVFX = (ListView) findViewById(R.id.listFXExplorer);

        gfadapter = new FilePickerAdapter(this, rootpath, aFiletypes);
        LVFX.setAdapter(gfadapter);

        String aMessage = paramIntent.getStringExtra("message");
        TextView fxm = findViewById(R.id.txtFXMessage);
        if (aMessage != null) {
            fxm.setText(aMessage);
        } else {
            fxm.setText("");
        }

        final CardView txtOK = (CardView) findViewById(R.id.cardFXOK);
        txtOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent();
                // A returned folder gets a trailing slash so callers can append a file name. For
                // example, "/data/files" becomes "/data/files/", and a path that already ends in
                // "/" is left unchanged.
                if (!currootpath.equals("/") && !currootpath.endsWith("/")) {
                    currootpath = currootpath + "/";
                }
                myIntent.putExtra("path", currootpath);

                setResult(Activity.RESULT_OK, myIntent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
            }

        });

        LVFX.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String mypath;
                if (gfadapter.getPath(position) == "..") {
                    mypath = gfadapter.getParentOfCurrentRoot();
                } else {
                    mypath = gfadapter.getFullPath(position);
                }

                // Moving into a directory reuses the same activity and adapter, so the adapter
                // data, currootpath and the path label must be updated together to stay in step.
                if (gfadapter.isDirectory(mypath)) {
                    currootpath = mypath;
                    gfadapter.buildData(mypath);
                    gfadapter.notifyDataSetChanged();
                    TextView t = (TextView) findViewById(R.id.txtFXPath);
                    t.setText("Path: " + mypath);
                } else {
                    Intent myIntent = new Intent();
                    myIntent.putExtra("path", mypath);
                    setResult(Activity.RESULT_OK, myIntent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed, so it closes the activity the same way as
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Nothing calls setResult on this path, so the caller receives a cancelled result with no
        // path extra.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
    }
}
