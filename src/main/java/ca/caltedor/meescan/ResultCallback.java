/*
 * A single boolean method, so a lambda can serve for any yes-or-no step.
 */
package ca.caltedor.meescan;

/**
 * Reports whether a step succeeded (for permission requests: whether it was granted).
 */
interface ResultCallback
{
   void onResult(boolean success);
}
