/*
 * Robolectric tests of finding and activating a library from the device's location on a fresh
 * install. They cover the permission requests in turn through Host.startGranting, a fix inside a
 * service point's circle, fixes that keep the search going until its timeout, and failure at once
 * when the service points can't be loaded. The "Library not found" dialog is the signal that a
 * search has failed.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A fresh install finds its library from where the patron is.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoActivationTest extends ServerTestBase
{
   private static final String NOT_FOUND = "Library not found";

   static void answer(Host host, String permission, boolean grant)
   {
      // Answers only once the Host reports this exact permission as requested, which keeps the
      // answers in the order the app asks.
      host.waitFor(permission, () -> permission.equals(host.requestedPermission()));
      host.answerPermission(grant);
   }

   /**
    * Camera, Bluetooth and location are asked for in turn. Retry asks again, with the reasons
    * for those refused, and Help opens the help page.
    */
   @Test
   public void permissionsAreAskedForInTurn() throws Exception
   {
      Flows.freshInstall();
      Host host = Host.startGranting();
      answer(host, Manifest.permission.CAMERA, true);
      answer(host, Manifest.permission.BLUETOOTH_SCAN, false);
      answer(host, Manifest.permission.ACCESS_FINE_LOCATION, false);
      host.waitFor("the location dialog", () -> host.texts().contains(NOT_FOUND));
      host.tap("Retry");
      // After Retry, the second text on screen is the Bluetooth reason, and nothing is requested
      // until OK is tapped.
      assertEquals("Bluetooth lets the app find the branch you are in.", host.texts().get(1));
      assertNull(host.requestedPermission());
      host.tap("OK");
      answer(host, Manifest.permission.BLUETOOTH_SCAN, true);
      host.tap("OK");
      answer(host, Manifest.permission.ACCESS_FINE_LOCATION, true);
      host.waitFor("the location dialog", () -> host.texts().contains(NOT_FOUND));
      host.tap("Help");
      // Help starts an outside intent, and the first one recorded carries the help page.
      assertEquals("https://www.library-app.example/android-gps.html", host.external.get(0).getDataString());
   }

   /**
    * An accurate fix inside a service point's circle activates its library.
    */
   @Test
   public void fixAtAServicePointActivatesItsLibrary() throws Exception
   {
      Flows.freshInstall();
      // The fix comes before the start, so it is already the last known location when the search
      // begins.
      Flows.fix(45.5003, -73.5702, 20);
      Host host = Host.start(null);
      Flows.waitForStatus(host);
      assertEquals("Spruce City Library", Flows.text(host, R.id.openingMessageText));
   }

   /**
    * Fixes too coarse or outside every circle keep the search going until its timeout; Retry
    * loads the points again with their version, and the unchanged map still serves.
    */
   @Test
   public void noUsableFixWaitsForTheTimeout() throws Exception
   {
      Flows.freshInstall();
      Host host = Host.start(null);
      // Fixes sent before a GPS listener is registered would be lost, so the loop waits for one.
      host.waitFor("the location search", Flows::locating);
      for (int second = 0; second < 8; second++)
      {
         // Each second brings one fix too coarse at 600 m and one accurate fix outside every
         // circle. Eight seconds is short of the timeout, so the dialog must not be showing yet.
         Flows.fix(45.5, -73.57, 600);
         Flows.fix(45.45, -75.6972, 20);
         host.run(1000);
      }
      assertFalse(host.texts().contains(NOT_FOUND));
      host.waitFor("the location dialog", () -> host.texts().contains(NOT_FOUND));
      // The usable fix is set before Retry, so the new search finds it as the last known location.
      Flows.fix(45.4215, -75.6972, 20);
      host.tap("Retry");
      Flows.waitForStatus(host);
      assertEquals("2026.12.1", StandIn.lastRequest("servicePoints").getString("version"));
      assertEquals("Maple Public Library", Flows.text(host, R.id.openingMessageText));
   }

   /**
    * Without service points the search fails at once: the dialog comes while the app's clock
    * stands still.
    */
   @Test
   public void noServicePointsFailAtOnce() throws Exception
   {
      Flows.freshInstall();
      // With the server stopped the service points can't load, so the search fails without waiting
      // for a timeout.
      StandIn.stop();
      Host host = Host.start(null);
      host.run(2000);
      // Up to 1000 × 10 ms, about 10 seconds of real time, during which only pending main-looper
      // work runs and the app's clock doesn't move, so a timeout can't be what brings the dialog.
      for (int wait = 0; wait < 1000 && !host.texts().contains(NOT_FOUND); wait++)
      {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      // Started again before the assert, so a failing assertion doesn't leave the server down for
      // later tests.
      StandIn.start();
      assertEquals(NOT_FOUND, host.texts().get(0));
   }
}
