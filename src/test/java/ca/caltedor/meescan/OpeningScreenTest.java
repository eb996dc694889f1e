/*
 * Checks three outcomes of the opening screen's library load. Several branches leave the choice to
 * the patron, a failed load offers a retry, and a server that asks for an update sends the patron
 * to an external link. Library codes are set in AppState before Host.start, so the first load
 * already uses them.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpeningScreenTest extends ServerTestBase
{
   /**
    * With several branches none is chosen by itself: both the footer and Start open the branch
    * list.
    */
   @Test
   public void severalBranchesLeaveTheChoiceToThePatron() throws Exception
   {
      Host host = Flows.activated("DEMO");
      assertEquals("Maple Public Library", Flows.text(host, R.id.openingMessageText));
      assertEquals("Choose your branch", Flows.text(host, R.id.footerText));
      host.tap("Tap to change branch");
      host.top(BranchSelectActivity.class);
      // Back returns to the opening screen, whose status must load again before Start is tapped.
      host.pressBack();
      Flows.waitForStatus(host);
      host.tap("Start");
      host.top(BranchSelectActivity.class);
   }

   /**
    * A profile that can't be loaded shows the error dialog; its button loads again.
    */
   @Test
   public void failedProfileLoadRetriesFromTheDialog() throws Exception
   {
      AppState.getInstance().setLibraryCode("SOLO");
      // StandIn is stopped before launch so the first load fails, and started again before Retry
      // so the second load succeeds.
      StandIn.stop();
      Host host = Host.start(null);
      host.waitFor("the error dialog", () -> host.texts().contains("Could not load your library"));
      StandIn.start();
      host.tap("Retry");
      Flows.waitForStatus(host);
      assertEquals("Birch Village Library", Flows.text(host, R.id.openingMessageText));
   }

   /**
    * A server error with an app link shows the redirect dialog, which opens the link.
    */
   @Test
   public void serverAskingForANewerAppRedirects() throws Exception
   {
      AppState.getInstance().setLibraryCode("OLDAPP");
      Host host = Host.start(null);
      host.waitFor("the redirect dialog", () -> host.texts().contains("Update needed"));
      host.tap("Get the update");
      assertEquals("https://apps.example/meescan-update", host.external.get(0).getDataString());
      // The app finishes after opening the link. top() is null once follow has torn the activity
      // down, or still finishing if it has not yet.
      assertTrue(host.top() == null || host.top().isFinishing());
   }
}
