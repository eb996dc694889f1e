/*
 * Robolectric tests of what happens after a checkout: Finish's receipt dialog and printer choice,
 * the rating screen, the remembered "never print" choice, the screens for patrons who may not
 * scan, and the Back key. Each test builds its list through CheckoutTest.checkout and
 * CheckoutTest.scan with a different patron card, then checks the endSession and rating requests
 * through StandIn.lastRequest.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackCamera.class)
public class FinishTest extends ServerTestBase
{
   /**
    * Finish asks about a receipt at a branch with printers: it names the receipt address and
    * prints on the chosen printer; the rating screen then shows the address and a star sends
    * the rating and returns to the opening screen.
    */
   @Test
   public void finishPrintsOnTheChosenPrinterAndRates() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000005", "5555", "Check out");
      CheckoutTest.scan(host, "31234000000011");
      host.tap("Finish");
      assertTrue(host.texts().containsAll(Arrays.asList("Print a receipt?",
         "Your receipt will be emailed to eve@example.org.\n\nYou can also print it:", "Print to Front desk")));
      // The second printer is picked before Print, so the endSession request must carry its
      // hardware address and not the first printer's.
      host.tap("Print to Kids corner");
      host.tap("Print");
      host.waitFor("the rating screen", () -> host.top() instanceof RatingActivity);
      assertEquals("00:11:22:33:44:66", StandIn.lastRequest("endSession").getString("printer_mac"));
      assertTrue(host.texts().contains("Your receipt was sent to eve@example.org."));
      // The "Great" star is sent as rating "5".
      host.tap("Great");
      host.top(OpeningActivity.class);
      assertEquals("5", StandIn.lastRequest("rating").getString("rating"));
   }

   /**
    * "Never print" ends the session without a printer and is remembered: the next finish asks
    * nothing. Closing the rating screen sends no rating.
    */
   @Test
   public void neverPrintIsRemembered() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000006", "6666", "Check out");
      CheckoutTest.scan(host, "31234000000012");
      host.tap("Finish");
      host.tap("Never print");
      host.waitFor("the rating screen", () -> host.top() instanceof RatingActivity);
      // With "Never print", endSession has no printer_mac key at all.
      assertFalse(StandIn.lastRequest("endSession").has("printer_mac"));
      // The last rating request is saved as text before Close; the same text afterwards shows that
      // Close sent no new rating.
      String rating = StandIn.lastRequest("rating").toString();
      host.tap("Close");
      Flows.waitForStatus(host);
      assertEquals(rating, StandIn.lastRequest("rating").toString());
      host.tap("Start");
      host.tap("Check out");
      // The second Finish goes straight to the rating screen with no receipt dialog to answer,
      // which shows the choice was remembered.
      CheckoutTest.scan(host, "31234000000013");
      host.tap("Finish");
      host.waitFor("the rating screen", () -> host.top() instanceof RatingActivity);
   }

   /**
    * A patron who may not check out sees why instead of the list; at the offsite branch the tab
    * says items are checked out at the library. Neither has the scan button.
    */
   @Test
   public void emptyStateExplainsWhyNothingCanBeScanned() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000004", "4444", "Check out");
      // The reason the server gave is shown in place of the list, and the fab that opens the
      // scanner is gone.
      assertTrue(host.texts().contains("No checkouts allowed: Card expired"));
      assertEquals(View.GONE, host.top().findViewById(R.id.fab).getVisibility());
      host.pressBack();
      Flows.waitForStatus(host);
      // The OFFSITE branch is set on the opening screen and applies to the next login.
      AppState.getInstance().setBranchCode("OFFSITE");
      Flows.logIn(host, "21234000000005", "5555");
      host.waitFor("the checkout", () -> host.top() instanceof MainActivity);
      // 500 ms for the tab to load before its text is read.
      host.run(500);
      assertTrue(host.texts().contains("Items can only be checked out at the library"));
      assertEquals(View.GONE, host.top().findViewById(R.id.fab).getVisibility());
   }

   /**
    * Back does nothing while items are in the list, and returns to the opening screen when
    * there are none.
    */
   @Test
   public void backLeavesOnlyAnEmptyCheckout() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000007", "7777", "Check out");
      CheckoutTest.scan(host, "31234000000014");
      // With an item in the list, Back leaves MainActivity on top.
      host.pressBack();
      host.top(MainActivity.class);
      host.tap("Finish");
      host.tap("Not now");
      host.waitFor("the rating screen", () -> host.top() instanceof RatingActivity);
      host.tap("Close");
      Flows.waitForStatus(host);
      host.tap("Start");
      host.tap("Check out");
      // The list is empty this time, so Back returns to the opening screen.
      host.pressBack();
      Flows.waitForStatus(host);
   }
}
