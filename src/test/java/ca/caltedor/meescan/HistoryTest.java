/*
 * Robolectric tests of the opening screen's patron features: the history of logged-in cards with
 * switching and unlinking, app links that carry a card, and test mode turned on from the logo.
 * logInAndBack logs a patron in and comes back to the opening screen, so each patron is added to
 * the history in turn.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends ServerTestBase
{
   /**
    * Logs a patron in at the East branch and comes back to the opening screen.
    */
   static void logInAndBack(Host host, String code, String pin)
   {
      Flows.logIn(host, code, pin);
      host.waitFor("the checkout", () -> host.top() instanceof MainActivity);
      host.pressBack();
      Flows.waitForStatus(host);
   }

   /**
    * After two patrons, the history lists the other one; choosing it switches back to them.
    * The first row returns to login and the second unlinks after confirming.
    */
   @Test
   public void historySwitchesAndUnlinksPatrons() throws Exception
   {
      Host host = Flows.activated("DEMO");
      // The branch is set before the first login so that Start leads to the login screen.
      AppState.getInstance().setBranchCode("EAST");
      logInAndBack(host, "21234000000005", "5555");
      host.tap("Tap to switch cards");
      // "Log in with another card" opens the login screen, and Back leaves it without logging in,
      // so the history is unchanged.
      host.tap("Log in with another card");
      host.top(LoginActivity.class);
      host.pressBack();
      Flows.waitForStatus(host);
      logInAndBack(host, "21234000000006", "6666");
      assertEquals("Finn Tester", Flows.text(host, R.id.openingStatusText));

      host.tap("Tap to switch cards");
      // The list offers another login, unlinking the current patron, and the other patron by name
      // and card code.
      assertTrue(host.texts().containsAll(java.util.Arrays.asList("Log in with another card", "Unlink Finn Tester", "Eve Tester", "21234000000005")));
      host.tap("Eve Tester");
      Flows.waitForStatus(host);
      assertEquals("Eve Tester", Flows.text(host, R.id.openingStatusText));

      host.tap("Tap to switch cards");
      // Unlinking asks for confirmation on the opening screen, and only "Unlink" clears the
      // patron.
      host.tap("Unlink Eve Tester");
      Flows.waitForStatus(host);
      host.tap("Unlink");
      assertEquals("No library card linked", Flows.text(host, R.id.openingStatusText));
      assertFalse(AppState.getInstance().isPatronReady());
   }

   /**
    * A link carrying the patron's card logs them in once the library has loaded.
    */
   @Test
   public void appLinkLogsThePatronIn() throws Exception
   {
      // The library is activated first and its top screen finished, so the host started from the
      // link finds the library already stored.
      Flows.activated("SOLO").top().finish();
      Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
         "https://www.library-app.example/link?patron_code=100002&patron_pin=1002&patron_display_code=Card%202&patron_sso=false"));
      Host host = Host.start(link);
      Flows.waitForStatus(host);
      assertEquals("Solo Two", Flows.text(host, R.id.openingStatusText));
      // The stored display code is the one from the link, not the card code.
      assertEquals("Card 2", AppState.getInstance().getDisplayCode());
   }

   /**
    * Seven quick taps on the logo switch test mode on and load again; requests then carry the
    * test version.
    */
   @Test
   public void sevenTapsSwitchTestModeOn() throws Exception
   {
      Host host = Flows.activated("SOLO");
      for (int i = 0; i < 7; i++)
         host.top().findViewById(R.id.movingLogoImage).performClick();
      Flows.waitForStatus(host);
      // Both the app's version name and the version sent with the library profile request take the
      // test-mode form.
      assertEquals("4.11.2 (999999)", MeescanApplication.instance.getVersionName());
      assertEquals("4.11.2 (999999)", StandIn.lastRequest("libraryProfile").getString("app_version"));
   }
}
