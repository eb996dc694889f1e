/*
 * Drives the app's activities under Robolectric, keeping its own back stack of ActivityControllers
 * in stack, with a matching requestCodes list holding one entry per activity. Tests begin with
 * start or startGranting, then move time forward with run or waitFor. Each 50 ms step idles the
 * main looper, and follow then either pushes what the top activity started onto the stack or
 * stores it in external, and tears down finished activities; back hands any result to the activity
 * below. tap, texts and screenshot read the showing dialog when there is one, and the top
 * activity's window otherwise.
 */
package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays Android's part for the app under Robolectric: grants the manifest's permissions, starts
 * the activities the app asks for on a back stack, hands results back when one finishes, runs the
 * main looper (with short real pauses so the network can answer) and taps what a user would tap.
 * Intents for other apps (a browser) are kept in {@link #external}.
 */
final class Host
{
   /**
    * The last element is the top. launch pushes and back pops, and each push or pop also changes
    * requestCodes, so both lists keep the same length and index i in one matches index i in the
    * other.
    */
   private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
   /**
    * Holds the request code each stacked activity was started with. A value of -1 means no result
    * is wanted, so back skips delivering one; the launcher entry always gets -1.
    */
   private final ArrayList<Integer> requestCodes = new ArrayList<>();
   /**
    * Holds intents that have no component or that name another package, in the order the app
    * started them. Tests read them by index, and answerPermission removes the permission prompt
    * from this list.
    */
   final List<Intent> external = new ArrayList<>();

   /**
    * Grants the permissions the manifest asks for and launches its MAIN/LAUNCHER activity.
    */
   static Host start(Intent extra) throws Exception
   {
      String pkg = RuntimeEnvironment.getApplication().getPackageName();
      PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
      // Grants every permission the manifest requests before launch, so the app never asks at run
      // time on this path.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
         pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);
      // Copies the launch intent so fillIn can add the extra's fields without touching
      // PackageManager's own intent. With flags 0, fillIn only sets fields the launch intent
      // leaves empty.
      Intent launch = new Intent(pm.getLaunchIntentForPackage(pkg));
      if (extra != null)
         launch.fillIn(extra, 0);
      Host host = new Host();
      // The first activity is launched with -1 because nothing below it waits for a result.
      host.launch(launch, -1);
      return host;
   }

   /**
    * Launches the app with only the given permissions granted: it asks for the others at run time.
    */
   static Host startGranting(String... permissions)
   {
      // Grants only the named permissions. Any others the app needs it must request, and follow
      // moves that request into external.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
      PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
      Host host = new Host();
      host.launch(new Intent(pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())), -1);
      return host;
   }

   /**
    * The permission the app asked for that has no answer yet, or null. Android's prompt is
    * another app's, so its intent waits among the external ones.
    */
   String requestedPermission()
   {
      Intent request = permissionRequest();
      // Reports only the first name of the pending request, although answerPermission answers
      // every name in it.
      return request == null ? null : request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
   }

   private Intent permissionRequest()
   {
      for (Intent intent : external)
      {
         // Only the first pending request is found, so a later one waits until the first has been
         // answered.
         if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return intent;
      }
      return null;
   }

   /**
    * Answers the pending permission request as Android's prompt does; after a refusal Android
    * asks the app to explain itself before it asks again.
    */
   void answerPermission(boolean grant)
   {
      // Call this only while requestedPermission() is non-null.
      Intent request = permissionRequest();
      // The request is removed before answering so the same prompt is never answered twice.
      external.remove(request);
      String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      for (String permission : permissions)
      {
         // A refusal leaves the permission denied and only sets the rationale flag, so
         // shouldShowRequestPermissionRationale returns true on the next check.
         if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
         else
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
      }
      // Gives one result per name, all the same, as if the user answered the whole prompt with a
      // single button.
      int[] results = new int[permissions.length];
      Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      // Hands the answer to the top activity as the result of the intent it started, carrying the
      // names and results Android's prompt returns.
      shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent()
         .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
         .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
      // Runs two 50 ms steps so the app can act on the answer before the test checks anything.
      run(100);
   }

   Activity top()
   {
      // Returns null once every activity has been closed.
      return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
   }

   @SuppressWarnings("unchecked")
   <T extends Activity> T top(Class<T> type)
   {
      Activity top = top();
      // isInstance is false for null, so an empty stack also fails here. The message names the
      // screen that is showing.
      if (!type.isInstance(top))
         throw new AssertionError("on " + (top == null ? "no screen" : top.getClass().getSimpleName()) + ", not " + type.getSimpleName());
      return (T) top;
   }

   /**
    * Runs the main looper for the given time of the app's clock.
    */
   void run(long millis)
   {
      // The time is rounded up to whole 50 ms steps: run(100) takes two steps, run(120) takes
      // three and run(0) takes none.
      for (long t = 0; t < millis; t += 50)
         step();
   }

   /**
    * Runs until the condition holds, failing after a minute of the app's clock.
    */
   void waitFor(String what, BooleanSupplier condition)
   {
      // 1200 steps of 50 ms make one minute. The condition is checked before each step, so a
      // condition that already holds returns without advancing time.
      for (int i = 0; i < 1200; i++)
      {
         if (condition.getAsBoolean())
            return;
         step();
      }
      // The visible texts are listed so a failed wait shows what the app had on screen instead.
      throw new AssertionError("timed out waiting for " + what + "; showing " + texts());
   }

   private void step()
   {
      // Advances the looper's clock by 50 ms and runs whatever falls due, before follow looks at
      // what those messages started or finished.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      follow();
      try
      {
         // A short real pause lets other threads, such as network replies, deliver before the next
         // step. The app's clock moves only through idleFor.
         Thread.sleep(3);
      }
      catch (InterruptedException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Starts what the app started and closes what it finished.
    */
   private void follow()
   {
      // Only the top activity's starts are read. Each launch becomes the new top, so anything it
      // starts during setup is picked up on the next pass of this loop.
      for (ShadowActivity.IntentForResult next = nextStarted(); next != null; next = nextStarted())
      {
         Intent intent = next.intent;
         // An implicit intent, such as a browser link or the permission prompt, or one naming
         // another package, is stored rather than run.
         if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
            external.add(intent);
         else
            launch(intent, next.requestCode);
      }
      // Walks from the top down so that removing index i leaves the lower indices unchanged.
      for (int i = stack.size() - 1; i >= 0; i--)
      {
         Activity activity = stack.get(i).get();
         // A finishing top activity goes through back, which delivers its result and resumes the
         // activity below. A finishing activity lower down is simply torn down, and no result is
         // delivered.
         if (activity.isFinishing() && i == stack.size() - 1)
            back(activity);
         else if (activity.isFinishing())
         {
            // The request code at the same index is removed too, to keep the two lists aligned.
            stack.remove(i).pause().stop().destroy();
            requestCodes.remove(i);
         }
      }
   }

   private ShadowActivity.IntentForResult nextStarted()
   {
      Activity top = top();
      // getNextStartedActivityForResult consumes the intent it returns, so each start is followed
      // only once.
      return top == null ? null : shadowOf(top).getNextStartedActivityForResult();
   }

   private void launch(Intent intent, int requestCode)
   {
      try
      {
         // The class is loaded from the component's name, so only activities on the test classpath
         // can be launched.
         Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
         // With CLEAR_TOP, every entry from the first instance of the type upward is torn down,
         // and a fresh instance is pushed afterwards. For example, a stack of [A, B, C] that
         // launches B is cut to [A] before the new B is pushed.
         if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
         {
            for (int i = 0; i < stack.size(); i++)
            {
               if (type.isInstance(stack.get(i).get()))
               {
                  while (stack.size() > i)
                  {
                     stack.remove(stack.size() - 1).pause().stop().destroy();
                     requestCodes.remove(requestCodes.size() - 1);
                  }
               }
            }
         }
         // Follows Android's order: the old top pauses before the new activity is created and
         // resumed, and stops only afterwards.
         ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
         if (below != null)
            below.pause();
         // setup() takes the new activity through create, start, postCreate and resume, and makes
         // it visible.
         stack.add(Robolectric.buildActivity(type, intent).setup());
         requestCodes.add(requestCode);
         if (below != null)
            below.stop();
      }
      catch (ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Closes the top activity, as the back key or its own finish() does, and returns to the one
    * below with the result when it asked for one. As for apps that target 29 and lower, the
    * result arrives before the activity below restarts.
    */
   void back(Activity finishing)
   {
      // Pops the top entry whatever finishing is. Callers pass the top activity, so the result
      // read below belongs to the entry being closed.
      ActivityController<? extends Activity> closing = stack.remove(stack.size() - 1);
      int requestCode = requestCodes.remove(requestCodes.size() - 1);
      closing.pause();
      if (!stack.isEmpty())
      {
         ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
         // Only an entry started for a result (code >= 0) receives one. The result code and data
         // are whatever finishing set with setResult.
         if (requestCode >= 0)
            shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(finishing).getResultCode(), shadowOf(finishing).getResultIntent());
         // The result is delivered before restart and resume, so onActivityResult runs while the
         // activity is still stopped.
         below.restart();
         below.resume();
      }
      // The closing activity is stopped and destroyed only after the activity below has resumed.
      closing.stop().destroy();
   }

   /**
    * Pauses the top screen, as when the app is covered, or resumes it.
    */
   void pause(boolean paused)
   {
      // Needs at least one activity on the stack.
      ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
      if (paused)
         top.pause();
      else
         top.resume();
      // Lets the app's pause or resume work run before the test checks anything.
      run(100);
   }

   /**
    * Presses back on the top screen.
    */
   void pressBack()
   {
      // Uses the activity's own back handling. If that calls finish(), follow turns it into back()
      // during the run.
      top().onBackPressed();
      run(100);
   }

   Dialog dialog()
   {
      // Dialogs are listed in the order they were shown. Scanning from the end returns the latest
      // one still showing and skips dismissed ones.
      List<Dialog> shown = ShadowDialog.getShownDialogs();
      for (int i = shown.size() - 1; i >= 0; i--)
      {
         if (shown.get(i).isShowing())
            return shown.get(i);
      }
      return null;
   }

   private View screen()
   {
      Dialog dialog = dialog();
      // Needs a top activity whenever no dialog is showing.
      return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
   }

   /**
    * Taps the shown view with the given text or description: on the dialog when one is up, else
    * on the screen; a clickable one first. A list row is tapped as its list's item.
    */
   void tap(String text)
   {
      // Makes two passes. The first accepts only clickable views, so a button beats a label with
      // the same text; the second accepts any view.
      View view = find(screen(), text, true);
      if (view == null)
         view = find(screen(), text, false);
      if (view == null)
         throw new AssertionError("nothing to tap reads \"" + text + "\"; showing " + texts());
      // Walks up from the match. The first ancestor whose parent is an AdapterView is the row, and
      // it is tapped as that list's item, so the list's item listener runs instead of a plain
      // click.
      for (View child = view; child.getParent() instanceof View; child = (View) child.getParent())
      {
         if (child.getParent() instanceof AdapterView)
         {
            AdapterView<?> list = (AdapterView<?>) child.getParent();
            int position = list.getPositionForView(child);
            list.performItemClick(child, position, list.getItemIdAtPosition(position));
            run(100);
            return;
         }
      }
      // A non-clickable match passes the click to its nearest clickable ancestor, or to the
      // topmost view if no ancestor is clickable.
      while (!view.isClickable() && view.getParent() instanceof View)
         view = (View) view.getParent();
      view.performClick();
      run(100);
   }

   private static View find(View view, String text, boolean clickable)
   {
      // Hidden views and everything beneath them are skipped.
      if (!view.isShown())
         return null;
      // Compares the whole text or content description exactly, so case and spacing must match.
      boolean named = (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
         || text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription());
      if (named && (view.isClickable() || !clickable))
         return view;
      // Searches depth-first in child order, so the first match in layout order wins.
      if (view instanceof ViewGroup)
      {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
         {
            View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
            if (found != null)
               return found;
         }
      }
      return null;
   }

   /**
    * The texts shown: the dialog's, when one is up, then the screen's.
    */
   List<String> texts()
   {
      // Dialog texts come first, so contains checks and timeout messages see the dialog ahead of
      // the screen behind it.
      List<String> texts = new ArrayList<>();
      Dialog dialog = dialog();
      if (dialog != null)
         collect(dialog.getWindow().getDecorView(), texts);
      if (top() != null)
         collect(top().getWindow().getDecorView(), texts);
      return texts;
   }

   private static void collect(View view, List<String> texts)
   {
      if (!view.isShown())
         return;
      // Empty texts are left out.
      if (view instanceof TextView && ((TextView) view).getText().length() > 0)
         texts.add(((TextView) view).getText().toString());
      if (view instanceof ViewGroup)
      {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), texts);
      }
   }

   /**
    * Draws the screen, with a shown dialog centred on top.
    */
   Bitmap screenshot()
   {
      View screen = top().getWindow().getDecorView();
      // The bitmap takes the decor view's laid-out size.
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      screen.draw(canvas);
      Dialog dialog = dialog();
      if (dialog != null)
      {
         View view = dialog.getWindow().getDecorView();
         // Dims the screen with a translucent black layer at alpha 0x66 before the dialog is drawn
         // over it.
         canvas.drawARGB(0x66, 0, 0, 0);
         // Centres the dialog: a 360×640 screen and a 300×200 dialog give an offset of (30, 220).
         canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
         view.draw(canvas);
      }
      return bitmap;
   }
}
