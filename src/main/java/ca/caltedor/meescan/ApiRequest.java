/*
 * Builds an HTTP request, runs it on a shared cached thread pool, and hands the parsed JSON answer
 * back through an executor bound to the main looper. Callers create the request, add parameters,
 * then call send. open builds and sends the connection, parse reads the body, and send maps the
 * status and body onto one of the two handler methods.
 */
package ca.caltedor.meescan;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import exec.MainThreadExecutor;

/**
 * One call to the server at baseUrl + "/" + endpoint, sent off the UI thread. GET parameters go
 * in the query string and POST parameters in a form body; null values are left out. The handler
 * hears the outcome on the main thread.
 */
class ApiRequest
{
   /**
    * Shared by all requests. A cached pool starts threads as needed and reuses idle ones, so
    * concurrent requests don't wait on each other.
    */
   private static final Executor background = Executors.newCachedThreadPool();

   private final String method;
   private final String url;
   /**
    * Holds already-encoded "name=value&..." text, used as either the query string or the form
    * body.
    */
   private final StringBuilder params = new StringBuilder();

   ApiRequest(String method, String baseUrl, String endpoint)
   {
      this.method = method;
      this.url = baseUrl + "/" + endpoint;
   }

   /**
    * Example: addParam("q", "a b") then addParam("n", "é") leaves "q=a+b&n=%C3%A9". A null value
    * adds nothing, not even the separator.
    */
   void addParam(String name, String value)
   {
      if (value == null)
         return;
      if (params.length() > 0)
         params.append('&');
      try
      {
         params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
         // UTF-8 is always supported by Java, so this only turns the checked exception into an
         // unchecked one.
         throw new IllegalStateException(e);
      }
   }

   /**
    * A 2xx status reaches onSuccess (an empty body as an empty object). Any other status reaches
    * onError with the body's "message"; -1 means the server could not be reached.
    */
   void send(final ApiResponseHandler handler)
   {
      final Executor mainThread = new MainThreadExecutor(Looper.getMainLooper());
      background.execute(new Runnable()
      {
         @Override
         public void run()
         {
            int status;
            JSONObject body = null;
            try
            {
               HttpURLConnection conn = open();
               status = conn.getResponseCode();
               // A status of 400 and above carries its body on the error stream, which may be null
               // and then parses to null.
               body = parse(status < 400 ? conn.getInputStream() : conn.getErrorStream());
               conn.disconnect();
            }
            catch (IOException e)
            {
               // Any IOException reports as -1. This includes a timeout, and a failure while
               // reading the body after a status has already arrived.
               status = -1;
            }
            final int code = status;
            final JSONObject data = body;
            mainThread.execute(new Runnable()
            {
               @Override
               public void run()
               {
                  if (code >= 200 && code < 300)
                     handler.onSuccess(data != null ? data : new JSONObject());
                  else
                     handler.onError(code, (data != null) ? data.optString("message", null) : null, data);
               }
            });
         }
      });
   }

   private HttpURLConnection open() throws IOException
   {
      boolean post = method.equals("POST");
      // Example: a GET with params "a=1" targets baseUrl/endpoint?a=1, while a POST keeps the bare
      // URL and sends the params as the body.
      String target = (post || params.length() == 0) ? url : url + "?" + params;
      HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
      conn.setRequestMethod(method);
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setRequestProperty("Accept", "application/json");
      if (post)
      {
         // Must come before getOutputStream. The body must be written before getResponseCode,
         // which send calls after open returns.
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
         OutputStream out = conn.getOutputStream();
         out.write(params.toString().getBytes(StandardCharsets.UTF_8));
         out.close();
      }
      return conn;
   }

   /**
    * An empty or non-JSON body gives null.
    */
   private static JSONObject parse(InputStream in) throws IOException
   {
      if (in == null)
         return null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; )
         bytes.write(buffer, 0, n);
      in.close();
      try
      {
         return new JSONObject(bytes.toString("UTF-8"));
      }
      catch (JSONException e)
      {
         return null;
      }
   }
}
