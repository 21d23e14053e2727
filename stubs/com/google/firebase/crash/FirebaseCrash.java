// Stand-in for Firebase crash reporting, which no registry here serves: both calls write to the
// Android log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable throwable) {
        // Only logged here, whereas Firebase uploads the throwable as a non-fatal crash report.
        Log.e("FirebaseCrash", "Reported: " + throwable, throwable);
    }
}
