/*
 * A single method carrying all three outcome values, so a lambda can serve.
 */
package ca.caltedor.meescan;

/**
 * Reports the end of a session: the address a receipt went to (null for none) and the server's
 * message or error text.
 */
interface CheckoutCallback
{
   void onResult(boolean success, String receiptEmail, String message);
}
