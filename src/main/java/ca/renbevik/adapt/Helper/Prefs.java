/*
 * Reads and writes a single first-boot flag in the app's private shared preferences file.
 */
package ca.renbevik.adapt.Helper;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private static final String PREFS_NAME  = "my_prefs";
    private static final String KEY_FIRST_BOOT = "first_boot";

    public static boolean isFirstBoot(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A fresh install has no stored value, so this keeps returning true until setFirstBoot
        // writes one.
        return prefs.getBoolean(KEY_FIRST_BOOT, true); // default = true
    }

    public static void setFirstBoot(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, while later reads see the new value at once.
        prefs.edit().putBoolean(KEY_FIRST_BOOT, value).apply();
    }
}
