/*
 * Drives the account tab end to end under Robolectric. A patron checks out and opens ACCOUNT. The
 * test then checks the shown texts and views, and the intents the app launches, which are
 * collected in host.external. Different patron numbers lead to different accounts: one owing
 * nothing, one owing 5.25, and one at the offsite branch.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase
{
   /**
    * The account tab shows the patron's name, barcode image and the counts the server knows
    * (an unknown one left out); the library's link opens its home page.
    */
   @Test
   public void accountTabShowsThePatron() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000001", "1234", "Check out");
      host.tap("ACCOUNT");
      ImageView barcode = host.top().findViewById(R.id.account_barcode);
      host.waitFor("the barcode", () -> barcode.isShown());
      // Checks that the image itself arrived, not just that the view is visible.
      assertEquals(400, ((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth());
      assertTrue(host.texts().containsAll(Arrays.asList("Ada Reader", "Items checked out: 3", "Holds: 2", "Overdue: 0", "Fees: $0.00")));
      // This patron's recall count is unknown, so its row stays hidden; nothing is owed, so there
      // is no pay button.
      assertFalse(host.top().findViewById(R.id.account_recalls).isShown());
      assertFalse(host.top().findViewById(R.id.account_pay_button).isShown());
      host.tap("Maple Library website");
      assertEquals("https://maple.example", host.external.get(0).getDataString());
   }

   /**
    * A patron who owes sees the badge and the pay button; the payment dialog shows the amount
    * and opens the library's payment page with the placeholders filled, the amount with a point
    * also where the device writes a decimal comma.
    */
   @Test
   public void owingPatronPaysFromTheAccountTab() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000002", "2222", "Check out");
      host.tap("ACCOUNT");
      host.tap("Pay fees");
      assertTrue(host.texts().containsAll(Arrays.asList("Fees owing: $5.25", "You owe $5.25. Would you like to pay it online now?")));
      java.util.Locale locale = java.util.Locale.getDefault();
      // FRANCE writes 5,25, yet the expected URL has 5.25, so the amount must be formatted
      // independently of the default locale.
      java.util.Locale.setDefault(java.util.Locale.FRANCE);
      try
      {
         host.tap("Pay $5.25");
      }
      finally
      {
         // Restored in finally, so a failing tap doesn't leave later tests in the French locale.
         java.util.Locale.setDefault(locale);
      }
      // 5.25 gives amount=5.25 and cents=525.
      assertEquals("https://pay.maple.example/fees?patron=21234000000002&pin=2222&amount=5.25&cents=525",
         host.external.get(0).getDataString());
   }

   /**
    * No payment dialog for nothing owed, nor where the library has no payment page.
    */
   @Test
   public void paymentNeedsAnAmountAndAPaymentPage() throws Exception
   {
      Host host = Flows.activated("DEMO");
      // Here the zero amount alone must keep the dialog away.
      new PaymentHelper().showPaymentDialog(host.top(), 0);
      assertNull(host.dialog());
      host = Flows.activated("SOLO");
      // SOLO has no payment page, so even 5.25 opens no dialog.
      new PaymentHelper().showPaymentDialog(host.top(), 5.25);
      assertNull(host.dialog());
   }

   /**
    * At the offsite branch the account tab offers to look for the branch again, which returns to
    * the opening screen.
    */
   @Test
   public void offsitePatronCanLookForTheBranchAgain() throws Exception
   {
      Host host = Flows.activated("DEMO");
      // Set before logging in, so the patron lands at the offsite branch and the retry row shows.
      AppState.getInstance().setBranchCode("OFFSITE");
      Flows.logIn(host, "21234000000005", "5555");
      host.waitFor("the checkout", () -> host.top() instanceof MainActivity);
      host.tap("ACCOUNT");
      host.tap("Look for the branch again");
      Flows.waitForStatus(host);
   }
}
