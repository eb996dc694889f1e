/*
 * Receives the library profile load started by showScanScreen and branches the startup flow on it.
 * On failure it shows an error dialog, re-arms loadPending so a retry can run, and drops any app
 * link patron data. On success it moves the app link patron into AppState, shows the library name
 * and starts the branch lookup, whose result goes to BranchStatusCallback.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class StartupCallback implements LibraryProfileListener {
    final OpeningActivity activity;
    
    final AppState appState;
    
    StartupCallback(OpeningActivity activity, AppState appState) {
        this.activity = activity;
        this.appState = appState;
    }
    
    @Override
    public void onResult(boolean result, String error, final String redirectURL) {
        // The load is asynchronous; once onDestroy has run, the views are no longer used.
        if (!activity.destroyed) {
            activity.scanProgress.setVisibility(View.INVISIBLE);
            
            if (!result) {
                // Allow a later load to run again
                
                activity.loadPending = true;
                
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
                
                // Display the error message
                
                builder.setMessage(error);
                // Cancelling the dialog, for example with the back key, leaves a failure message
                // and a retry button in place of the dialog's own button.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Loading library name failed; show message and retry button
                        
                        activity.messageText.setText(R.string.failed_load_message);
                        activity.retryButton.setVisibility(View.VISIBLE);
                    }
                });
                
                // Show appropriate title and button
                
                builder.setTitle(activity.getString((redirectURL == null) ? R.string.library_code_failed_title : 
                    R.string.library_code_redirect_title));
                // A non-null redirectURL switches both the title and the button text, and
                // ErrorDialogClickListener then opens the URL instead of retrying.
                builder.setPositiveButton(activity.getString((redirectURL == null) ? R.string.library_code_failed_button : 
                    R.string.library_code_redirect_button), new ErrorDialogClickListener(this, redirectURL));
                
                builder.show();
                
                // Clear the app link info if there is one
                
                activity.clearPatronData();
            }
            else {
                // Save patron info from the app link
                
                if (activity.hasPatronCode()) {
                    // The name is cleared so that no name from an earlier patron stays with the
                    // new code.
                    appState.setPatronCode(activity.patronCode);
                    appState.setPatronDisplayCode(activity.patronDisplayCode);
                    appState.setPatronName(null);
                    appState.setPatronPin(activity.patronPin);
                    appState.setUseLoginProvider(activity.patronSso);
                }
                
                // The profile name stores line breaks as a literal backslash followed by n; a name
                // written as A\nB in that form shows as A and B on two lines.
                activity.messageText.setText(appState.libraryName.replace("\\n", "\n"));
                activity.messageText.setVisibility(View.VISIBLE);
                activity.feedbackLabel.setVisibility(View.VISIBLE);
                
                // Show aesthetic buttons
                
                if (AppState.getInstance().getIntSetting("hide_feedback", 0) == 0)
                    activity.helpButton.setVisibility(View.VISIBLE);
                
                // Look up the branch
                
                if (appState.enableLocation) {
                    // With location on, the branch is cleared so that only the scan or the OFFSITE
                    // fallback chooses it.
                    appState.setBranchCode(null);
                    activity.secondaryBar.setVisibility(View.VISIBLE);
                }
                
                // locationTimeout is in seconds; a value of 5 gives a 5000 ms scan window.
                activity.fetchBranchStatus(appState.locationTimeout * 1000, new BranchStatusCallback(this));
            }
            
        }
    }
}
