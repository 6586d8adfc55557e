/*
 * Lists one folder for a file picker. buildData records the folder as root, then adds "..", then
 * every subfolder, then the files whose extension is in filetypes; each group keeps the sorted
 * order of File. getFullPath joins root with a row's name, and getView adds "/" to rows that are
 * folders.
 */
package com.quarelia.sqlitemasterpro2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rows of DisplayFileExplorer: "..", then the folders of the current root, then its files
 * whose extension is one of filetypes. An empty list of types shows folders only.
 */
public class FilePickerAdapter extends ArrayAdapter<String> {
    String root = "/";
    ArrayList<String> filetypes = new ArrayList<>();

    public FilePickerAdapter(Context ctx, String rootpath, ArrayList<String> types) {
        super(ctx, android.R.layout.simple_list_item_1);
        if (types != null) filetypes = types;
        buildData(rootpath);
    }

    public void buildData(String path) {
        root = path;
        clear();
        add("..");
        // listFiles gives null for a path that cannot be listed; then only ".." is shown.
        File[] files = new File(path).listFiles();
        if (files == null) return;
        Arrays.sort(files);
        ArrayList<String> shown = new ArrayList<>();
        for (File f : files) {
            // For a name with no dot, lastIndexOf returns -1, so the whole name becomes ext; the
            // contains(".") check below rejects that case. Example: "data.DB" gives "db". Because
            // ext is lower-cased, filetypes must be lower-case to match.
            String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
            if (f.isDirectory()) add(f.getName());
            else if (f.getName().contains(".") && filetypes.contains(ext)) shown.add(f.getName());
        }
        // Files are added after every folder, which is why they are collected separately.
        addAll(shown);
    }

    public String getPath(int position) {
        return getItem(position);
    }

    public String getFullPath(int position) {
        return new File(root, getItem(position)).getPath();
    }

    public String getParentOfCurrentRoot() {
        String parent = new File(root).getParent();
        // At the filesystem root getParent is null, so navigation stays at "/".
        return parent == null ? "/" : parent;
    }

    public boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        // Row 0 is "..", which is never given a trailing slash.
        if (position > 0 && isDirectory(getFullPath(position))) v.setText(getItem(position) + "/");
        return v;
    }
}
