/*
 * Reports which of a set of Android runtime permissions the app has not been granted. It uses the
 * application context, so an Activity passed in is not retained.
 */
package com.torlarel.www.ceslogistics.Tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsChecker {

    private final Context mContext;

    /**
     * The permissions found missing by the last lacksPermissions call: each call starts a new list.
     */
    ArrayList<String> permissionsList = new ArrayList<>();
    public PermissionsChecker(Context context) {
        mContext = context.getApplicationContext();
    }
    // 判断权限集合
    public ArrayList<String> lacksPermissions(String... permissions) {
        permissionsList = new ArrayList<>();
        // An empty argument list, or all permissions granted, yields an empty list rather than
        // null.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                permissionsList.add(permission);
            }
        }
        return permissionsList;
    }

    // 判断是否缺少权限
    private boolean lacksPermission(String permission) {
        // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, so a denied result
        // is exactly a missing permission.
        return ContextCompat.checkSelfPermission(mContext, permission) ==
                PackageManager.PERMISSION_DENIED;
    }
}
