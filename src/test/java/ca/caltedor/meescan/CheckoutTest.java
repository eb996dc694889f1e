/*
 * Robolectric tests of the checkout and return list, with the camera replaced by BackCamera as a
 * shadow. checkout activates DEMO, sets the MAIN branch, logs in and picks the operation. scan
 * opens the scanner from the fab, feeds BackCamera a CODE_128 frame and waits until the list is
 * idle again. The tests check what went out through StandIn.lastRequest. FinishTest reuses
 * checkout and scan.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackCamera.class)
public class CheckoutTest extends ServerTestBase
{
   /**
    * Logs the patron in at the main branch and chooses checkout (or return).
    */
   static Host checkout(String patron, String pin, String operation) throws Exception
   {
      // Installed before any screen starts, so the scanner opened later gets the fake camera.
      BackCamera.install();
      Host host = Flows.activated("DEMO");
      // The branch is set after activation and before login, so Start leads straight to the login
      // screen.
      AppState.getInstance().setBranchCode("MAIN");
      Flows.logIn(host, patron, pin);
      // Login ends on either the operations screen or a dialog; a dialog is dismissed with OK
      // before the operation is tapped.
      host.waitFor("the operations", () -> host.top() instanceof OperationSelectActivity || host.dialog() != null);
      if (host.dialog() != null)
         host.tap("OK");
      host.tap(operation);
      host.top(MainActivity.class);
      // 500 ms for the new list screen to load before the tests read it.
      host.run(500);
      return host;
   }

   /**
    * Opens the scanner with the fab and shows it the barcode.
    */
   static ScannerActivity scan(Host host, String code) throws Exception
   {
      host.tap("Scan");
      ScannerActivity scanner = host.top(ScannerActivity.class);
      BackCamera.showSurface(host, scanner);
      BackCamera.frame(BarcodeFormat.CODE_128, code);
      // Waiting for the busy indicator to hide, and not only for MainActivity, ensures the server
      // has answered before the tests read the list.
      host.waitFor("the checkout", () -> host.top() instanceof MainActivity && !host.top().findViewById(R.id.busy).isShown());
      return scanner;
   }

   /**
    * Lets the deactivation pad see the items (real time on the server), then the idle timer poll.
    */
   static void afterThePad(Host host) throws Exception
   {
      Thread.sleep(1600);
      host.run(6000);
   }

   /**
    * A scanned item shows under its section with title, barcode, type and due date and counts on
    * the tab's badge; once the pad has deactivated it, the next poll moves it to the checked-out
    * section and the banner slides in.
    */
   @Test
   public void scannedItemIsCheckedOutAndMovesOnOnceDeactivated() throws Exception
   {
      Host host = checkout("21234000000005", "5555", "Check out");
      ScannerActivity scanner = scan(host, "31234000000011");
      // The scanner is told which barcode formats to read through this intent extra.
      assertEquals("CODE128 EAN13", scanner.getIntent().getStringExtra("ca.caltedor.meescan.scanner.config"));
      // The first seven texts, in order: the section header and hint, the item's title, barcode
      // and due date (21 days from now), its type, and the long-press hint.
      assertEquals(Arrays.asList("Place these items on the pad", "Each item is done once the pad has deactivated it",
         "The Long Winter", "31234000000011", "Due " + dueIn(21), "Book", "Long press an item to cancel it"), host.texts().subList(0, 7));
      assertEquals("1", Flows.text(host, R.id.countLabel));
      // The banner stays invisible until an item has been deactivated and moved, and afterThePad
      // turns it visible.
      assertEquals(View.INVISIBLE, host.top().findViewById(R.id.warning_banner).getVisibility());
      afterThePad(host);
      assertTrue(host.texts().containsAll(Arrays.asList("These items are checked out to you", "The Long Winter")));
      assertFalse(host.texts().contains("Place these items on the pad"));
      assertEquals(View.VISIBLE, host.top().findViewById(R.id.warning_banner).getVisibility());
   }

   static String dueIn(int days)
   {
      // days * 86400000L is computed as a long: 21 days gives 1,814,400,000 ms, and the L keeps
      // counts such as 25 days (2,160,000,000) from overflowing int. The date is formatted in the
      // default locale's medium style.
      return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(System.currentTimeMillis() + days * 86400000L));
   }

   /**
    * A server notification shows in a dialog; with multi-scan on the scanner opens again after
    * each success.
    */
   @Test
   public void notificationShowsAndMultiScanReopensTheScanner() throws Exception
   {
      Host host = checkout("21234000000006", "6666", "Check out");
      host.tap("Scan");
      ScannerActivity scanner = host.top(ScannerActivity.class);
      // Multi-scan is switched on before the frame is shown, so it is in effect when this scan
      // succeeds.
      host.tap("Multi-scan");
      BackCamera.showSurface(host, scanner);
      BackCamera.frame(BarcodeFormat.CODE_128, "31234000000017");
      host.waitFor("the notification", () -> host.texts().contains("Please return this item to the front desk."));
      // Requires a ScannerActivity other than the first one, so the scanner still closing can't
      // pass for the reopened one.
      host.waitFor("the scanner again", () -> host.top() instanceof ScannerActivity && host.top() != scanner);
      assertTrue(((ScannerActivity) host.top()).getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan", false));
   }

   /**
    * An item already in the list is refused without asking the server; the server's own refusal
    * shows its message.
    */
   @Test
   public void refusedItemsShowWhy() throws Exception
   {
      Host host = checkout("21234000000007", "7777", "Check out");
      scan(host, "31234000000012");
      scan(host, "31234000000018");
      // The server's refusal message is shown together with its status code in parentheses.
      assertTrue(host.texts().contains("Reference items cannot be checked out (409)"));
      host.tap("OK");
      // The duplicate scan comes after the dialog is dismissed, so its message is the only one on
      // screen.
      scan(host, "31234000000012");
      assertTrue(host.texts().contains("This item is already in your checkout."));
      // The last checkOut request still carries the refused item's code, which proves the
      // duplicate never reached the server.
      assertEquals("31234000000018", StandIn.lastRequest("checkOut").getString("item_code"));
   }

   /**
    * A return goes out as item_return and the list takes the return wording.
    */
   @Test
   public void returnUsesTheReturnWording() throws Exception
   {
      Host host = checkout("21234000000001", "1234", "Return");
      scan(host, "31234000000019");
      assertEquals("1", StandIn.lastRequest("checkOut").getString("item_return"));
      assertTrue(host.texts().containsAll(Arrays.asList("Place these returns on the pad", "Each item is done once the pad has reactivated it", "Borrowed Elsewhere")));
      afterThePad(host);
      assertTrue(host.texts().contains("These items are returned"));
   }

   /**
    * A long press on a pending item, confirmed, cancels its checkout on the server; the header
    * doesn't react.
    */
   @Test
   public void longPressCancelsAPendingItem() throws Exception
   {
      Host host = checkout("21234000000002", "2222", "Check out");
      scan(host, "31234000000013");
      ListView list = host.top().findViewById(R.id.list);
      // Row 0 is the section header: a long press on it must open no dialog, which the next assert
      // checks.
      list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
      host.run(100);
      assertEquals(null, host.dialog());
      list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
      host.run(100);
      assertTrue(host.texts().containsAll(Arrays.asList("Cancel this checkout?", "Folk Songs")));
      host.tap("Cancel checkout");
      // Waits for both the shared item count and the visible list, because the two empty at
      // different moments.
      host.waitFor("the empty list", () -> AppState.getInstance().items.count() == 0 && !host.texts().contains("Folk Songs"));
      assertEquals("31234000000013", StandIn.lastRequest("checkIn").getString("item_code"));
   }

   /**
    * A pull on the list reloads the patron; when the library can't be reached the error shows.
    */
   @Test
   public void swipeReloadsThePatron() throws Exception
   {
      Host host = checkout("21234000000007", "7777", "Check out");
      View swipe = host.top().findViewById(R.id.swipe_refresh);
      pull(swipe);
      host.waitFor("the reload", () -> !host.top().findViewById(R.id.busy).isShown());
      assertEquals("21234000000007", StandIn.lastRequest("patronInfo").getString("patron_code"));
      // With the server stopped, the second pull must fail; it is started again at the end for the
      // tests that follow.
      StandIn.stop();
      pull(swipe);
      host.waitFor("the error", () -> host.texts().contains("The library can't be reached right now. (-1)"));
      StandIn.start();
   }

   static void pull(View view)
   {
      // All four events share one down time and event time; x stays at 50 while y goes 10 → 100 →
      // 400 and lifts at 400, a 390-pixel downward drag that is enough to start the refresh.
      long now = SystemClock.uptimeMillis();
      for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
         view.dispatchTouchEvent(MotionEvent.obtain(now, now, e[0], 50, e[1], 0));
   }
}
