/*
 * Two methods split the outcome, so a failure needs no null bitmap.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;

/**
 * Receives a downloaded image, or hears that the download failed.
 */
interface BitmapListener
{
   void onLoaded(Bitmap bitmap);

   void onError();
}
