/*
 * Test-side helper for the StandIn server. start launches it as a child java process and blocks
 * until it prints READY, and stop ends it. lastRequest and post talk to it over HTTPS on port
 * 18443 with the standin-api-key key. The process field is the shared state: start does nothing
 * while a process is held, and stop clears the field so the next class starts a new one.
 */
package ca.caltedor.meescan;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the stand-in library server of stubs/standin in its own JVM on the port the manifest names,
 * fresh for each test class (the app's HTTPS fails against a server inside the Robolectric JVM).
 */
final class StandIn
{
   private static Process process;

   static synchronized void start() throws Exception
   {
      if (process != null)
         return;
      // The app's compiled classes plus the class path listed in target/standin.classpath, trimmed
      // of surrounding whitespace.
      String classPath = "target/classes" + File.pathSeparator
         + new String(Files.readAllBytes(Paths.get("target/standin.classpath"))).trim();
      String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
      // The keystore and password come from the standin.keystore and standin.storepass system
      // properties; if either is unset, ProcessBuilder.start throws a NullPointerException.
      process = new ProcessBuilder(java, "-cp", classPath, "standin.LibraryServer", "--port", "18443",
         "--data", "stubs/standin/library-data.json", "--keystore", System.getProperty("standin.keystore"),
         "--storepass", System.getProperty("standin.storepass")).redirectErrorStream(true).start();
      final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // Skips output until a line starting with READY. Reaching end of stream first means the
      // process exited, and start throws.
      for (String line = out.readLine(); line == null || !line.startsWith("READY"); line = out.readLine())
      {
         if (line == null)
            throw new IllegalStateException("the stand-in server did not start");
      }
      // Keeps reading the merged output so the server does not block on a full pipe. As a daemon
      // thread it does not hold the JVM open.
      Thread drain = new Thread(() -> {
         try
         {
            while (out.readLine() != null)
            {
            }
         }
         catch (Exception ignored)
         {
         }
      });
      drain.setDaemon(true);
      drain.start();
   }

   /**
    * The parameters of the last request the server received on an endpoint (its staff side).
    */
   static org.json.JSONObject lastRequest(String endpoint) throws Exception
   {
      // The endpoint name goes into the query unencoded.
      java.net.URL url = new java.net.URL("https://127.0.0.1:18443/staff/lastRequest?api_key=standin-api-key&endpoint=" + endpoint);
      try (java.io.InputStream in = url.openStream())
      {
         return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
      }
   }

   /**
    * Posts a form to an endpoint with the key, as library staff (staff/pickupStatus) or another
    * client would; fails on an error status.
    */
   static void post(String endpoint, String form) throws Exception
   {
      java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("https://127.0.0.1:18443/" + endpoint).openConnection();
      connection.setDoOutput(true);
      connection.getOutputStream().write(("api_key=standin-api-key&" + form).getBytes("UTF-8"));
      // Reading the response completes the request; HttpURLConnection throws an IOException here
      // on a 4xx or 5xx status.
      connection.getInputStream().close();
   }

   static synchronized void stop() throws Exception
   {
      if (process != null)
      {
         process.destroy();
         process.waitFor();
         process = null;
      }
   }
}
