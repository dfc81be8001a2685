package com.torlarel.www.ceslogistics.Tools;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {
    /**
     * True when a service with this fully qualified class name is running.
     */
    public static boolean isRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The text after the last dot, or the whole name when it has none (so "000000" gives
     * "000000").
     */
    public static String getExtensionName(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot > -1 ? filename.substring(dot + 1) : filename;
    }
}
