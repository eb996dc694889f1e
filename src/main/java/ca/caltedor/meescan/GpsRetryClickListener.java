/*
 * Retry button of the location error dialog: it re-runs the Bluetooth, location and activation
 * checks and passes on the same callback that is waiting for the outcome.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;

class GpsRetryClickListener implements DialogInterface.OnClickListener {
    
    final GpsPermissionCallback gpsCallback;
    
    GpsRetryClickListener(GpsPermissionCallback cb) {
        gpsCallback = cb;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        gpsCallback.activity.ensurePermissions(gpsCallback.resultCallback);
    }
}
