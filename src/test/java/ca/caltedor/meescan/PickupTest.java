/*
 * Exercises the curbside pickup tab from request to close. The helpers log in through Flows, get
 * past the holds warning and the checkout-or-return choice, and fill the request form. staff()
 * posts a status change as library staff would, and the tab's polls pick it up. Tests check step
 * labels by their text colour, the TimelineView's progress and drawn bullets, the requests StandIn
 * recorded, and the contact stored in AppState.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PickupTest extends ServerTestBase
{
   /**
    * Logs the patron in at the branch and opens the pickup tab on its start panel.
    */
   static Host pickupTab(String library, String branch, String code, String pin) throws Exception
   {
      Host host = Flows.activated(library);
      AppState.getInstance().setBranchCode(branch);
      Flows.logIn(host, code, pin);
      toPickupTab(host);
      // Waits for the start panel's button text, which shows the tab has loaded the patron's
      // pickup status.
      host.waitFor("the start panel", () -> host.texts().contains("Request curbside pickup"));
      return host;
   }

   /**
    * From the login: past the holds warning and the choice of checkout or return, to the tab.
    */
   static void toPickupTab(Host host)
   {
      // Any of three screens may come next, depending on holds and on whether the branch takes
      // returns.
      host.waitFor("the next screen", () -> host.top() instanceof MainActivity || host.top() instanceof OperationSelectActivity || host.dialog() != null);
      // A holds warning is dismissed first, then the operation choice if it shows.
      if (host.dialog() != null)
         host.tap("OK");
      if (host.top() instanceof OperationSelectActivity)
         host.tap("Check out");
      host.top(MainActivity.class);
      host.tap("PICKUP");
   }

   static void request(Host host, String where)
   {
      host.tap("Request curbside pickup");
      Flows.type(host, R.id.pickupLocationField, where);
      host.tap("Confirm");
      // "!" is the badge shown while a request is open, and "Received" is the first step's label.
      host.waitFor("the tracking panel", () -> host.texts().contains("Received") && host.texts().contains("!"));
   }

   static void staff(String library, String code, int status, String message) throws Exception
   {
      // The message is sent URL-encoded as a form field, so an empty message gives an empty field.
      StandIn.post("staff/pickupStatus", "library_code=" + library + "&patron_code=" + code + "&status=" + status
         + "&cancellation_message=" + java.net.URLEncoder.encode(message, "UTF-8"));
   }

   static int color(Host host, int id)
   {
      return ((TextView) host.top().findViewById(id)).getCurrentTextColor();
   }

   /**
    * A label counts as lit only when its colour is exactly app_green, so a red cancelled label is
    * not lit.
    */
   static boolean lit(Host host, int id)
   {
      return color(host, id) == host.top().getColor(R.color.app_green);
   }

   static TimelineView timeline(Host host)
   {
      return host.top().findViewById(R.id.timeline);
   }

   /**
    * The colour the timeline draws at the top of a bullet's outline.
    */
   static int bullet(Host host, int bullet)
   {
      TimelineView view = timeline(host);
      Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      // Samples the centre column at the top of a bullet's outline. Bullets sit at odd eighths of
      // the height, so for a 400-pixel view with radius 10, bullet 2 is sampled at 5×400/8 − 10 =
      // 240. The pixels exist only under NATIVE graphics.
      return bitmap.getPixel(view.getWidth() / 2, Math.round((2 * bullet + 1) * view.getHeight() / 8f - view.getBulletRadius()));
   }

   /**
    * The form comes filled from the patron; confirm waits for a location; a location the server
    * refuses shows its message and keeps the form; a good one is sent with the available holds
    * and the contact, which is stored, and the timeline starts at its first step.
    */
   @Test
   public void requestIsSentAndTracked() throws Exception
   {
      Host host = pickupTab("DEMO", "MAIN", "21234000000001", "1234");
      host.tap("Request curbside pickup");
      assertEquals("ada@example.org", Flows.text(host, R.id.pickupNameField));
      assertEquals("613-555-0101", Flows.text(host, R.id.pickupPhoneField));
      // Confirm stays disabled until a location is typed. A single space enables it, but the
      // server refuses that with a 400.
      assertFalse(host.top().findViewById(R.id.pickupConfirmButton).isEnabled());
      Flows.type(host, R.id.pickupLocationField, " ");
      host.tap("Confirm");
      host.waitFor("the error", () -> host.texts().contains("Please tell us where you are parked (400)"));
      // Dismissing the error keeps the form open with its fields.
      host.tap("OK");
      assertTrue(host.texts().contains("Where are you?"));

      Flows.type(host, R.id.pickupNameField, "ada.car@example.org");
      Flows.type(host, R.id.pickupLocationField, "blue car, spot 4");
      host.tap("Confirm");
      host.waitFor("the tracking panel", () -> host.texts().contains("Cancel request"));
      org.json.JSONObject sent = StandIn.lastRequest("newPickupRequest");
      // Four fields are joined into one string; the last is the number of items, 1 here.
      assertEquals("ada.car@example.org 613-555-0101 blue car, spot 4 1", sent.getString("contact_email") + " "
         + sent.getString("contact_phone") + " " + sent.getString("instructions") + " " + sent.getString("number_of_items"));
      assertEquals("ada.car@example.org", AppState.getInstance().getPatronCurbsideEmail());
      assertEquals("613-555-0101", AppState.getInstance().getPatronCurbsidePhone());
      // Only the first step is lit, and progress is 0.25.
      assertTrue(lit(host, R.id.pickupStepLabel1) && !lit(host, R.id.pickupStepLabel3));
      assertEquals(0.25f, timeline(host).getProgress(), 0);
      assertTrue(host.texts().contains("!"));

      // After leaving and coming back, the same open request shows. After it is cancelled, the
      // form is filled with the stored contact email rather than the patron's own.
      host.pressBack();
      host.waitFor("the holds warning", () -> host.dialog() != null);
      host.tap("OK");
      Flows.waitForStatus(host);
      host.tap("Start");
      toPickupTab(host);
      host.waitFor("the tracking panel", () -> host.texts().contains("Cancel request"));
      host.tap("Cancel request");
      host.tap("Yes");
      host.waitFor("the start panel", () -> host.texts().contains("Request curbside pickup"));
      host.tap("Request curbside pickup");
      assertEquals("ada.car@example.org", Flows.text(host, R.id.pickupNameField));
   }

   /**
    * Each poll shows what staff did: the steps light up, the cancellation ends the timeline in
    * red with the library's message, and a request that is gone returns to the start and ends
    * the polls. The badge shows while the request is open.
    */
   @Test
   @GraphicsMode(GraphicsMode.Mode.NATIVE)
   public void pollsFollowStaff() throws Exception
   {
      Host host = pickupTab("DEMO", "MAIN", "21234000000005", "5555");
      request(host, "red van");
      // Status 1 lights step 3 with progress 1.25, status 2 lights step 5, and status 3 lights
      // step 7 with progress 3 and hides the badge.
      staff("DEMO", "21234000000005", 1, "");
      host.waitFor("in progress", () -> lit(host, R.id.pickupStepLabel3));
      assertEquals(1.25f, timeline(host).getProgress(), 0);
      staff("DEMO", "21234000000005", 2, "");
      host.waitFor("on the way", () -> lit(host, R.id.pickupStepLabel5));
      assertTrue(host.texts().contains("!"));
      host.run(500);
      // After status 2, bullet 2 is drawn green and bullet 3 is still grey.
      assertEquals(host.top().getColor(R.color.app_green), bullet(host, 2));
      assertEquals(host.top().getColor(R.color.gray_light), bullet(host, 3));
      staff("DEMO", "21234000000005", 3, "");
      host.waitFor("delivered", () -> lit(host, R.id.pickupStepLabel7));
      assertEquals(3f, timeline(host).getProgress(), 0);
      assertFalse(host.texts().contains("!"));

      // Status 4 with a message cancels the request: the last label turns red and the timeline
      // gets an error ending.
      staff("DEMO", "21234000000005", 4, "Sorry, we closed early");
      host.waitFor("the cancellation", () -> host.texts().contains("Sorry, we closed early"));
      assertTrue(host.texts().contains("Cancelled by the library"));
      assertEquals(host.top().getColor(R.color.app_red), color(host, R.id.pickupStepLabel7));
      assertTrue(timeline(host).getErrorEnding());
      host.run(500);
      assertEquals(host.top().getColor(R.color.app_red), bullet(host, 3));

      // Status -1 removes the request, so the tab returns to the start panel.
      staff("DEMO", "21234000000005", -1, "");
      host.waitFor("the start panel", () -> host.texts().contains("Request curbside pickup"));
      // The test posts a poll itself without app_version. Twelve seconds later the last recorded
      // poll still lacks app_version, so no poll from the app came after it.
      StandIn.post("activePickupRequest", "library_code=DEMO&patron_code=21234000000005&patron_pin=5555");
      host.run(12000);
      assertFalse(StandIn.lastRequest("activePickupRequest").has("app_version"));
   }

   /**
    * Where "my items are here" is hidden, cancel is offered: a request already gone shows the
    * server's error, a confirmed cancel closes the request as cancelled and slides back.
    */
   @Test
   public void cancelClosesTheRequest() throws Exception
   {
      Host host = pickupTab("SOLO", "VILLAGE", "100001", null);
      request(host, "green truck");
      // This library hides "my items are here", so cancel is offered instead.
      assertFalse(host.texts().contains("My items are here"));
      // Staff remove the request first, so the cancel meets a 404.
      staff("SOLO", "100001", -1, "");
      host.tap("Cancel request");
      host.tap("Yes");
      host.waitFor("the error", () -> host.texts().contains("No pickup request (404)"));
      host.tap("OK");
      host.waitFor("the start panel", () -> host.texts().contains("Request curbside pickup"));

      request(host, "green truck");
      host.tap("Cancel request");
      assertTrue(host.texts().contains("Cancel your curbside pickup request?"));
      host.tap("Yes");
      host.waitFor("the start panel", () -> host.texts().contains("Request curbside pickup"));
      // A cancel sends cancel=1; closing through "my items are here" or New request sends 0.
      assertEquals("1", StandIn.lastRequest("closeActivePickupRequest").getString("cancel"));
      assertFalse(host.texts().contains("!"));
   }

   /**
    * Leaving the screen while the request is sent, and again while it is cancelled, does no
    * harm: the server gets both.
    */
   @Test
   public void leavingWhileARequestIsUnderWay() throws Exception
   {
      Host host = pickupTab("SOLO", "VILLAGE", "100001", null);
      host.tap("Request curbside pickup");
      Flows.type(host, R.id.pickupLocationField, "grey car");
      // Confirm is clicked directly and the screen is closed at once, before any reply, yet the
      // server must still receive the request.
      host.top().findViewById(R.id.pickupConfirmButton).performClick();
      host.back(host.top());
      host.run(1000);
      assertEquals("grey car", StandIn.lastRequest("newPickupRequest").getString("instructions"));
      // The login screen is back on top, so logging in again returns to the tab.
      host.tap("Log in");
      toPickupTab(host);
      host.waitFor("the tracking panel", () -> host.texts().contains("Cancel request"));
      host.tap("Cancel request");
      ((android.app.AlertDialog) host.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
      // The positive button is clicked just above and the screen is closed without waiting for the
      // reply.
      host.back(host.top());
      host.run(1000);
      assertEquals("1", StandIn.lastRequest("closeActivePickupRequest").getString("cancel"));
   }

   /**
    * Where patrons are asked to check out, "my items are here" closes the request, goes to the
    * checkout tab and thanks the patron.
    */
   @Test
   public void itemsHereLeadToCheckout() throws Exception
   {
      Host host = pickupTab("DEMO", "MAIN", "21234000000006", "6666");
      request(host, "white bus");
      host.tap("My items are here");
      host.tap("Yes");
      host.waitFor("the thanks", () -> host.texts().contains("Thank you! Please check out your items now."));
      // The request is closed as not cancelled, and the pager shows page 0, the checkout tab.
      assertEquals("0", StandIn.lastRequest("closeActivePickupRequest").getString("cancel"));
      assertEquals(0, ((ViewPager) host.top().findViewById(R.id.pager)).getCurrentItem());
   }

   /**
    * After a completed request, the new request button closes it and a new one can be made.
    */
   @Test
   public void retryStartsOver() throws Exception
   {
      Host host = pickupTab("DEMO", "MAIN", "21234000000007", "7777");
      request(host, "black car");
      // Status 3 completes the request and brings up New request.
      staff("DEMO", "21234000000007", 3, "");
      host.waitFor("delivered", () -> host.texts().contains("New request"));
      host.tap("New request");
      host.waitFor("the start panel", () -> host.texts().contains("Request curbside pickup"));
      assertEquals("0", StandIn.lastRequest("closeActivePickupRequest").getString("cancel"));
      request(host, "black car");
      // A new request starts the timeline over at its first step.
      assertTrue(lit(host, R.id.pickupStepLabel1) && !lit(host, R.id.pickupStepLabel7));
   }

   /**
    * While polling, the device's fixes reach the app, the timeout label shows and the polls carry
    * the location; once the polls stop, fixes no longer arrive, and the next request carries the
    * last one.
    */
   @Test
   public void pollsTrackTheLocation() throws Exception
   {
      Host host = pickupTab("SOLO", "VILLAGE", "100002", null);
      request(host, "silver car");
      LocationManager locationManager = (LocationManager) host.top().getSystemService(Context.LOCATION_SERVICE);
      // simulateLocation delivers the fix to the listeners registered with the LocationManager.
      shadowOf(locationManager).simulateLocation(fix(44.0, -79.0));
      host.waitFor("the timeout label", () -> host.texts().contains("Your location is shared with staff while you wait"));
      // Polls send the latitude as text.
      assertEquals("44.0", StandIn.lastRequest("activePickupRequest").getString("latitude"));

      staff("SOLO", "100002", -1, "");
      host.waitFor("the start panel", () -> host.texts().contains("Request curbside pickup"));
      // Ten seconds after the polls end, a new fix must not reach the app, so its last location
      // stays at 44.
      host.run(10000);
      shadowOf(locationManager).simulateLocation(fix(45.0, -79.0));
      host.run(100);
      assertEquals(44.0, MeescanApplication.instance.location.getLatitude(), 0);
      request(host, "silver car");
      // The next request carries the last fix the app kept, not the newer one.
      assertEquals("44.0", StandIn.lastRequest("newPickupRequest").getString("latitude"));
   }

   static Location fix(double latitude, double longitude)
   {
      // The time and elapsed-realtime values are set to now, so the fix counts as current;
      // accuracy is 10 metres.
      Location location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      location.setAccuracy(10);
      location.setTime(System.currentTimeMillis());
      location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      return location;
   }

   /**
    * Leaving the tab or pausing the app stops the polls; coming back fetches the status again.
    */
   @Test
   public void leavingTheTabStopsPolls() throws Exception
   {
      Host host = pickupTab("DEMO", "MAIN", "21234000000002", "2222");
      request(host, "yellow cab");
      // While another tab is shown, a staff change goes unseen for 12 seconds, and coming back to
      // PICKUP fetches it.
      host.tap("ITEMS");
      staff("DEMO", "21234000000002", 1, "");
      host.run(12000);
      assertFalse(lit(host, R.id.pickupStepLabel3));
      host.tap("PICKUP");
      host.waitFor("in progress", () -> lit(host, R.id.pickupStepLabel3));

      // Pausing the activity stops the polls in the same way, and resuming fetches the status
      // again.
      host.pause(true);
      staff("DEMO", "21234000000002", 2, "");
      host.run(12000);
      assertFalse(lit(host, R.id.pickupStepLabel5));
      host.pause(false);
      host.waitFor("on the way", () -> lit(host, R.id.pickupStepLabel5));
   }
}
