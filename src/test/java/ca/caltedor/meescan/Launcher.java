/*
 * Runs the whole app inside one JUnit test so a person can look at the outcome. StandIn.start()
 * comes before Host.start, and StandIn.stop() sits in finally, so it stops even when a tap or the
 * screenshot fails.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with the stand-in server running: grants the manifest's
 * permissions, opens the launcher activity, lets the screen settle, taps what -Dlaunch.tap names
 * (comma-separated, in order, as a user would), then prints the texts shown and writes
 * target/launch.png. Kept out of the default test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher
{
   @Test
   public void launch() throws Exception
   {
      StandIn.start();
      try
      {
         Host host = Host.start(null);
         // A first run of 300 steps lets the opening screen load before any tap.
         host.run(15000);
         String taps = System.getProperty("launch.tap", "");
         // An empty property gives no taps. Otherwise the value is split on commas and each part
         // trimmed, so "Start, OK" taps Start and then OK.
         for (String tap : taps.isEmpty() ? new String[0] : taps.split(","))
         {
            host.tap(tap.trim());
            // Allows five seconds after each tap for the next screen to settle.
            host.run(5000);
         }
         System.out.println("Screen: " + host.top().getClass().getSimpleName());
         for (String text : host.texts())
            System.out.println("  " + text);
         // The target directory must already exist. PNG is lossless, so the quality value of 100
         // has no effect.
         try (FileOutputStream out = new FileOutputStream("target/launch.png"))
         {
            host.screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
         }
         System.out.println("Screenshot: target/launch.png");
      }
      finally
      {
         StandIn.stop();
      }
   }
}
