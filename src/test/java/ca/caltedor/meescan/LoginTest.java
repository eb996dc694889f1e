/*
 * Covers the way from the opening screen into a patron session: choosing a branch, logging in with
 * card and PIN, being refused for fines, and reading the card with the camera. Each test starts
 * from Flows.activated and steers the screens through Host. BackCamera is registered as a shadow
 * so the scan test can supply frames.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackCamera.class)
public class LoginTest extends ServerTestBase
{
   /**
    * The branch list shows each branch with its address, phone and map, and a row reused for a
    * branch without a map shows none; the chosen one is stored and the login screen opens.
    */
   @Test
   public void chosenBranchIsStoredAndLoginOpens() throws Exception
   {
      Host host = Flows.activated("DEMO");
      host.tap("Start");
      BranchSelectActivity select = host.top(BranchSelectActivity.class);
      ListView list = select.findViewById(R.id.list_branches);
      // The library has three branches.
      assertEquals(3, list.getCount());
      assertTrue(host.texts().containsAll(java.util.Arrays.asList("Main Branch", "+1 613 555 0100")));
      View mainRow = list.getChildAt(0);
      // The first row's map arrives later, so the test waits for it.
      host.waitFor("the map", () -> ((ImageView) mainRow.findViewById(R.id.branch_list_map)).getDrawable() != null);
      // A row is built for branch 0 and then reused for branch 2. A fresh row for branch 0 tells
      // the test when a map load has had time to land, and the reused row must then show no map.
      View reused = list.getAdapter().getView(0, null, list);
      list.getAdapter().getView(2, reused, list);
      View later = list.getAdapter().getView(0, null, list);
      host.waitFor("the later map", () -> ((ImageView) later.findViewById(R.id.branch_list_map)).getDrawable() != null);
      assertNull(((ImageView) reused.findViewById(R.id.branch_list_map)).getDrawable());
      host.tap("East Branch");
      host.top(LoginActivity.class);
      // The tapped branch's code is the one stored.
      assertEquals("EAST", AppState.getInstance().getBranchCodeOrEmpty());
   }

   /**
    * A wrong PIN shows the server's error under the form; the right one loads the patron, shows
    * the holds warning, which stays until OK, and at a branch that takes returns offers checkout
    * or return.
    */
   @Test
   public void cardAndPinLogThePatronIn() throws Exception
   {
      Host host = Flows.activated("DEMO");
      // The branch is set directly in AppState, so no branch is chosen from the list.
      AppState.getInstance().setBranchCode("MAIN");
      Flows.logIn(host, "21234000000001", "9999");
      host.waitFor("the error", () -> host.top().findViewById(R.id.loginErrorLabel).isShown());
      // The message joins the server's error with its status code.
      assertEquals("Login failed: Invalid PIN (401)", Flows.text(host, R.id.loginErrorLabel));
      Flows.type(host, R.id.pinEditText, "1234");
      host.tap("Log in");
      host.waitFor("the holds warning", () -> host.texts().contains("You have holds waiting for pickup at the desk."));
      // Back on the dialog leaves it showing, and OK then closes it.
      host.dialog().onBackPressed();
      host.tap("OK");
      host.top(OperationSelectActivity.class);
      // This branch takes returns, so checkout or return is offered, and choosing return sets
      // itemReturn.
      host.tap("Return");
      host.top(MainActivity.class);
      assertTrue(AppState.getInstance().itemReturn);
      assertEquals("Ada Reader", AppState.getInstance().getPatronName());
   }

   /**
    * A blocked patron who owes money is refused and offered the payment page.
    */
   @Test
   public void blockedPatronIsOfferedPayment() throws Exception
   {
      Host host = Flows.activated("DEMO");
      AppState.getInstance().setBranchCode("EAST");
      Flows.logIn(host, "21234000000003", "3333");
      // The dialog for a blocked patron shows the amount owed.
      host.waitFor("the payment dialog", () -> host.texts().contains("Fees owing: $12.50"));
      assertEquals("Login failed: Your card is blocked: fines owing (403)", Flows.text(host, R.id.loginErrorLabel));
      host.tap("Pay $12.50");
      // Pay opens an external link carrying the card, the PIN, and the amount both in dollars
      // (12.50) and in cents (1250).
      assertEquals("https://pay.maple.example/fees?patron=21234000000003&pin=3333&amount=12.50&cents=1250",
         host.external.get(0).getDataString());
   }

   /**
    * The scan button reads the card with the library's patron scanner settings; at a branch
    * without returns the login goes straight to the checkout.
    */
   @Test
   public void scannedCardLogsInAtBranchWithoutReturns() throws Exception
   {
      // Installed before the app starts, so the scanner finds the camera.
      BackCamera.install();
      Host host = Flows.activated("DEMO");
      AppState.getInstance().setBranchCode("EAST");
      host.tap("Start");
      // onScanButton is called directly with a null view.
      host.top(LoginActivity.class).onScanButton(null);
      host.run(100);
      ScannerActivity scanner = host.top(ScannerActivity.class);
      // The scanner receives the library's formats for patron cards as a string extra.
      assertEquals("CODABAR CODE39", scanner.getIntent().getStringExtra("ca.caltedor.meescan.scanner.config"));
      BackCamera.showSurface(host, scanner);
      // A CODE_39 frame carrying the card number is fed to the scanner.
      BackCamera.frame(BarcodeFormat.CODE_39, "21234000000002");
      // The scanner finishes with the code, and back hands it to the login screen, which fills the
      // card field.
      host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);
      assertEquals("21234000000002", Flows.text(host, R.id.codeEditText));
      Flows.type(host, R.id.pinEditText, "2222");
      host.tap("Log in");
      // This branch takes no returns, so the login leads straight to MainActivity.
      host.waitFor("the checkout", () -> host.top() instanceof MainActivity);
      assertNotNull(AppState.getInstance().getPatronName());
   }
}
