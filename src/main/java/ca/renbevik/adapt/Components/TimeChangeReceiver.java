/*
 * Clears the "password valid for the day" entry in the app's private console-password preferences
 * whenever the receiver gets a broadcast, by overwriting it with an empty string.
 */
package ca.renbevik.adapt.Components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ca.renbevik.adapt.R;

public class TimeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.App_Shared_Prefs_Console_Passwords), context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putString("PASSWORD_VALID_FOR_THE_DAY", "");
            editor.apply();
        }
    }
}
