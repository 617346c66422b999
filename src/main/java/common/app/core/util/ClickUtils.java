package common.app.core.util;

import android.os.SystemClock;

public class ClickUtils {
    public static final long MIN_INTERVAL = 500;
    public static long lastClickTime;

    /**
     * True for a click that comes within MIN_INTERVAL of the last one that went through.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
