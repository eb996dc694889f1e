/*
 * Robolectric test of the feedback form opened from the opening screen of the activated SOLO
 * library: a blank message gets the server's error, and the filled form's fields are then checked
 * through StandIn.lastRequest.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ServerTestBase
{
   /**
    * Feedback from the opening screen: a blank message gets the server's error and the form
    * stays; a sent one reaches the server as contact, comments and category, and the screen
    * closes after the thanks.
    */
   @Test
   public void feedbackReachesTheLibrary() throws Exception
   {
      Host host = Flows.activated("SOLO");
      host.tap("Feedback");
      host.top(FeedbackActivity.class);
      Flows.type(host, R.id.name_field, "Pat Ron");
      // The category chosen here is sent as user_type "1".
      host.tap("Suggestion");
      host.tap("Send");
      host.waitFor("the error", () -> host.texts().contains("Please enter a message (400)"));
      host.tap("OK");
      // The name typed before the error is still in the field, so the form wasn't reset.
      assertEquals("Pat Ron", Flows.text(host, R.id.name_field));
      Flows.type(host, R.id.message_field, "More parking, please");
      host.tap("Send");
      host.waitFor("the thanks", () -> host.texts().contains("Thank you!"));
      JSONObject sent = StandIn.lastRequest("feedback");
      assertEquals("Pat Ron", sent.getString("user_contact"));
      assertEquals("More parking, please", sent.getString("user_comments"));
      assertEquals("1", sent.getString("user_type"));
      host.tap("OK");
      // After the thanks dialog closes, the feedback screen closes and the opening screen settles
      // again.
      Flows.waitForStatus(host);
   }
}
