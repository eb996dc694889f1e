/*
 * Shows the outcome of the patron lookup started by BranchStatusCallback. It reaches the
 * activity's views through the callback chain and does nothing once the activity is destroyed,
 * since the lookup answers asynchronously. Success shows the patron's name and, if items are
 * already on record, jumps straight to the main screen. Failure shows the unlinked state and may
 * offer payment.
 */
package ca.caltedor.meescan;

import android.view.View;

class ScanResultCallback implements LoginCallback {
    
    final BranchStatusCallback branchCallback;
    
    ScanResultCallback(BranchStatusCallback callback) {
        branchCallback = callback;
    }
    
    @Override
    public void onResult(boolean result, String error, double balance) {
        if (!branchCallback.startup.activity.destroyed) {
            // Every answer, success or failure, ends with the spinner hidden and the retry and
            // feedback buttons on screen.
            branchCallback.startup.activity.statusProgress.setVisibility(View.INVISIBLE);
            
            branchCallback.startup.activity.statusText.setVisibility(View.VISIBLE);
            branchCallback.startup.activity.statusSubText.setVisibility(View.VISIBLE);
            
            branchCallback.startup.activity.feedbackButton.setVisibility(View.VISIBLE);
            
            branchCallback.startup.activity.retryButton.setVisibility(View.VISIBLE);
            
            if (result) {
                // Show the name of the patron
                
                branchCallback.startup.activity.statusText.setText(branchCallback.startup.appState.getPatronName());
                branchCallback.startup.activity.statusText.setAlpha(1.0f);
                branchCallback.startup.activity.statusSubText.setAlpha(1.0f);
                
                // If there are items already, go directly to main view...
                
                if (AppState.getInstance().items.count() > 0) {
                    branchCallback.startup.activity.openMainScreen();
                }
            }
            else {
                // On error, show the unlinked state and fade out slightly
                
                branchCallback.startup.activity.statusText.setText(branchCallback.startup.activity.getString(R.string.not_linked));
                branchCallback.startup.activity.statusText.setAlpha(0.4f);
                branchCallback.startup.activity.statusSubText.setAlpha(0.4f);
                
                // A positive outstanding balance, say 2.50, opens the payment dialog; a zero or
                // negative balance leaves only the unlinked text.
                if (balance > 0) {
                    PaymentHelper paymentHelper = new PaymentHelper();
                    paymentHelper.showPaymentDialog(branchCallback.startup.activity.context, balance);
                }
            }
        }
    }
}
