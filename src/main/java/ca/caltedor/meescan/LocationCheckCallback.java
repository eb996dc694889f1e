/*
 * Ends the beacon scan started by BluetoothPermissionCallback: it clears the awaitingPermission
 * flag set before the scan, so restarts may reload again, and forwards the result unchanged.
 */
package ca.caltedor.meescan;

class LocationCheckCallback implements ScanCallbackListener {
    
    final BluetoothPermissionCallback bluetoothCallback;
    
    LocationCheckCallback(BluetoothPermissionCallback cb) {
        bluetoothCallback = cb;
    }
    
    @Override
    public void onScanResult(Boolean ambiguous, String location) {
        bluetoothCallback.permissionCallback.activity.awaitingPermission = false;
        
        bluetoothCallback.permissionCallback.callback.onScanResult(ambiguous, location);
    }
}
