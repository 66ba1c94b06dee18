/*
 * Application subclass whose onCreate logs a debug message, then passes itself to
 * EllenoTrackingManager.initialize.
 */
package com.elleno.asotracking;

import android.app.Application;
import android.util.Log;

public class EllenoApplication extends Application {

    public void onCreate() {
        /* Elleno 트래킹 시작 부분 */
        Log.d("Elleno","Elleno initialize");

        EllenoTrackingManager.initialize(this);
    }
}
