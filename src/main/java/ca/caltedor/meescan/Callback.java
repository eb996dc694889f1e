/*
 * Declares a single no-argument notification for when some work has finished.
 */
package ca.caltedor.meescan;

interface Callback
{
   void onFinished();
}
