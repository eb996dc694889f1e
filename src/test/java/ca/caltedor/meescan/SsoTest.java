/*
 * Robolectric tests of the login screen for libraries that Flows.activated sets up for sign-on
 * only ("SSO") or for sign-on and barcodes both ("DUAL"), plus a check that the stored sign-in
 * choice survives. Sign-on runs through SSOActivity: its WebView loads the StandIn provider page,
 * and the test passes the page's JSON to onResult itself. Whether that JSON is accepted depends on
 * the URL the view loaded last, which the first test changes between the two calls.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsoTest extends ServerTestBase
{
   /**
    * Sends a raw down and up touch at (5, 5) with one timestamp, a tap delivered through
    * dispatchTouchEvent rather than through host.tap.
    */
   static void tapField(View field)
   {
      long now = SystemClock.uptimeMillis();
      field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
      field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
   }

   /**
    * Tapping the card field opens the provider's page; its JSON signs the patron in, who logs
    * in without a PIN. A page from elsewhere can't sign in.
    */
   @Test
   public void providerPageSignsThePatronIn() throws Exception
   {
      Host host = Flows.activated("SSO");
      host.tap("Start");
      tapField(host.top(LoginActivity.class).findViewById(R.id.codeEditText));
      host.run(100);
      SSOActivity sso = host.top(SSOActivity.class);
      WebView view = sso.findViewById(R.id.sso_view);
      // The shadow records the URL the view loaded, which must be the provider address on the
      // StandIn port.
      String provider = shadowOf(view).getLastLoadedUrl();
      assertEquals("https://127.0.0.1:18443/sso/login", provider);
      String page;
      // The test fetches the provider page from the server itself to get the JSON the page
      // carries.
      try (InputStream in = new URL(provider).openStream())
      {
         page = new String(in.readAllBytes(), "UTF-8");
      }
      // The lazy match makes the group stop at the first closing div after json-data.
      Matcher json = Pattern.compile("<div id=\"json-data\">(.*?)</div>").matcher(page);
      assertTrue(json.find());
      // Marks the provider page load as finished for the view's clients.
      shadowOf(view).performSuccessfulPageLoadClientCallbacks();
      // With a page from another host loaded last, the same JSON leaves the sign-in screen open
      // and no patron code stored.
      view.loadUrl("https://other.example/sso/login");
      host.run(100);
      sso.onResult(json.group(1));
      host.run(100);
      host.top(SSOActivity.class);
      assertEquals("", AppState.getInstance().getPatronCodeOrEmpty());
      // Back on the provider URL, the JSON signs the patron in: the login screen returns with the
      // code stored, the name shown in the code field and the PIN area hidden.
      view.loadUrl(provider);
      host.run(100);
      sso.onResult(json.group(1));
      host.run(100);
      host.top(LoginActivity.class);
      assertEquals("23000000000001", AppState.getInstance().getPatronCodeOrEmpty());
      assertEquals("Sam Single-Sign", Flows.text(host, R.id.codeEditText));
      assertEquals(View.GONE, host.top().findViewById(R.id.pinArea).getVisibility());
      host.tap("Log in");
      host.waitFor("the operations", () -> host.top() instanceof OperationSelectActivity);
      // The login request tells the server that the patron used sign-on.
      assertEquals("1", StandIn.lastRequest("patronInfo").getString("using_sso"));
   }

   /**
    * With SSO and barcodes both allowed, the radio buttons switch between the sign-in page and a
    * card with its PIN.
    */
   @Test
   public void dualLibrarySwitchesBetweenSignInAndCard() throws Exception
   {
      Host host = Flows.activated("DUAL");
      host.tap("Start");
      LoginActivity login = host.top(LoginActivity.class);
      // With both methods allowed the radio group shows, and sign-on is selected first, with its
      // hint and no PIN area.
      assertEquals(View.VISIBLE, login.findViewById(R.id.loginMethodGroup).getVisibility());
      assertEquals("Tap to sign in", ((android.widget.EditText) login.findViewById(R.id.codeEditText)).getHint().toString());
      assertEquals(View.GONE, login.findViewById(R.id.pinArea).getVisibility());
      host.tap("Library card");
      assertEquals(View.VISIBLE, login.findViewById(R.id.pinArea).getVisibility());
      Flows.type(host, R.id.codeEditText, "24000000000002");
      Flows.type(host, R.id.pinEditText, "2222");
      host.tap("Log in");
      host.waitFor("the operations", () -> host.top() instanceof OperationSelectActivity);
      assertEquals("Vic Card", AppState.getInstance().getPatronName());
      // Going back from the operations returns to the same login activity, where NetID hides the
      // PIN area again and a tap opens sign-on.
      host.pressBack();
      host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);
      host.tap("NetID");
      assertEquals(View.GONE, login.findViewById(R.id.pinArea).getVisibility());
      tapField(login.findViewById(R.id.codeEditText));
      host.run(100);
      host.top(SSOActivity.class);
   }

   /**
    * A stored patron who chose the sign-in page keeps that choice when the app restarts.
    */
   @Test
   public void restartKeepsTheSignInChoice() throws Exception
   {
      // commit writes the preferences synchronously, so the AppState built below reads them.
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
         .putString("patronCode", "24000000000001").putBoolean("patronUseLoginProvider", true).commit();
      // The private constructor builds a new AppState from the stored preferences, as at a
      // restart, apart from the instance getInstance returns.
      Constructor<AppState> restart = AppState.class.getDeclaredConstructor();
      restart.setAccessible(true);
      assertTrue(restart.newInstance().isLoginProviderUsed());
   }
}
