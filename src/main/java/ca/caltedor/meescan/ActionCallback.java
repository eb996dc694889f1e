/*
 * A single method, so a lambda can serve; check success before reading message.
 */
package ca.caltedor.meescan;

/**
 * Reports the outcome of a server action with a message: the error text on failure, and on
 * success whatever the action hands back (a notification, a library code) or null.
 */
interface ActionCallback
{
   void onResult(boolean success, String message);
}
