/*
 * Routes the OTA classes' messages to Android's log under a single tag, by level.
 */
package ca.renbevik.adapt.Bluetooth.OTA;

import android.util.Log;

/**
 * The OTA classes' log, under one tag.
 */
public class Logger {

    private static final String TAG = "OTA";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /**
     * This overload writes under the caller's own tag instead.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
