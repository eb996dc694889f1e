/*
 * Handles the positive button of the library profile error dialog. With no redirect URL it retries
 * the launch sequence, which can run because StartupCallback set loadPending before showing the
 * dialog. With a URL it opens that URL in a viewer and finishes this activity.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    
    final StartupCallback startup;
    
    ErrorDialogClickListener(StartupCallback callback, final String redirectURL) {
        this.startup = callback;
        this.url = redirectURL;
    }
    
    final String url;
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        
        if (url == null) {
            // Reload the opening activity again
            
            startup.activity.restartLoad();
        }
        else {
            // Open the redirect URL
            
            startup.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            
            // Close this instance
            
            startup.activity.finish();
        }
    }
}
