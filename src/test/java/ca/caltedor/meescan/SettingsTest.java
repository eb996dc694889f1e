/*
 * Checks that the receipt settings typed or switched in the settings tab reach the StandIn server
 * with the next patronInfo request, which is read back through StandIn.lastRequest.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The only test of its class: the app's state keeps the preferences of the JVM's first test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase
{
   /**
    * The receipt address typed in the settings tab goes out with the next request; with receipts
    * switched off none does.
    */
   @Test
   public void receiptSettingsReachTheNextRequest() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000005", "5555", "Check out");
      // The checkout's sessionItems request already carries the stored address.
      assertEquals("eve@example.org", StandIn.lastRequest("sessionItems").getString("email"));
      host.tap("SETTINGS");
      assertTrue(host.texts().contains("Version 4.11.2 (41102)"));
      // The address is typed with a trailing space, and the request below must carry it trimmed.
      Flows.type(host, R.id.settings_email_address, "desk@maple.example ");
      host.tap("ITEMS");
      // Pulling to refresh sends patronInfo, and 1000 ms let it finish before its parameters are
      // read.
      CheckoutTest.pull(host.top().findViewById(R.id.swipe_refresh));
      host.run(1000);
      assertEquals("desk@maple.example", StandIn.lastRequest("patronInfo").getString("email"));
      host.tap("SETTINGS");
      host.tap("Email receipts");
      // Switching receipts off disables the address field and drops the email parameter from the
      // next request.
      assertFalse(host.top().findViewById(R.id.settings_email_address).isEnabled());
      host.tap("ITEMS");
      CheckoutTest.pull(host.top().findViewById(R.id.swipe_refresh));
      host.run(1000);
      assertFalse(StandIn.lastRequest("patronInfo").has("email"));
   }
}
