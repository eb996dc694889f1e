/*
 * Checks the main screen's tab row and its in-app browser tab. Each test reaches MainActivity
 * through CheckoutTest.checkout or Flows, and the two helpers read each tab's custom view, its
 * label text and colour. The browser test drives the WebView through ShadowWebView, which records
 * loads, evaluated scripts, reloads and back calls instead of running a page.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LibraryTabTest extends ServerTestBase
{
   /**
    * Reads each label from its tab's custom view, so MainActivity must be on top with its tabs
    * built.
    */
   static List<String> tabLabels(Host host)
   {
      TabLayout tabs = host.top().findViewById(R.id.tabLayout);
      List<String> labels = new ArrayList<>();
      for (int i = 0; i < tabs.getTabCount(); i++)
         labels.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.textView)).getText().toString());
      return labels;
   }

   /**
    * Returns the colour currently shown, which the app changes when the tab is selected.
    */
   static int labelColor(Host host, int tab)
   {
      TabLayout tabs = host.top().findViewById(R.id.tabLayout);
      return ((TextView) tabs.getTabAt(tab).getCustomView().findViewById(R.id.textView)).getCurrentTextColor();
   }

   /**
    * The tab row has the pickup tab only at a curbside branch and the library tab only with a
    * library page; the selected tab is tinted and the account badge shows what is owed.
    */
   @Test
   public void tabRowFollowsTheBranchAndTheLibrary() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000002", "2222", "Check out");
      // This login's branch offers pickup and has a library page, so all five tabs show, with the
      // first one selected.
      assertEquals(Arrays.asList("ITEMS", "PICKUP", "ACCOUNT", "MY ACCOUNT", "SETTINGS"), tabLabels(host));
      int primary = host.top().getColor(R.color.main_primary);
      assertEquals(primary, labelColor(host, 0));
      host.tap("ACCOUNT");
      assertEquals(primary, labelColor(host, 2));
      // Selecting another tab removes the tint from the first.
      assertTrue(labelColor(host, 0) != primary);
      TabLayout tabs = host.top().findViewById(R.id.tabLayout);
      assertEquals(View.VISIBLE, tabs.getTabAt(2).getCustomView().findViewById(R.id.countLabel).getVisibility());
      ImageView icon = tabs.getTabAt(3).getCustomView().findViewById(R.id.imageView);
      // getCreatedFromResId shows which drawable resource the icon was built from.
      assertEquals(R.drawable.my_library_web, shadowOf(icon.getDrawable()).getCreatedFromResId());

      // Back leaves the checkout, and the test waits for the opening screen's status before
      // changing the branch.
      host.pressBack();
      Flows.waitForStatus(host);
      // The branch is set directly in AppState, and this branch has no pickup tab.
      AppState.getInstance().setBranchCode("EAST");
      Flows.logIn(host, "21234000000005", "5555");
      // Lambdas need an effectively final variable, and host is reassigned below, so the test
      // takes a copy.
      Host east = host;
      host.waitFor("the checkout", () -> east.top() instanceof MainActivity);
      assertEquals(Arrays.asList("ITEMS", "ACCOUNT", "MY ACCOUNT", "SETTINGS"), tabLabels(host));

      // After a fresh activation of another library with no library page, the library tab is
      // missing and the first tab reads CHECKOUT.
      host = Flows.activated("SOLO");
      Flows.logIn(host, "100001", null);
      Host solo = host;
      host.waitFor("the checkout", () -> solo.top() instanceof MainActivity);
      assertEquals(Arrays.asList("CHECKOUT", "PICKUP", "ACCOUNT", "SETTINGS"), tabLabels(host));
   }

   /**
    * The library tab loads its page with the patron's details filled in, fills the login form
    * on a matching page, reloads on a pull and walks back through its history.
    */
   @Test
   public void libraryTabBrowsesThePatronsPage() throws Exception
   {
      Host host = CheckoutTest.checkout("21234000000005", "5555", "Check out");
      host.tap("MY ACCOUNT");
      WebView web = host.top().findViewById(R.id.web_view);
      ShadowWebView browser = shadowOf(web);
      // The URL carries the patron's details with encoding applied, space as %20 and @ as %40.
      assertEquals("https://maple.example/account?name=Eve%20Tester&email=eve%40example.org&code=21234000000005&pin=5555",
         browser.getLastLoadedUrl());
      // Runs the page-load callbacks as if the first page had finished, before a login page is
      // loaded.
      browser.performSuccessfulPageLoadClientCallbacks();
      web.loadUrl("https://maple.example/login?next=account");
      host.run(100);
      // The form-filling script is checked by its text: the selector for the PIN field and the
      // value it sets.
      assertTrue(browser.getLastEvaluatedJavascript().contains("querySelectorAll(\"#pin\")"));
      assertTrue(browser.getLastEvaluatedJavascript().contains("f[i].value=\"5555\""));
      CheckoutTest.pull(host.top().findViewById(R.id.swipeRefreshLayout2));
      // One pull on the refresh layout reloads the page exactly once.
      assertEquals(1, browser.getReloadInvocations());
      // With history, back moves back in the page. Without history, the second back still leaves
      // MainActivity on top.
      browser.setCanGoBack(true);
      host.pressBack();
      assertEquals(1, browser.getGoBackInvocations());
      browser.setCanGoBack(false);
      host.pressBack();
      host.top(MainActivity.class);
   }
}
