package ca.caltedor.meescan;

/**
 * Reports a patron load: the error text on failure and the amount the patron owes.
 */
interface LoginCallback
{
   void onResult(boolean success, String message, double amountOwing);
}
