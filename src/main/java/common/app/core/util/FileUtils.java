/*
 * File-system helpers: a plain existence check and a depth-first search of a directory tree for an
 * APK archive whose package name matches, which returns the folder that holds it.
 */
package common.app.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public class FileUtils {

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * The folder under dir that holds an APK of the package, or "" when there is none.
     */
    public static String findFile(Context context, String dir, String packageName) {
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir is missing or not a directory, so that branch answers "".
        if (files == null) {
            return "";
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The first non-empty answer from a subfolder ends the whole search, so a match
                // earlier in listing order wins over a later one.
                String found = findFile(context, file.getPath(), packageName);
                if (!found.isEmpty()) {
                    return found;
                }
            } else {
                // Every plain file is parsed as an archive; one that is not an APK gives null info
                // and is skipped.
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                if (info != null && info.packageName.equals(packageName)) {
                    // Returns the parent folder, not the file's own path.
                    return dir;
                }
            }
        }
        return "";
    }
}
