/*
 * Runs location fixes and a Bluetooth LE beacon scan side by side after start is called, and hands
 * whichever settles first to the one-shot report. report posts the listener call to the UI thread
 * and then tears everything down through cleanup. Location fixes go through evaluateLocation,
 * which fills distance and accuracy on the shared AppState branch list, sorts it nearest first and
 * counts the branches the fix is inside or overlaps; decideResult turns those counts into an
 * outcome. Beacon hits skip the counts and report the matching branch directly. After the first
 * report, the finished flag turns later fixes, beacon hits and the timeout into no-ops.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a branch from location fixes or from an iBeacon whose major equals a branch's
 * beaconId, and reports once. The outcomes are (false, name) for one branch, (false, null)
 * for none and (true, null) for several candidates.
 */
class BeaconScanner implements LocationListener
{
  private ScanCallbackListener callback;
  private Activity activity;
  private Handler timeoutHandler = null;
  private Runnable timeoutRunnable = null;
  private FusedLocationProviderClient fusedClient;
  private LocationCallback locationCallback;
  private BluetoothAdapter bluetoothAdapter = null;
  private BluetoothManager bluetoothManager = null;
  private BluetoothLeScanner leScanner = null;
  ScanCallback scanCallback = null;
  private BluetoothAdapter.LeScanCallback legacyScanCallback = null;
  /**
   * Set by the first report and never cleared here; it stops the racing location, beacon and
   * timeout paths from reporting twice.
   */
  private boolean finished = false;
  /**
   * Count, from the latest fix, of branches whose circle fully contains the fix's accuracy circle.
   */
  private int insideCount;
  /**
   * Count, from the latest fix, of branches whose circle only partly overlaps the fix's accuracy
   * circle.
   */
  private int overlapCount;
  /**
   * Wall-clock time of the first streamed fix, with 0 meaning none has arrived yet.
   */
  private long firstFixTime;
  /**
   * How long streamed fixes may keep arriving before the counts are reported anyway, even if they
   * are not decisive.
   */
  private long timeoutMillis;

  /**
   * singleFix is true for the cached last-known location and false for streamed updates; the two
   * cases use different rules for when to stop.
   */
  private void evaluateLocation(Location l, boolean singleFix)
  {
    MeescanApplication.instance.setLocation(l);
    Location branchLocation;
    insideCount = 0;
    overlapCount = 0;
    for (Branch b : AppState.getInstance().branches)
    {
      // A branch with no radius, or with latitude and longitude both 0, gets a null distance, so
      // the sort puts it last and the counting loop skips it.
      if (b.radius > 0 && (b.latitude != 0 || b.longitude != 0))
      {
        branchLocation = new Location("internal");
        branchLocation.setLatitude(b.latitude);
        branchLocation.setLongitude(b.longitude);
        b.distance = (double) l.distanceTo(branchLocation);
        // A fix without accuracy counts as an exact point, with accuracy 0.
        b.accuracy = l.hasAccuracy() ? (double) l.getAccuracy() : 0;
      }
      else
      {
        b.distance = null;
        b.accuracy = null;
      }
    }
    // decideResult depends on this nearest-first order, because it takes index 0 as the single
    // candidate.
    Collections.sort(AppState.getInstance().branches, new Comparator<Branch>() {
      public int compare(Branch bi0, Branch bi1) {
        double dist0 = (bi0.distance != null ? (double)bi0.distance : Double.MAX_VALUE);
        double dist1 = (bi1.distance != null ? (double)bi1.distance : Double.MAX_VALUE);
        return (dist0 < dist1 ? -1 : (dist0 > dist1 ? 1 : 0));
      }
    });
    for (Branch b : AppState.getInstance().branches)
    {
      // distance and accuracy are set together, so the nearest branch is always either counted or
      // ends the loop; a count of 1 therefore always means index 0.
      if (b.distance != null && b.radius > 0 && b.accuracy != null)
      {
        // Example with radius 100 and accuracy 30: distance 140 exceeds 130 and ends the loop;
        // distance 80 gives 110 > 100 and counts as an overlap; distance 60 gives 90 and counts as
        // inside.
        if ((double)b.distance > b.radius+b.accuracy)
          break;
        else if ((double)b.distance+b.accuracy > b.radius)
          overlapCount++;
        else
          insideCount++;
      }
    }
    if (singleFix)
    {
      // A cached fix decides only when exactly one branch is a candidate; otherwise firstFixTime
      // goes back to 0, so the streamed wait is timed from the first live fix.
      if (insideCount+overlapCount == 1)
        decideResult();
      else
        firstFixTime = 0;
    }
    else
    {
      long time = System.currentTimeMillis();
      if (firstFixTime == 0)
        firstFixTime = time;
      // A streamed fix reports at once only for one clean containment. Otherwise the scanner
      // waits: with timeoutMillis 5000 and a first fix at time t, the first fix after t+5000
      // reports whatever its own counts show.
      if (insideCount == 1 && overlapCount == 0)
        decideResult();
      else if (time - firstFixTime > timeoutMillis)
        decideResult();
    }
  }

