/*
 * Turns the branch scan result into the footer display and then starts the patron lookup.
 * StartupCallback passes it to fetchBranchStatus, so it runs once per successful library profile
 * load. It writes the selected branch into the shared AppState, drives the activity's views
 * directly, and hands the patron answer to ScanResultCallback. One case stops early: when location
 * is enforced and an unambiguous scan found no branch, the patron lookup is skipped and the
 * activation buttons are shown instead.
 */
package ca.caltedor.meescan;

import android.view.View;

class BranchStatusCallback implements ScanCallbackListener {
    
    final StartupCallback startup;
    
    BranchStatusCallback(StartupCallback callback) {
        startup = callback;
    }
    
    @Override
    public void onScanResult(Boolean ambiguous, String location) {
        // Hides the progress bar that StartupCallback shows while the location lookup runs.
        startup.activity.secondaryBar.setVisibility(View.INVISIBLE);
        
        // Set branch depending on location service
        
        if (location != null) {
            // Branch detected
            
            startup.appState.setBranchCode(location);
        }
        else if (startup.appState.enableLocation &&
                startup.appState.enforceLocation &&
                !ambiguous &&
                startup.appState.hasBranch("OFFSITE")) {
            // Location is enforced and nothing was found: fall back to OFFSITE
            
            startup.appState.setBranchCode("OFFSITE");
        }
        
        // Show branch name in text and footer label
        
        Branch branch = startup.appState.getSelectedBranch();
        
        // When neither case above applies, the branch code already stored in AppState is left as
        // it was, so this reads whatever was selected before.
        if (branch != null) {
            startup.activity.footerText.setText(branch.getName());
            startup.activity.footerText.setVisibility(View.VISIBLE);
            startup.activity.footerSubText.setVisibility(View.VISIBLE);
            
            startup.activity.footerText.setAlpha(1.0f);
            startup.activity.footerSubText.setAlpha(1.0f);
        }
        else {
            // Display a generic error message
            
            startup.activity.footerText.setVisibility(View.VISIBLE);
            startup.activity.footerSubText.setVisibility(View.VISIBLE);
            
            startup.activity.footerText.setAlpha(0.4f);
            startup.activity.footerSubText.setAlpha(0.4f);
            
            // Enforced location with an unambiguous empty result is a hard stop: the error text
            // and activation buttons appear, and the return skips the overlay and patron steps
            // below. An ambiguous result falls through to the milder empty-selection text instead.
            if (startup.appState.enforceLocation && !ambiguous) {
                // Show different description text depending on status
                
                startup.activity.footerText.setText(startup.activity.getString(R.string.branch_select_error_text));
                startup.activity.startActivationButton.setVisibility(View.VISIBLE);
                startup.activity.secondaryButton.setVisibility(View.VISIBLE);
                
                return;
            }
            
            startup.activity.footerText.setText(startup.activity.getString(R.string.branch_select_empty_text));
        }
        
        // Without a branch selection step, the blocking overlay left visible by hideAllViews is
        // removed here.
        if (startup.appState.isBranchSelectionHidden())
            startup.activity.overlayLayout.setVisibility(View.GONE);
        
        // Required credentials are present. Get patron info.
        
        if (startup.appState.isPatronReady()) {
            // The spinner is shown only for a first load; ScanResultCallback hides it again when
            // the lookup answers.
            if (!startup.appState.patronLoaded)
                startup.activity.statusProgress.setVisibility(View.VISIBLE);
            
            startup.appState.getPatronInfoWithHoldsWarning(startup.activity.context, new ScanResultCallback(this));
        }
        else {
            startup.activity.statusText.setText(startup.activity.getString(R.string.not_linked));
            startup.activity.statusText.setVisibility(View.VISIBLE);
            startup.activity.statusSubText.setVisibility(View.VISIBLE);
            
            startup.activity.statusText.setAlpha(0.4f);
            startup.activity.statusSubText.setAlpha(0.4f);
            
            // Show aesthetic button
            
            startup.activity.feedbackButton.setVisibility(View.VISIBLE);
            
            startup.activity.retryButton.setVisibility(View.VISIBLE);
        }
    }
}
