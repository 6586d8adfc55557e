/*
 * File helpers that take paths as strings. They copy over an existing target, delete a tree
 * depth-first, and open a file in another app by the type its extension maps to.
 */
package com.quarelia.sqlitemasterpro2.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UtilsFile {
    public static void copyFile(String src, String dst) throws IOException {
        // REPLACE_EXISTING overwrites dst. A missing src or target folder throws IOException to
        // the caller.
        Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void DeleteRecursive(String path) {
        File f = new File(path);
        // listFiles is null for a plain file, so that file is deleted directly. A folder's
        // children go first, because File.delete removes only an empty folder.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) DeleteRecursive(child.getPath());
        }
        f.delete();
    }

    /** Opens the file with the app that handles its type, by its extension. */
    public static void openFileWithApp(Context ctx, String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mime == null ? "*/*" : mime);
        // Needed because ctx may be a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, "No app opens " + path, Toast.LENGTH_LONG).show();
        }
    }
}
