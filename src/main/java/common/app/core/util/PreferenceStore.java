/*
 * Keeps one SharedPreferences file named "app", in private mode, behind a static instance. init
 * has to run before getInstance, which returns null until then; calling init again replaces the
 * instance.
 */
package common.app.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences; init runs once in the Application.
 */
public class PreferenceStore {
    public static PreferenceStore instance;
    public SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PreferenceStore(context);
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // apply makes the value visible to getInt at once, while the disk write happens in the
        // background.
        preferences.edit().putInt(key, value).apply();
    }
}
