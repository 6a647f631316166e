// Stand-in for Fabric (starts crash reporting, not served here): writes to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static Fabric with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
