// Stand-in for androidx.core's ActivityCompat: hands on to the framework Activity calls.
package androidx.core.app;

import android.app.Activity;

/** Activity helpers backed by the framework. */
public class ActivityCompat {

    private ActivityCompat() {
    }

    /** Whether the app should explain why it needs the permission before asking again. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
