/*
 * Covers activating the app with a library code: typed, blank, wrong, scanned, and one that needs
 * an app update. The scan test depends on BackCamera being registered as the Camera shadow through
 * @Config, and installed before the scanner opens.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackCamera.class)
public class ActivationTest extends ServerTestBase
{
   /**
    * A single-branch library: its name and branch show by themselves, and no card is linked.
    */
   @Test
   public void typedCodeActivatesTheLibrary() throws Exception
   {
      Host host = Flows.activated("solo");
      assertEquals("Birch Village Library", Flows.text(host, R.id.openingMessageText));
      assertEquals("Village Branch", Flows.text(host, R.id.footerText));
      assertEquals("No library card linked", Flows.text(host, R.id.openingStatusText));
   }

   /**
    * A blank code keeps the button off; a wrong one shows the server's message and lets the
    * patron try again.
    */
   @Test
   public void wrongCodeShowsTheServersMessage() throws Exception
   {
      Host host = Flows.toActivation();
      // Whitespace alone counts as blank, so the code is trimmed before the button is enabled.
      Flows.type(host, R.id.code_field, "  ");
      assertFalse(host.top().findViewById(R.id.button_activate).isEnabled());
      Flows.type(host, R.id.code_field, "NOPE");
      host.tap("Activate");
      host.waitFor("the error", () -> host.top().findViewById(R.id.error_text).isShown());
      // The shown error adds the HTTP status to the server's message.
      assertEquals("Unknown library code (404)", Flows.text(host, R.id.error_text));
      assertTrue(host.top().findViewById(R.id.button_activate).isEnabled());
      // A failed activation must store no library code.
      assertFalse(AppState.getInstance().hasLibraryCode());
   }

   /**
    * The scan button reads a CODE39 activation code "MS/<code>/" with the camera.
    */
   @Test
   public void scannedActivationCodeFillsTheField() throws Exception
   {
      // Registers a back-facing camera before the scanner looks for one.
      BackCamera.install();
      Host host = Flows.toActivation();
      host.tap("Scan");
      ScannerActivity scanner = host.top(ScannerActivity.class);
      BackCamera.showSurface(host, scanner);
      // INVISIBLE rather than GONE, so the bottom bar keeps its space while an activation code is
      // scanned.
      assertEquals(View.INVISIBLE, scanner.findViewById(R.id.bottombar).getVisibility());
      // "MS/DEMO/" must yield just DEMO, so the prefix and the trailing slash are stripped.
      BackCamera.frame(BarcodeFormat.CODE_39, "MS/DEMO/");
      host.waitFor("the activation screen", () -> host.top() instanceof ActivateActivity);
      assertEquals("DEMO", Flows.text(host, R.id.code_field));
   }

   /**
    * A library that needs a newer app: its link opens from the dialog and the screen closes.
    */
   @Test
   public void libraryNeedingAnUpdateOffersItsLink() throws Exception
   {
      Host host = Flows.toActivation();
      Flows.type(host, R.id.code_field, "OLDAPP");
      host.tap("Activate");
      host.waitFor("the dialog", () -> host.texts().contains("This library needs a newer version of the app. (426)"));
      host.tap("Open");
      assertEquals("https://apps.example/meescan-update", host.external.get(0).getDataString());
      // Expects the opening screen on top once the screen closes.
      host.top(OpeningActivity.class);
   }
}
