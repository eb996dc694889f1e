package ca.caltedor.meescan;

/**
 * Reports a library profile load: the error text on failure, and the app download link the
 * server may send with an error.
 */
interface LibraryProfileListener
{
   void onResult(boolean success, String message, String redirectUrl);
}
