package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, which starts the crash-reporting kits and is not part of this app: it notes
 * the start in the Android log under the tag "Fabric".
 */
public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "Crash reporting started for " + context.getPackageName() + " with " + kits.length + " kit(s)");
    }
}
