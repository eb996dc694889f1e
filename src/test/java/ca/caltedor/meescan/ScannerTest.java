/*
 * Robolectric tests of the scanner screen. Each test starts from a checkout reached through
 * CheckoutTest.checkout and, where needed, opens the scanner through openScanner. Camera input
 * comes from the BackCamera shadow: BackCamera.frame feeds one decoded frame (a format and text,
 * or null for an empty frame), and BackCamera.opened holds the last camera the app opened, which
 * the flash, focus and release tests inspect. Time moves as host.run advances it or as
 * host.waitFor polls, so the run lengths below set the timing windows being checked. The class
 * extends ServerTestBase, so the StandIn server answers the checkout and item requests.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackCamera.class)
public class ScannerTest extends ServerTestBase
{
   /**
    * Taps Scan, takes the scanner activity from the top of the stack, and has BackCamera show its
    * preview surface before any test feeds it frames.
    */
   static ScannerActivity openScanner(Host host)
   {
      host.tap("Scan");
      ScannerActivity scanner = host.top(ScannerActivity.class);
      BackCamera.showSurface(host, scanner);
      return scanner;
   }

   /**
    * Polls until the no-match message's visibility equals shown, so one helper waits both for the
    * message to appear (true) and for it to clear (false).
    */
   static void waitForNoMatch(Host host, ScannerActivity scanner, boolean shown)
   {
      host.waitFor("the no-match message", () -> scanner.findViewById(R.id.no_match_message).isShown() == shown);
   }

   /**
    * A barcode in a format the library doesn't take, or failing its pattern, shows "no match";
    * an empty frame clears it and a good barcode returns.
    */
   @Test
   public void onlyAllowedFormatsMatchingThePatternReturn() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000005", "5555", "Check out");
      ScannerActivity scanner = openScanner(host);
      // A CODE_39 frame is refused although its text is the one accepted as CODE_128 at the end of
      // this test, so the refusal comes from the format alone.
      BackCamera.frame(BarcodeFormat.CODE_39, "31234000000011");
      waitForNoMatch(host, scanner, true);
      // A null format and text make an empty frame, which hides the message again.
      BackCamera.frame(null, null);
      waitForNoMatch(host, scanner, false);
      // CODE_128 is allowed, but this text differs from the accepted one only in its first digit,
      // so the pattern refuses it.
      BackCamera.frame(BarcodeFormat.CODE_128, "41234000000011");
      waitForNoMatch(host, scanner, true);
      BackCamera.frame(BarcodeFormat.CODE_128, "31234000000011");
      host.waitFor("the checkout", () -> AppState.getInstance().items.count() == 1);
   }

   /**
    * The barcode just scanned is ignored for five seconds, then read again.
    */
   @Test
   public void sameBarcodeIsIgnoredForFiveSeconds() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000006", "6666", "Check out");
      // Scans the item once through the checkout flow, which makes it the barcode just scanned.
      CheckoutTest.scan(host, "31234000000012");
      ScannerActivity scanner = openScanner(host);
      BackCamera.frame(BarcodeFormat.CODE_128, "31234000000012");
      // One second later host.top(ScannerActivity.class) still finds the scanner, so the repeated
      // frame was ignored rather than returned.
      host.run(1000);
      host.top(ScannerActivity.class);
      // Another 4000 ms brings the total to 5 s. The next frame is read, and the checkout, which
      // already holds the item, answers with its duplicate refusal.
      host.run(4000);
      BackCamera.frame(BarcodeFormat.CODE_128, "31234000000012");
      host.waitFor("the refusal", () -> host.texts().contains("This item is already in your checkout."));
   }

   /**
    * A typed code turns green when it matches and Enter returns it; one that doesn't match shows
    * "no match" for a second.
    */
   @Test
   public void manualEntryReturnsAMatchingCode() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000007", "7777", "Check out");
      ScannerActivity scanner = openScanner(host);
      host.tap("Type");
      EditText field = scanner.findViewById(R.id.manual_entry_field);
      // "123" fails the pattern, so the field turns red at once, before Enter.
      field.setText("123");
      assertEquals(scanner.getResources().getColor(R.color.StandardRed), field.getCurrentTextColor());
      field.onEditorAction(EditorInfo.IME_ACTION_DONE);
      waitForNoMatch(host, scanner, true);
      // An empty frame 500 ms after the typed miss leaves the message up. A scanned miss is
      // cleared by an empty frame (see the first test).
      BackCamera.frame(null, null);
      host.run(500);
      assertTrue(scanner.findViewById(R.id.no_match_message).isShown());
      // At 1100 ms in all the second has passed, and the next empty frame clears the message.
      host.run(600);
      BackCamera.frame(null, null);
      waitForNoMatch(host, scanner, false);
      // A matching code turns green, and Enter then returns it to the checkout, which shows the
      // item's title.
      field.setText("31234000000015");
      assertEquals(scanner.getResources().getColor(R.color.StandardGreen), field.getCurrentTextColor());
      field.onEditorAction(EditorInfo.IME_ACTION_DONE);
      host.waitFor("the checkout", () -> host.texts().contains("Journal of Trees"));
   }

   /**
    * A good scan vibrates until vibration is switched off in the settings tab.
    */
   @Test
   public void scanVibratesUnlessSwitchedOff() throws Exception
   {
      ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
      Host host = CheckoutTest.checkout("21234000000001", "1234", "Check out");
      CheckoutTest.scan(host, "31234000000020");
      assertEquals(500, vibrator.getMilliseconds());
      // Running 1000 ms lets the 500 ms vibration end, so isVibrating being false at the end comes
      // from the setting and not from the first vibration still going.
      host.run(1000);
      host.tap("SETTINGS");
      host.tap("Vibrate on scan");
      host.tap("ITEMS");
      CheckoutTest.scan(host, "31234000000021");
      assertFalse(vibrator.isVibrating());
   }

   /**
    * Without a back camera the scanner says so.
    */
   @Test
   public void noBackCameraShowsTheError() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000002", "2222", "Check out");
      // Clearing the shadow's camera info before Scan leaves the app with no camera to find.
      ShadowCamera.clearCameraInfo();
      host.tap("Scan");
      host.waitFor("the camera error", () -> host.top().findViewById(R.id.noCameraMessage).isShown());
   }

   /**
    * Leaving the scanner before its camera is set up releases the camera once it has opened.
    */
   @Test
   public void leavingBeforeTheCameraIsReadyReleasesIt() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000007", "7777", "Check out");
      // ShadowPausedAsyncTask hands each background task to this list instead of running it, so
      // the camera setup is held until the activity is gone.
      java.util.List<Runnable> setup = new java.util.ArrayList<>();
      ShadowPausedAsyncTask.overrideExecutor(setup::add);
      host.tap("Scan");
      host.back(host.top(ScannerActivity.class));
      // Restores the normal executor so later tasks run as usual.
      ShadowPausedAsyncTask.reset();
      // Clears the last opened camera so the assertion below sees only the one the held setup
      // opens.
      BackCamera.opened = null;
      // Runs the held setup after the back press; the next 100 ms let its result reach the main
      // thread.
      setup.forEach(Runnable::run);
      host.run(100);
      assertTrue(shadowOf(BackCamera.opened).isReleased());
   }

   /**
    * The flash button turns the torch on and off where the camera has a flash.
    */
   @Test
   public void flashButtonTogglesTheTorch() throws Exception
   {
      // Reports a camera flash to the app before the checkout, since the flash button is for
      // cameras that have one.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
      Host host = CheckoutTest.checkout("21234000000005", "5555", "Check out");
      openScanner(host);
      host.tap("Flash");
      assertEquals("torch", BackCamera.opened.getParameters().getFlashMode());
      host.tap("Flash");
      assertEquals("off", BackCamera.opened.getParameters().getFlashMode());
   }

   /**
    * With focus assist switched on in the settings tab, autofocus is asked for again after each
    * pass while the camera is open.
    */
   @Test
   public void focusAssistReArmsAutofocus() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000006", "6666", "Check out");
      // Focus assist is switched on before the scanner opens.
      host.tap("SETTINGS");
      host.tap("Focus assist");
      host.tap("ITEMS");
      openScanner(host);
      ShadowCamera camera = shadowOf(BackCamera.opened);
      assertEquals("auto", BackCamera.opened.getParameters().getFocusMode());
      assertTrue(camera.hasRequestedAutoFocus());
      // Completes one autofocus pass successfully; after 1100 ms autofocus must have been
      // requested again.
      camera.invokeAutoFocusCallback(true, BackCamera.opened);
      host.run(1100);
      assertTrue(camera.hasRequestedAutoFocus());
   }
}
