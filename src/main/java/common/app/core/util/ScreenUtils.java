/*
 * Reads sizes from the system-wide display metrics.
 */
package common.app.core.util;

import android.content.res.Resources;

public class ScreenUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(int dp) {
        // Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 5 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
