package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting kit, a service that is not part of this app: each
 * caught exception goes to the Android log under the tag "Crashlytics".
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Caught exception", throwable);
    }
}
