/*
 * Two stateless helpers that ask the system about the device: whether a package is installed, by
 * asking the PackageManager for its info, and how an activity's status bar looks.
 */
package common.app.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class ActivityUtils {

    public static boolean isInstalled(Context context, String packageName) {
        // Null or empty names give false without asking the package manager.
        if (StringUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException is the not-installed
            // answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A white status bar over the light title bar, with dark icons where the platform has them.
     */
    public static void setupWindow(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23; below that only the colour is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // ORs the flag in so the other visibility flags already on the decor view are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
