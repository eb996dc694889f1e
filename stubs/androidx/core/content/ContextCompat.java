// Stand-in for androidx.core's ContextCompat: hands on to the framework Context calls.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

/** Context helpers backed by the framework. */
public class ContextCompat {

    private ContextCompat() {
    }

    /** Returns PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Returns a colour resource's value, themed by the context. */
    public static int getColor(Context context, int colorResId) {
        return context.getColor(colorResId);
    }
}
