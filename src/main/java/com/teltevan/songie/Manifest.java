/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.teltevan.songie;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.teltevan.songie.permission.C2D_MESSAGE";
    }
}
