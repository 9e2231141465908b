/*
 * Reads the device location in two ways: getLastLocation picks the most recent cached position
 * among enabled providers without waiting, while getCurrentLocation starts live updates to a
 * listener, which nothing here removes.
 */
package vn.zalvonor.mhub;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class CommonUtilities
{
   /** The newest last known fix of the enabled providers, or null. */
   public static Location getLastLocation(Context context)
   {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      Location newest = null;
      for (String provider : locationManager.getProviders(true))
      {
         Location location = locationManager.getLastKnownLocation(provider);
         // Keeps the later timestamp, so a reading at time 2000 replaces one at 1000; providers
         // with no cached reading are skipped, and the result stays null when none has one.
         if (location != null && (newest == null || location.getTime() > newest.getTime()))
         {
            newest = location;
         }
      }
      return newest;
   }

   /** Asks the best enabled provider for updates to the listener. */
   public static void getCurrentLocation(LocationListener listener, Context context)
   {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // An empty Criteria sets no requirements; with enabledOnly true the result is null when no
      // provider is enabled, and then nothing is requested.
      String provider = locationManager.getBestProvider(new Criteria(), true);
      if (provider != null)
      {
         // Zero minimum time and distance ask for every update the provider delivers.
         locationManager.requestLocationUpdates(provider, 0, 0, listener);
      }
   }
}
