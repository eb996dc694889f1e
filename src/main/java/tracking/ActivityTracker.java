/*
 * Fetches the last known fix once, then subscribes to high-accuracy updates, writing each location
 * into MeescanApplication.instance. bind subscribes only when no client is held and location
 * permission is granted. unbind removes the subscription and clears both fields, so the next bind
 * starts fresh.
 */
package tracking;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import ca.caltedor.meescan.MeescanApplication;

/**
 * While an activity is bound, keeps the application's location current from the fused location
 * client. Binding again while bound changes nothing; unbinding stops the updates and keeps the
 * last location.
 */
public class ActivityTracker
{
   private FusedLocationProviderClient client = null;
   /**
    * Also marks the current bind: a late last-location result is applied only while this still
    * holds the callback created by the same bind.
    */
   private LocationCallback callback = null;

   public void bind(Activity activity)
   {
      if (client != null || !MeescanApplication.instance.hasLocationPermission(activity))
         return;
      client = LocationServices.getFusedLocationProviderClient(activity);
      final LocationCallback updates = new LocationCallback()
      {
         @Override
         public void onLocationResult(LocationResult result)
         {
            MeescanApplication.instance.setLocation(result.getLastLocation());
         }
      };
      callback = updates;
      // Registered with the activity, so the listener is removed when the activity stops.
      client.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener()
      {
         @Override
         public void onSuccess(Object result)
         {
            // A fix that arrives after unbind is dropped
            if (result != null && callback == updates)
               MeescanApplication.instance.setLocation((Location) result);
         }
      });
      LocationRequest request = LocationRequest.create();
      request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      // Updates every 10 s, or as often as every 5 s when other requests already produce fixes,
      // delivered on the main thread.
      request.setInterval(10000);
      request.setFastestInterval(5000);
      client.requestLocationUpdates(request, updates, Looper.getMainLooper());
   }

   public void unbind()
   {
      if (client != null)
         client.removeLocationUpdates(callback);
      client = null;
      callback = null;
   }
}