  private void decideResult()
  {
    // Uses the counts left by the last evaluateLocation. If the timeout fires before any fix,
    // start has already zeroed them, which gives (false, null).
    if (insideCount+overlapCount == 1)
      report(false, AppState.getInstance().branches.get(0).code);
    else if (insideCount+overlapCount == 0)
      report(false, null);
    else
      report(true, null);
  }

  /**
   * Synchronized so that checking and setting finished is a single step across the scan, location
   * and timeout callers.
   */
  private synchronized void report(final Boolean ambiguous, final String branchCode)
  {
    if (!finished)
    {
      finished = true;
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          callback.onScanResult(ambiguous, branchCode);
          cleanup();
        }
      });
    }
  }

  /**
   * Android S and newer use BluetoothLeScanner; older versions go to startLegacyScan. When there
   * is no adapter or it is disabled, the adapter fields are cleared so cleanup skips stopping a
   * scan.
   */
  private boolean startScan()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
      return startLegacyScan();
    bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
    {
      leScanner = bluetoothAdapter.getBluetoothLeScanner();
      scanCallback = new ScanCallback()
      {
        // Parses a raw advertisement. Each byte is masked with 255 so that values above 0x7F stay
        // positive, for example 0x80 becomes 128 rather than -128.
        private void handleScanBytes(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
          String testUUID = null;
          int major = 0;
          int minor = 0;
          // iBeacon advertisement: Apple company id (0x004C) followed by beacon type 0x02 0x15
          if (scanRecord != null && scanRecord.length >= 29 && scanRecord[0] == 2 && scanRecord[1] == 1 && scanRecord[3] == 0x1a && ((int)(scanRecord[4])&255) == 0xff && scanRecord[5] == 'L' && scanRecord[6] == 0 && scanRecord[7] == 2 && scanRecord[8] == 21)
          {
            testUUID = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", scanRecord[9], scanRecord[10], scanRecord[11], scanRecord[12], scanRecord[13], scanRecord[14], scanRecord[15], scanRecord[16], scanRecord[17], scanRecord[18], scanRecord[19], scanRecord[20], scanRecord[21], scanRecord[22], scanRecord[23], scanRecord[24]);
            // Major is big-endian over bytes 25 and 26; for example 0x01 0x2C gives 1*256+44 =
            // 300, which is then matched against beaconId.
            major = ((int)(scanRecord[25])&255)*256+((int)(scanRecord[26])&255);
            minor = ((int)(scanRecord[27])&255)*256+((int)(scanRecord[28])&255);
          }
          // %02X produces uppercase hex, so the string comparison matches only if beaconUuid is
          // stored in uppercase in the same dashed layout.
          if (testUUID != null && testUUID.equals(AppState.getInstance().beaconUuid))
          {
            for (Branch b : AppState.getInstance().branches)
            {
              // The first branch whose beaconId equals the major wins.
              if (b.beaconId == major)
              {
                report(false, b.code);
                return;
              }
            }
          }
        }

        // A scan with default settings reports each result here, not in batches.
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
          onBatchScanResults(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results)
        {
          super.onBatchScanResults(results);
          for (int i = 0; i < results.size(); i++)
          {
            ScanResult scanResult = results.get(i);
            ScanRecord r = scanResult.getScanRecord();
            // Results that have no scan record are skipped.
            if (r != null)
            {
              handleScanBytes(scanResult.getDevice(), scanResult.getRssi(), r.getBytes());
            }
          }
        }
      };
      try
      {
        leScanner.startScan(scanCallback);
      }
      catch (SecurityException e)
      {

      }
      return true;
    }
    else
    {
      bluetoothManager = null;
      bluetoothAdapter = null;
      return false;
    }
  }

  /**
   * Same parsing and matching as the newer callback, through the deprecated
   * BluetoothAdapter.startLeScan API.
   */
  private boolean startLegacyScan()
  {
    bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
    {
      legacyScanCallback = new BluetoothAdapter.LeScanCallback()
      {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
          String testUUID = null;
          int major = 0;
          int minor = 0;
          // iBeacon advertisement: Apple company id (0x004C) followed by beacon type 0x02 0x15
          if (scanRecord != null && scanRecord.length >= 29 && scanRecord[0] == 2 && scanRecord[1] == 1 && scanRecord[3] == 0x1a && ((int) (scanRecord[4]) & 255) == 0xff && scanRecord[5] == 'L' && scanRecord[6] == 0 && scanRecord[7] == 2 && scanRecord[8] == 21)
          {
            testUUID = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", scanRecord[9], scanRecord[10], scanRecord[11], scanRecord[12], scanRecord[13], scanRecord[14], scanRecord[15], scanRecord[16], scanRecord[17], scanRecord[18], scanRecord[19], scanRecord[20], scanRecord[21], scanRecord[22], scanRecord[23], scanRecord[24]);
            major = ((int) (scanRecord[25]) & 255) * 256 + ((int) (scanRecord[26]) & 255);
            minor = ((int) (scanRecord[27]) & 255) * 256 + ((int) (scanRecord[28]) & 255);
          }
          if (testUUID != null && testUUID.equals(AppState.getInstance().beaconUuid))
          {
            for (Branch b : AppState.getInstance().branches)
            {
              // As in the newer callback, the first branch in list order whose beaconId equals the
              // major wins.
              if (b.beaconId == major)
              {
                report(false, b.code);
                return;
              }
            }
          }
        }
      };
      try
      {
        bluetoothAdapter.startLeScan(legacyScanCallback);
      }
      catch (SecurityException e)
      {

      }
      return true;
    }
    else
    {
      bluetoothManager = null;
      bluetoothAdapter = null;
      return false;
    }
  }

  /**
   * Runs on the UI thread right after the listener call. Nulling fusedClient lets a pending
   * location-availability result see that the scan is over.
   */
  private void cleanup()
  {
    if (timeoutHandler != null && timeoutRunnable != null)
      timeoutHandler.removeCallbacks(timeoutRunnable);
    timeoutHandler = null;
    timeoutRunnable = null;
    if (fusedClient != null)
      fusedClient.removeLocationUpdates(locationCallback);
    fusedClient = null;
    // bluetoothAdapter is non-null only when a start method found an enabled adapter.
    if (bluetoothAdapter != null)
    {
      stopScan();
      bluetoothAdapter = null;
      bluetoothManager = null;
    }
  }

  private void stopScan()
  {
    // Branches on the same SDK check as startScan, so the stop call matches the API that started
    // the scan and its callback.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
    {
      stopLegacyScan();
      return;
    }
    try
    {
      if (leScanner != null && scanCallback != null)
        leScanner.stopScan(scanCallback);
    }
    catch (SecurityException e)
    {

    }
  }

  private void stopLegacyScan()
  {
    try
    {
      bluetoothAdapter.stopLeScan(legacyScanCallback);
    }
    catch (SecurityException e)
    {

    }
  }

  /**
   * Clears branch distances, counts and the first-fix time before any source can report. When
   * location is disabled in AppState, it reports (false, null) at once and starts nothing.
   */
  void start(Activity hostActivity, int timeout, ScanCallbackListener resultCallback)
  {
    callback = resultCallback;
    activity = hostActivity;
    for (Branch b : AppState.getInstance().branches)
    {
      b.distance = null;
      b.accuracy = null;
    }
    insideCount = 0;
    overlapCount = 0;
    firstFixTime = 0;
    timeoutMillis = timeout;
    if (!(AppState.getInstance().enableLocation))
    {
      report(false, null);
      return;
    }
    if (MeescanApplication.instance.hasLocationPermission(activity))
    {
      fusedClient = LocationServices.getFusedLocationProviderClient(activity);
      // Asks for high-accuracy fixes about every 100 ms, accepting them as often as every 10 ms.
      final LocationRequest.Builder builder = new LocationRequest.Builder(100);
      builder.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      builder.setIntervalMillis(100);
      builder.setMinUpdateIntervalMillis(10);
      builder.setMaxUpdateDelayMillis(100);
      LocationRequest locationRequest = builder.build();
      locationCallback = new LocationCallback()
      {
        @Override
        public void onLocationResult(LocationResult result)
        {
          onLocationChanged(result.getLastLocation());
        }
      };
      // The cached last-known fix is evaluated with singleFix true, so it can decide before any
      // live fix arrives.
      fusedClient.getLocationAvailability().addOnSuccessListener(new OnSuccessListener()
      {
        @Override
        public void onSuccess(Object result)
        {
          LocationAvailability la = (LocationAvailability) result;
          // A report may have run cleanup before this result arrived.
          if (la.isLocationAvailable() && fusedClient != null)
          {
            fusedClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener() {
              @Override
              public void onSuccess(Object result) {
                Location l = (Location) result;
                if (l != null)
                  evaluateLocation(l, true);
              }
            });
          }
        }
      });
      fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }
    // The beacon scan depends only on the Bluetooth permission and the LE feature, not on location
    // permission.
    if (MeescanApplication.instance.hasBluetoothScanPermission(activity))
    {
      if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        startScan();
    }
    // Handler() binds to the looper of the calling thread, so start must run on a thread that has
    // one, such as the UI thread.
    timeoutHandler = new Handler();
    timeoutRunnable = new Runnable() {
      @Override
      public void run()
      {
        decideResult();
      }
    };
    // After 60 seconds, decideResult reports from the latest counts whether or not timeoutMillis
    // has passed.
    timeoutHandler.postDelayed(timeoutRunnable, 60000);
  }

  @Override
  public void onLocationChanged(Location location)
  {
    if (location != null)
      evaluateLocation(location, false);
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
