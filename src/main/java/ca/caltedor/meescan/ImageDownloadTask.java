/*
 * Downloads one image in the background with AsyncTask and passes either the decoded bitmap or an
 * error to the listener on the main thread. load stores the listener and starts the task;
 * doInBackground and onPostExecute forward to the typed helpers.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends AsyncTask
{
  private String url;
  private BitmapListener callback;

  ImageDownloadTask(String url_)
  {
    url = url_;
  }

  /**
   * BitmapFactory.decodeStream returns null for data it cannot decode, so that case reaches
   * deliverResult as an error, just like an IOException.
   */
  protected Bitmap downloadBitmap(Void... params)
  {
    Bitmap bmp;
    try
    {
      URL myURL = new URL(url);
      URLConnection conn = myURL.openConnection();
      try (InputStream is = conn.getInputStream())
      {
        bmp = BitmapFactory.decodeStream(is);
      }
    }
    catch (IOException e)
    {
      bmp = null;
      e.printStackTrace();
    }
    return bmp;
  }

  protected void deliverResult(Bitmap result)
  {
    if (result != null)
      callback.onLoaded(result);
    else
      callback.onError();
  }

  /**
   * An AsyncTask runs only once, so each download needs a new instance.
   */
  void load(BitmapListener cb)
  {
    callback = cb;
    this.execute(new Void[0]);
  }

  @Override
  protected Object doInBackground(Object[] params)
  {
    return this.downloadBitmap((Void[])params);
  }

  @Override
  protected void onPostExecute(Object result)
  {
    this.deliverResult((Bitmap)result);
  }
}
