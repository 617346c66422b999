/*
 * Shows a toast straight away, short unless a duration is given; Toast.makeText needs a thread
 * with a Looper.
 */
package common.app.core.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
