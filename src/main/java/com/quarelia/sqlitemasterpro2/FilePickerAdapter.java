package com.quarelia.sqlitemasterpro2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rows of DisplayFileExplorer: "..", then the folders of the current root, then its files
 * whose extension is one of filetypes. An empty list of types shows folders only.
 */
public class FilePickerAdapter extends BaseAdapter {
    Context context;
    String root = "/";
    ArrayList<String> filetypes = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();

    public FilePickerAdapter(Context ctx, String rootpath, ArrayList<String> types) {
        context = ctx;
        if (types != null) filetypes = types;
        buildData(rootpath);
    }

    public void buildData(String path) {
        root = path;
        names.clear();
        names.add("..");
        File[] files = new File(path).listFiles();
        if (files == null) return;
        Arrays.sort(files);
        ArrayList<String> shown = new ArrayList<>();
        for (File f : files) {
            String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
            if (f.isDirectory()) names.add(f.getName());
            else if (f.getName().contains(".") && filetypes.contains(ext)) shown.add(f.getName());
        }
        names.addAll(shown);
    }

    public String getPath(int position) {
        return names.get(position);
    }

    public String getFullPath(int position) {
        return new File(root, names.get(position)).getPath();
    }

    public String getParentOfCurrentRoot() {
        String parent = new File(root).getParent();
        return parent == null ? "/" : parent;
    }

    public boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) v = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        String name = names.get(position);
        ((TextView) v).setText(position > 0 && isDirectory(getFullPath(position)) ? name + "/" : name);
        return v;
    }
}
