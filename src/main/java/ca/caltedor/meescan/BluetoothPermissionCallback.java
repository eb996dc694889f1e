/*
 * Receives the location permission answer in the branch lookup chain. On a grant it starts a
 * beacon scan whose outcome reaches LocationCheckCallback; on a refusal it reports an empty,
 * unambiguous result to the waiting listener.
 */
package ca.caltedor.meescan;

class BluetoothPermissionCallback implements ResultCallback {
    
    final StartupPermissionCallback permissionCallback;
    
    BluetoothPermissionCallback(StartupPermissionCallback cb) {
        permissionCallback = cb;
    }
    
    @Override
    public void onResult(boolean success) {
        if (success) {
            // Scan for the branch location
            
            permissionCallback.activity.awaitingPermission = true;
            
            BeaconScanner scanner = new BeaconScanner();
            scanner.start(permissionCallback.hostActivity, permissionCallback.timeoutMillis, 
                    new LocationCheckCallback(this));
        }
        else {
            // Report that nothing was found for continuing.
            
            permissionCallback.callback.onScanResult(false, null);
        }
    }
}
