/*
 * A single method, so a lambda can serve; callers must handle null.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;

/**
 * Receives the patron barcode image, or null when there is none.
 */
interface BarcodeListener
{
   void onResult(Bitmap barcode);
}
