/*
 * Sits at the end of checkGpsPermission and decides whether a location result may pass straight
 * on. With a stored library code the result is forwarded at once. Without one, a dialog makes the
 * user pick continue, which forwards the same result, retry, which runs the whole check again
 * through ensurePermissions, or help.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

class GpsPermissionCallback implements ResultCallback {
    final OpeningActivity activity;
    
    final ResultCallback resultCallback;
    
    final Context context;
    
    GpsPermissionCallback(OpeningActivity activity, ResultCallback resultCallback, Context context) {
        this.activity = activity;
        this.resultCallback = resultCallback;
        this.context = context;
    }
    
    @Override
    public void onResult(boolean success) {
        if (AppState.getInstance().hasLibraryCode()) {
            resultCallback.onResult(success);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            
            // Back or an outside tap cannot close the dialog, so one of the three buttons must
            // answer it.
            builder.setCancelable(false);
            
            builder.setTitle(activity.getString(R.string.intro_location_error_title));
            builder.setMessage(activity.getString(R.string.intro_location_error_message));
            
            builder.setPositiveButton(R.string.intro_location_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No location services...
                    
                    resultCallback.onResult(success);
                }
            });
            
            builder.setNegativeButton(R.string.intro_location_retry, new GpsRetryClickListener(this));
            
            builder.setNeutralButton(R.string.intro_location_help, new GpsHelpClickListener(this));
            
            builder.show();
        }
    }
}
