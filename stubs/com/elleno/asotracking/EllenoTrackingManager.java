/*
 * Stand-in for the ad-tracking SDK's EllenoTrackingManager: it sends nothing, it only logs that
 * tracking started.
 */
package com.elleno.asotracking;

import android.content.Context;
import android.util.Log;

public class EllenoTrackingManager {

    public static void initialize(Context context) {
        Log.i("EllenoTrackingManager", "tracking started for " + context.getPackageName());
    }
}
