/*
 * Exposes the app's custom C2D_MESSAGE permission string as a compile-time constant.
 */
package kr.co.lornevel.galaxyconflict.google.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "kr.co.lornevel.galaxyconflict.google.android.permission.C2D_MESSAGE";
    }
}
