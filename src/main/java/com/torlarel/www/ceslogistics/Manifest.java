/*
 * Holds the app's custom permission name as a string constant.
 */
package com.torlarel.www.ceslogistics;

public final class Manifest {
    public static final class permission {
        public static final String ceslogistics="getui.permission.GetuiService.com.torlarel.www.ceslogistics";
    }
}
