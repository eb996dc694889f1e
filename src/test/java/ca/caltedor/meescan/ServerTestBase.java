package ca.caltedor.meescan;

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

   @AfterClass
   public static void stopServer() throws Exception
   {
      StandIn.stop();
   }
}
