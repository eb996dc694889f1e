/*
 * Static helpers that take the app through a patron's steps by way of a Host: from a fresh install
 * to the activation screen, activation by code, login, typing into and reading fields, and GPS
 * fixes sent through Robolectric's shadow LocationManager. freshInstall must run before
 * Host.start, because AppState and LoginHistory are singletons that keep their values between
 * tests.
 */
package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/**
 * The steps a patron takes from the app's start, shared by the tests.
 */
final class Flows
{
   /**
    * A fresh install with the stand-in running: the location search finds nothing, Cancel
    * leads to the welcome panel and Start to the activation screen.
    */
   static Host toActivation() throws Exception
   {
      freshInstall();
      Host host = Host.start(null);
      // With no stored library and no fix, the location search ends in the "Library not found"
      // dialog, and the path goes on from there.
      host.waitFor("the location dialog", () -> host.texts().contains("Library not found"));
      host.tap("Cancel");
      host.waitFor("the welcome panel", () -> host.top().findViewById(R.id.layoutOpeningInfo).isShown());
      host.tap("Start");
      host.top(ActivateActivity.class);
      return host;
   }

   /**
    * Activates the library by its typed code and waits on the opening screen until the patron
    * state shows.
    */
   static Host activated(String libraryCode) throws Exception
   {
      Host host = toActivation();
      type(host, R.id.code_field, libraryCode);
      host.tap("Activate");
      // Activation returns to the opening screen, which is ready once the status shows and the
      // progress bar is hidden.
      waitForStatus(host);
      return host;
   }

   /**
    * Forgets what an earlier test of the class stored (the app's state outlives a test).
    */
   static void freshInstall()
   {
      AppState state = AppState.getInstance();
      state.setLibraryCode(null);
      state.setBranchCode(null);
      state.setPatronCode(null);
      state.setPatronPin(null);
      state.setPatronName(null);
      state.setUseLoginProvider(false);
      // The history entries are cleared as well, so the card-switching list starts empty.
      LoginHistory.getInstance().entries.clear();
   }

   static void waitForStatus(Host host)
   {
      // The progress bar must not be VISIBLE, so GONE and INVISIBLE both count as settled.
      host.waitFor("the opening screen", () -> host.top() instanceof OpeningActivity
         && host.top().findViewById(R.id.openingStatusText).isShown()
         && host.top().findViewById(R.id.openingProgressBar).getVisibility() != android.view.View.VISIBLE);
   }

   /**
    * From the opening screen with a branch chosen: Start, then the card and PIN on the login
    * screen, and Log in.
    */
   static void logIn(Host host, String code, String pin)
   {
      host.tap("Start");
      host.top(LoginActivity.class);
      type(host, R.id.codeEditText, code);
      // A null PIN leaves the PIN field as it is.
      if (pin != null)
         type(host, R.id.pinEditText, pin);
      host.tap("Log in");
   }

   /**
    * The view is cast to EditText, so the id must belong to an editable field.
    */
   static void type(Host host, int id, String text)
   {
      ((EditText) host.top().findViewById(id)).setText(text);
   }

   static String text(Host host, int id)
   {
      // EditText extends TextView, so this also reads typed fields as well as labels.
      return ((TextView) host.top().findViewById(id)).getText().toString();
   }

   /**
    * The device's GPS reports a fix, which also becomes its last known location.
    */
   static void fix(double latitude, double longitude, float accuracy)
   {
      Location location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      location.setAccuracy(accuracy);
      // The time is set to the current clock, so the app sees a fresh fix.
      location.setTime(System.currentTimeMillis());
      shadowOf(locationManager()).simulateLocation(location);
   }

   /**
    * Whether the app listens to the GPS.
    */
   static boolean locating()
   {
      // True once the app has a GPS update listener registered, meaning fixes sent now reach it.
      return !shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
   }

   private static LocationManager locationManager()
   {
      return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
   }
}
