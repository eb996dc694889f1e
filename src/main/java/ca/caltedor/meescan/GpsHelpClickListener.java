/*
 * Help button of the location error dialog; it only opens the GPS help page and does not answer
 * the waiting callback.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;

class GpsHelpClickListener implements DialogInterface.OnClickListener {
    
    final GpsPermissionCallback gpsCallback;
    
    GpsHelpClickListener(GpsPermissionCallback cb) {
        gpsCallback = cb;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        gpsCallback.activity.openGpsHelp();
    }
}
