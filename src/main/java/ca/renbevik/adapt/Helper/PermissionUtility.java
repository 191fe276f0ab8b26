/*
 * Keeps a context and a fixed list of permission names. It can check whether every one of them is
 * granted, or ask the system for only the ones not yet granted.
 */
package ca.renbevik.adapt.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtility {

    private Context context;
    private String[] PERMISSIONS;

    //returns if the permissions are enabled or not
    public boolean arePermissionsEnabled() {

        // An empty permission list counts as all granted.
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //requests every permission that has not been granted yet
    public void requestMultiplePermissions() {
        // Already-granted permissions are left out, so the system prompt lists only what is still
        // missing.
        List<String> remainingPermissions = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(permission);
            }
        }

        // The context must be an Activity or this cast throws; the user's answer comes back
        // through that activity's permission-result callback with request code 101.
        ActivityCompat.requestPermissions((Activity) context, remainingPermissions.toArray(new String[remainingPermissions.size()]), 101);
    }

    public PermissionUtility(final Context context, String ... permissions) {
        this.context = context;
        PERMISSIONS = permissions;
    }
}
