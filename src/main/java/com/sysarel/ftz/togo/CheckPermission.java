/*
 * Checks runtime permissions against the context the object was built with.
 */
package com.sysarel.ftz.togo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class CheckPermission {

    private final Context context;

    public CheckPermission(Context context) {
        this.context = context;
    }

    /**
     * 有任一权限未授予时返回 true
     */
    public boolean permissionSet(String... permissions) {
        // Stops at the first permission that is not granted. With no arguments the loop never runs
        // and the method returns false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
