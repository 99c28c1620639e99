package com.rm.vcj;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

/**
 * Remembers in the app's preferences that a permission (given by its bare name, such as
 * "ACCESS_FINE_LOCATION") was denied once, so that a later denial can be told apart as "never ask
 * again".
 */
public class PermissionUtils {
    private static final String PREFS = "permission_status";

    /**
     * True when a denial was already recorded and the system would no longer show its request.
     */
    public static boolean neverAskAgainSelected(Activity activity, String permission) {
        return getPreferences(activity).getBoolean(permission, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission." + permission);
    }

    public static void setShouldShowStatus(Context context, String permission) {
        getPreferences(context).edit().putBoolean(permission, true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
