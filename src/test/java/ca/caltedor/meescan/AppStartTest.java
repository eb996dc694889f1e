/*
 * Unlike the other tests, this one doesn't extend ServerTestBase. It checks the first screens: the
 * failed location search, the welcome panel, and Start leading to the activation screen.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
   /**
    * A fresh install: the location search finds no library, and cancelling its dialog leaves the
    * welcome panel.
    */
   @Test
   public void launcherActivityOpensOnWelcomePanel() throws Exception
   {
      Host host = Host.start(null);
      host.waitFor("the location dialog", () -> host.texts().contains("Library not found"));
      host.tap("Cancel");
      OpeningActivity opening = host.top(OpeningActivity.class);
      assertEquals(View.VISIBLE, opening.findViewById(R.id.layoutOpeningInfo).getVisibility());
      assertTrue(host.texts().contains("Welcome! Tap Start to connect this app to your library."));
      host.tap("Start");
      host.top(ActivateActivity.class);
   }
}
