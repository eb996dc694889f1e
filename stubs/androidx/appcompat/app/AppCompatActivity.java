// Stand-in for androidx.appcompat's AppCompatActivity: a plain framework Activity.
package androidx.appcompat.app;

import android.app.Activity;

/** An activity with the support window-feature call, backed by the framework Activity. */
public class AppCompatActivity extends Activity {

    /** Requests a window feature through the framework's requestWindowFeature. */
    public boolean supportRequestWindowFeature(int featureId) {
        // Goes straight to the framework window; AppCompat routes this through its
        // AppCompatDelegate instead.
        return requestWindowFeature(featureId);
    }
}
