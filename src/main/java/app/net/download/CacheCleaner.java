/*
 * Deletes files from the app's cache, files and external cache directories, walking subdirectories
 * recursively. Every file named certca.crt, in any letter case, is kept, and the directories
 * themselves are left in place.
 */
package app.net.download;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

public class CacheCleaner {

    private final Context context;

    public CacheCleaner(Context context) {
        this.context = context;
    }

    private void deleteRecursively(File file) {

        File[] children = file.listFiles();

        // listFiles returns null when the path is not a readable directory, which ends the walk
        // for that branch.
        if (children == null) return;

        for (File child : children) {
            if (child.isDirectory()) {
                deleteRecursively(child);
            } else if (child.isFile()) {
                if (!"certca.crt".equalsIgnoreCase(child.getName())) {
                    child.delete();
                }
            }
        }
    }

    public void clearCache() {

        for (File dir : Arrays.asList(context.getCacheDir(), context.getFilesDir(), context.getExternalCacheDir())) {
            if (dir != null && dir.exists() && dir.isDirectory()) {
                deleteRecursively(dir);
            }
        }
    }
}
