/*
 * JUnit hooks shared by the app's test classes. The StandIn server starts before a class's first
 * test and stops after its last, and after each test the base waits for the app's background
 * requests to finish.
 */
package ca.caltedor.meescan;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs a fresh stand-in server for the test class.
 */
public abstract class ServerTestBase
{
   @BeforeClass
   public static void startServer() throws Exception
   {
      StandIn.start();
   }

   /**
    * Waits until no request of this test is under way: an answer that came later would run in the
    * next test, against the state that test sets up. Answers still queued for the main thread are
    * dropped with it when the test ends.
    */
   @After
   public void awaitRequests() throws Exception
   {
      // Reads ApiRequest's private static background field by reflection; the cast assumes it
      // holds a ThreadPoolExecutor.
      Field field = ApiRequest.class.getDeclaredField("background");
      field.setAccessible(true);
      ThreadPoolExecutor background = (ThreadPoolExecutor) field.get(null);
      // Polls every 10 ms for at most 3000 rounds, about 30 s, then goes on even if requests are
      // still active.
      for (int i = 0; i < 3000 && background.getActiveCount() > 0; i++)
         Thread.sleep(10);
   }

   @AfterClass
   public static void stopServer() throws Exception
   {
      StandIn.stop();
   }
}
