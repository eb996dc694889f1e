/*
 * Robolectric tests that start the app for the GEO library and read the opening screen's footer to
 * see which branch it chose from GPS fixes or Bluetooth LE scan results. startAtSpruceCity clears
 * the stored state before setting the library code and starting the Host, because the app's state
 * carries over between tests. fixesUntilSettled keeps feeding fixes until the status shows. beacon
 * builds the scan results that the Bluetooth tests pass to the scanner's callbacks.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Spruce City Library finds the patron's branch from location fixes or a branch's beacon.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchLocationTest extends ServerTestBase
{
   /**
    * The UUID the tests treat as the library's own; branchBeaconChoosesItsBranch also sends a
    * different UUID to show that it is ignored.
    */
   private static final String BEACON_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

   static Host startAtSpruceCity() throws Exception
   {
      // freshInstall sets the library code to null, so the code has to be set after it and before
      // Host.start.
      Flows.freshInstall();
      AppState.getInstance().setLibraryCode("GEO");
      return Host.start(null);
   }

   /**
    * Feeds a fix each second until the opening screen settles: the scan decides on its location
    * timeout after the first fix, or after a minute.
    */
   static void fixesUntilSettled(Host host, double latitude, double longitude, float accuracy)
   {
      // At most 70 passes of 1000 ms, which is 70 seconds and so longer than the one-minute limit;
      // the loop stops as soon as the status text shows. A fix goes out on every pass because the
      // location timeout only counts from the first fix.
      for (int second = 0; second < 70 && !host.top().findViewById(R.id.openingStatusText).isShown(); second++)
      {
         Flows.fix(latitude, longitude, accuracy);
         host.run(1000);
      }
      // The status text can show while the progress bar is still visible, so this waits for both
      // the text and the bar.
      Flows.waitForStatus(host);
   }

   /**
    * An advertisement as an iBeacon sends it: Apple's type 0x02 0x15, the UUID, major and minor.
    */
   static ScanResult beacon(String uuid, int major)
   {
      UUID id = UUID.fromString(uuid);
      // The buffer is 9 header bytes + 16 for the UUID + 2 for major + 2 for minor + 1 = 30, so
      // array() returns exactly the advertisement with no zero padding after it.
      ByteBuffer bytes = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15});
      // ByteBuffer writes big-endian by default, so the UUID's 16 bytes go out most significant
      // half first, in the same order as its text form.
      bytes.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
      // The major is cast to short, so only its low 16 bits are written; 7 and 202 both fit. The
      // minor is always 1.
      bytes.putShort((short) major).putShort((short) 1).put((byte) -59);
      // Every beacon comes from the same remote device, with signal strength -60 and timestamp 0.
      return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
         ScanRecord.parseFromBytes(bytes.array()), -60, 0);
   }

   /**
    * A fix inside one branch's circle chooses that branch.
    */
   @Test
   public void fixInsideOneBranchChoosesIt() throws Exception
   {
      // The fix is simulated before the host starts, so it is already the last known location when
      // the app looks, and no loop of fixes is needed.
      Flows.fix(45.4901, -73.5801, 20);
      Host host = startAtSpruceCity();
      Flows.waitForStatus(host);
      assertEquals("South Branch", Flows.text(host, R.id.footerText));
   }

   /**
    * A fix that may be in two branches chooses none, even where location is enforced: the
    * patron chooses.
    */
   @Test
   public void fixFittingTwoBranchesLeavesTheChoice() throws Exception
   {
      Host host = startAtSpruceCity();
      // A 450 m accuracy makes the fix's circle wide enough to fit two branches.
      fixesUntilSettled(host, 45.49275, -73.585, 450);
      assertEquals("Choose your branch", Flows.text(host, R.id.footerText));
      // With no branch chosen, Start leads to the branch list instead of the login screen.
      host.tap("Start");
      host.top(BranchSelectActivity.class);
   }

   /**
    * A branch picked from the list while the scan is still locating is the one stored, though a
    * fix that re-sorts the branches arrives meanwhile.
    */
   @Test
   public void branchPickedWhileLocatingIsStored() throws Exception
   {
      Host host = startAtSpruceCity();
      // 10 seconds of app time with no fix, well short of the minute, so the scan is still
      // locating when the list opens.
      host.run(10000);
      host.tap("Start");
      host.top(BranchSelectActivity.class);
      // The fix arrives while the list is showing, and 200 ms lets it re-sort the rows before the
      // tap; the assert then checks that the stored code is the branch tapped by name.
      Flows.fix(45.49275, -73.585, 450);
      host.run(200);
      host.tap("North Branch");
      host.top(LoginActivity.class);
      assertEquals("NORTH", AppState.getInstance().getBranchCodeOrEmpty());
   }

   /**
    * Where location is enforced and no branch is near, the patron is offsite.
    */
   @Test
   public void noBranchNearIsOffsite() throws Exception
   {
      Host host = startAtSpruceCity();
      // A 20 m fix far from every branch, so accuracy can't be why no branch is chosen.
      fixesUntilSettled(host, 45.45, -73.70, 20);
      assertEquals("Offsite", Flows.text(host, R.id.footerText));
   }

   /**
    * Where location is enforced, no branch is near and there is no offsite branch, the footer
    * says so and offers to activate another library.
    */
   @Test
   public void noBranchNearWithoutOffsiteOffersAnotherLibrary() throws Exception
   {
      Flows.freshInstall();
      // The GEOFREE library has no offsite branch, so being far away leads to the info button
      // instead of an Offsite footer.
      AppState.getInstance().setLibraryCode("GEOFREE");
      Host host = Host.start(null);
      // Waits for the info button rather than the status text, since this outcome shows the
      // button.
      for (int second = 0; second < 70 && !host.top().findViewById(R.id.layoutOpeningInfoButton).isShown(); second++)
      {
         Flows.fix(45.45, -73.70, 20);
         host.run(1000);
      }
      assertEquals("You don't seem to be at a branch of this library", Flows.text(host, R.id.footerText));
      host.tap("Activate another library");
      host.top(ActivateActivity.class);
   }

   /**
    * The library's beacon with a branch's number chooses that branch; other beacons don't count.
    * The scan reports each advertisement as Android does for a scan with default settings.
    */
   @Test
   public void branchBeaconChoosesItsBranch() throws Exception
   {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      // Bluetooth is switched on and LE reported as supported before the host starts, so both are
      // in place when the app decides whether to scan.
      shadowOf(adapter).setEnabled(true);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      Host host = startAtSpruceCity();
      // onScanResult can only be called on a callback the app has registered, so the test waits
      // until one exists and then takes the first.
      host.waitFor("the beacon scan", () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
      ScanCallback scan = shadowOf(scanner).getScanCallbacks().iterator().next();
      // A foreign UUID, then the library's UUID with major 7, then major 202. The footer names
      // only the branch for 202, so the first two must be passed over, not chosen and not taken as
      // a failure.
      scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", 201));
      scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(BEACON_UUID, 7));
      scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(BEACON_UUID, 202));
      Flows.waitForStatus(host);
      assertEquals("South Branch", Flows.text(host, R.id.footerText));
   }

   /**
    * A beacon heard as the scan starts, before the location service says whether it can locate
    * the device, chooses its branch.
    */
   @Test
   public void beaconBeforeTheLocationAnswerChoosesItsBranch() throws Exception
   {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      shadowOf(adapter).setEnabled(true);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
      // The result is queued on the scanner before the app starts, so it is there as soon as the
      // scan begins, before any location answer.
      shadowOf(adapter.getBluetoothLeScanner()).addScanResult(beacon(BEACON_UUID, 202));
      Host host = startAtSpruceCity();
      Flows.waitForStatus(host);
      assertEquals("South Branch", Flows.text(host, R.id.footerText));
   }
}
