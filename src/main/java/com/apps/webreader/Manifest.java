/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.apps.webreader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.apps.webreader.permission.C2D_MESSAGE";
    }
}
