package app.push;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DownloadDirs {

    /**
     * One folder per user under the app's own download storage.
     */
    public static String getDownloadDir(Context context, String userId) {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(root, userId).getAbsolutePath();
    }
}
