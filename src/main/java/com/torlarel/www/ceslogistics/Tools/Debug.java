/*
 * Logs any object, even null, at debug level under tag Debug.
 */
package com.torlarel.www.ceslogistics.Tools;

import android.util.Log;

public class Debug {
    public static void show(Object msg) {
        Log.d("Debug", String.valueOf(msg));
    }
}
