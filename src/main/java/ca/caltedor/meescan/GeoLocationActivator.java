/*
 * Loads service points and then, if any exist, runs location updates and a Bluetooth LE scan and
 * posts a timeout. A fix inside a service point's geofence triggers a lookup of that point's
 * library code, which is stored before the listener hears success. A precise fix outside every
 * geofence ends the run with failure when a library code is already set, as does the timeout.
 * reportResult owns the one-shot finished flag and schedules cleanup. The beacon scan logs each
 * iBeacon advertisement it parses.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Map;

import R.Geofence;

class GeoLocationActivator implements LocationListener
{
  private ResultCallback callback;
  private Activity activity;
  private Handler timeoutHandler = null;
  private Runnable timeoutRunnable = null;
  private FusedLocationProviderClient locationClient;
  private LocationCallback locationCallback;
  private boolean finished = false;
  /**
   * Fixes whose accuracy radius is at or above this value are ignored.
   */
  private double maxAccuracy;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter.LeScanCallback scanCallback;

  /**
   * Example with maxAccuracy 50: accuracy 30 is used and accuracy 50 is ignored. A fix without
   * accuracy counts as 0 and is used whenever maxAccuracy is above 0.
   */
  private void handleLocation(Location l)
  {
    Location geofenceCenter;
    if (l != null)
    {
      Log.d("Geoactivator", "Location("+l.getProvider()+"): LAT="+String.valueOf(l.getLatitude())+" LON="+String.valueOf(l.getLongitude())+" ACCURACY="+String.valueOf(l.getAccuracy()));
      double accuracy = 0;
      if (l.hasAccuracy())
        accuracy = l.getAccuracy();
      if (accuracy >= 0 && accuracy < maxAccuracy)
      {
        // The first geofence in the map's iteration order whose radius covers the fix wins.
        for (Map.Entry<Integer, Geofence> item : AppState.getInstance().servicePointMap.entrySet())
        {
          Integer servicePointId = item.getKey();
          Geofence geofence = item.getValue();
          geofenceCenter = new Location("internal");
          geofenceCenter.setLatitude(geofence.latitude);
          geofenceCenter.setLongitude(geofence.longitude);
          double distance = geofenceCenter.distanceTo(l);
          if (distance <= geofence.radius)
          {
            Log.d("Geoactivator", String.format("Distance to [%d]: %fm", servicePointId, distance));
            reportResult(true, servicePointId);
            return;
          }
        }
        // Without a library code, a fix outside every geofence is ignored and the run waits for
        // more fixes or the timeout.
        if (AppState.getInstance().hasLibraryCode())
        {
          Log.d("Geoactivator", "Location not identified but app already activated, aborting....");
          reportResult(false, null);
        }
      }
    }
  }

  /**
   * On success with an id, the library code lookup runs asynchronously, and cleanup waits until it
   * finishes. Until then, updates and the scan keep running, but finished blocks any further
   * report.
   */
  private synchronized void reportResult(boolean success, Integer id)
  {
    if (!finished)
    {
      finished = true;
      Log.d("Geoactivator", "Service point id: "+id);
      if (id != null && success)
        AppState.getInstance().loadLibraryCodeForServicePoint(id, new ActionCallback(){
          @Override
          public void onResult(boolean res, String value)
          {
            activity.runOnUiThread(new Runnable()
            {
              public void run()
              {
                if (res)
                {
                  Log.d("Geoactivator", "Geoactivation result: "+value);
                  AppState.getInstance().setLibraryCode(value);
                  callback.onResult(true);
                }
                else
                {
                  Log.d("Geoactivator", "Lookup failed");
                  callback.onResult(false);
                }
                // Cleanup runs on the UI thread after the listener call in both lookup branches.
                cleanup();
              }
            });
          }
        });
      else
      {
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            callback.onResult(false);
            cleanup();
          }
        });
      }
    }
  }

  /**
   * Returns false and clears the adapter fields when there is no adapter or it is disabled, so
   * cleanup skips stopping a scan.
   */
  private boolean startBeaconScan()
  {
    bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
    {
      scanCallback = new BluetoothAdapter.LeScanCallback()
      {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
          String testUUID = null;
          int major = 0;
          int minor = 0;
          // iBeacon advertisement: Apple company id (0x004C) followed by beacon type 0x02 0x15
          if (scanRecord != null && scanRecord.length >= 29 && scanRecord[0] == 2 && scanRecord[1] == 1 && scanRecord[3] == 0x1a && ((int)(scanRecord[4])&255) == 0xff && scanRecord[5] == 'L' && scanRecord[6] == 0 && scanRecord[7] == 2 && scanRecord[8] == 21)
          {
            testUUID = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", scanRecord[9], scanRecord[10], scanRecord[11], scanRecord[12], scanRecord[13], scanRecord[14], scanRecord[15], scanRecord[16], scanRecord[17], scanRecord[18], scanRecord[19], scanRecord[20], scanRecord[21], scanRecord[22], scanRecord[23], scanRecord[24]);
            // Major and minor are big-endian pairs; for example bytes 0x00 0x05 give 5.
            major = ((int)(scanRecord[25])&255)*256+((int)(scanRecord[26])&255);
            minor = ((int)(scanRecord[27])&255)*256+((int)(scanRecord[28])&255);
          }
          if (testUUID != null)
          {
            Log.d("Geoactivator", "Beacon: " + testUUID + " " + major + ":" + minor);
            if (testUUID.equals("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6"))
            {
            }
          }
        }
      };
      bluetoothAdapter.startLeScan(scanCallback);
      return true;
    }
    else
    {
      Log.w("Geoactivator", "Bluetooth not enabled");
      bluetoothManager = null;
      bluetoothAdapter = null;
      return false;
    }
  }

  private void cleanup()
  {
    if (timeoutHandler != null && timeoutRunnable != null)
      timeoutHandler.removeCallbacks(timeoutRunnable);
    timeoutHandler = null;
    timeoutRunnable = null;
    if (locationClient != null)
      locationClient.removeLocationUpdates(locationCallback);
    locationClient = null;
    if (bluetoothAdapter != null)
    {
      stopBeaconScan();
      bluetoothAdapter = null;
      bluetoothManager = null;
    }
  }

  /**
   * Called only from cleanup after it has checked that bluetoothAdapter is non-null.
   */
  private void stopBeaconScan()
  {
    bluetoothAdapter.stopLeScan(scanCallback);
  }

  /**
   * timeout is in milliseconds and goes straight to postDelayed. All setup runs inside onReady,
   * after loadServicePoints, and an empty service point map reports failure at once.
   */
  void start(Activity hostActivity, int timeout, double accuracy_, ResultCallback resultCallback)
  {
    callback = resultCallback;
    activity = hostActivity;
    maxAccuracy = accuracy_;
    AppState.getInstance().loadServicePoints(new ReadyCallback(){
      @Override
      public void onReady()
      {
        if (AppState.getInstance().servicePointMap.size() < 1)
          reportResult(false, null);
        else
        {
          if (MeescanApplication.instance.hasLocationPermission(activity))
          {
            Log.d("Geoactivator", "Initiating geoactivation");
            locationClient = LocationServices.getFusedLocationProviderClient(activity);
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(100);
            locationRequest.setFastestInterval(10);
            locationRequest.setMaxWaitTime(100);
            locationCallback = new LocationCallback()
            {
              @Override
              public void onLocationResult(LocationResult result)
              {
                onLocationChanged(result.getLastLocation());
              }
            };
            // The cached last-known fix is tried first; getLastLocation can yield null, which
            // onLocationChanged drops.
            locationClient.getLocationAvailability().addOnSuccessListener(new OnSuccessListener()
            {
              @Override
              public void onSuccess(Object result)
              {
                LocationAvailability la = (LocationAvailability)result;
                if (la.isLocationAvailable())
                {
                  Log.d("Geoactivator", "Location should be avaiable...");
                  locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener()
                  {
                    @Override
                    public void onSuccess(Object result)
                    {
                      Location l = (Location)result;
                      Log.d("Geoactivator", "Most recent location retrieved");
                      onLocationChanged(l);
                    }
                  });
                }
              }
            });
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
          }
          if (MeescanApplication.instance.hasBluetoothScanPermission(activity))
          {
            Log.w("Geoactivator", "Starting scan for BLE beacons");
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
              startBeaconScan();
            else
              Log.w("Geoactivator", "Bluetooth LE not available");
          }
          // Handler() binds to the looper of the thread that runs onReady.
          timeoutHandler = new Handler();
          timeoutRunnable = new Runnable() {
            @Override
            public void run()
            {
              Log.d("Geoactivator", "Timeout");
              reportResult(false, null);
            }
          };
          timeoutHandler.postDelayed(timeoutRunnable, timeout);
        }
      }
    });
  }

  @Override
  public void onLocationChanged(Location location)
  {
    if (location != null)
      handleLocation(location);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }
}
