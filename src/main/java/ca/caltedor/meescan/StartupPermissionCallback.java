/*
 * First link after the Bluetooth permission step of fetchBranchStatus. It carries the scan
 * timeout, the host activity and the final listener, and it always moves on to the location
 * permission request, whatever the Bluetooth answer was.
 */
package ca.caltedor.meescan;

import android.app.Activity;

class StartupPermissionCallback implements ResultCallback {
    
    final OpeningActivity activity;
    
    final Activity hostActivity;
    
    final int timeoutMillis;
    
    final ScanCallbackListener callback;
    
    StartupPermissionCallback(OpeningActivity activity, Activity hostActivity, int timeoutMillis,
            ScanCallbackListener callback) {
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
    }
    
    @Override
    public void onResult(boolean granted) {
        // Request location services...
        
        activity.requestLocationPermission(new BluetoothPermissionCallback(this));
    }
}
