/*
 * Only state is fixed at construction. The step times and the message are filled in afterwards and
 * stay null until set.
 */
package ca.caltedor.meescan;

import java.util.Date;

/**
 * The patron's curbside pickup request: its state (-1 none, 0 received, 1 in progress, 2 on the
 * way, 3 completed, 4 cancelled by the library) and when each step happened.
 */
class PickupRequest
{
   final int state;
   Date createdAt;
   Date completedAt;
   Date inProgressAt;
   Date inDeliveryAt;
   Date cancelledAt;
   String cancellationMessage;

   PickupRequest(int state)
   {
      this.state = state;
   }
}
