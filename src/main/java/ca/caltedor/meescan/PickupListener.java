/*
 * A single method, so a lambda can serve; check pickupRequest for null first.
 */
package ca.caltedor.meescan;

/**
 * Reports the patron's pickup request, or null with the error text.
 */
interface PickupListener
{
   void onResult(PickupRequest pickupRequest, String error);
}
