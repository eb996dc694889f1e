/*
 * No arguments, so the callback tells nothing about success.
 */
package ca.caltedor.meescan;

/**
 * Reports that a load finished, whatever its outcome.
 */
interface ReadyCallback
{
   void onReady();
}
