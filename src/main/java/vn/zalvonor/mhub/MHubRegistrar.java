/*
 * Keeps a single registrar that signs the device up for push messages with GCM and then with the
 * MHub server, can first attach a location, can unregister, and reacts to intents from opened
 * notifications. register picks or waits for a location, saves the shared mServerData to
 * preferences, then calls internalRegister, which either requests a GCM id or starts
 * MHubRegisterTask. The task's completion callback clears mRegisterTask so a later call can
 * register again. getInstance must come first because it stores the context that every other
 * method uses, and onDestroy cancels pending tasks and removes the receiver and location listener.
 */
package vn.zalvonor.mhub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.mgcm.GCMRegistrar;

import java.io.IOException;

public class MHubRegistrar implements MHubRegisterTask.RegTaskCompleteListener, LocationListener
{
   public static final String TAG = MHubRegistrar.class.getName();
   
   /**
    * Built lazily by init; the registrar keeps the context from the first getInstance call, and
    * contexts passed later are ignored.
    */
   private static MHubRegistrar singleton = null;
   private Context context = null;

   /**
    * Computed in int arithmetic: 1000 * 60 * 60 * 24 * 21 = 1,814,400,000 ms, which stays below
    * the int maximum of 2,147,483,647, so nothing overflows before widening to long.
    */
   public static final long MHUB_DEFAULT_ON_SERVER_LIFESPAN_MS = 1000 * 60 * 60 * 24 * 21; // 21 days
   
   /**
    * Static and shared by every path. Register, location and notification code write to it before
    * it is saved or handed to a task.
    */
   protected static MHubServerUtilities mServerData = null;

   /**
    * Non-null while a register task is in flight, which stops a second task from starting;
    * onTaskComplete resets it.
    */
   private MHubRegisterTask mRegisterTask = null;
   /**
    * Reset in onPostExecute so another unregister can run.
    */
   private AsyncTask<Void, Void, Void> mUnRegisterTask = null;
   private MHubRegisterReceiver mRegisterReceiver = null;
   /**
    * Set when MHubIntentService is started and cleared by MHubRegisterReceiver, so only one
    * service request is outstanding at a time.
    */
   protected boolean mServiceRunning = false;
   
   private MHubRegistrar()
   {
   }
   
   private static void init(Context context)
   {
      // Only the first call does the setup, so the device and manifest checks and the lifespan
      // setting run once per process.
      if (MHubRegistrar.singleton == null)
      {
         MHubRegistrar.singleton = new MHubRegistrar();
         MHubRegistrar.singleton.context = context;
         GCMRegistrar.checkDevice(context);
         GCMRegistrar.checkManifest(context);
         GCMRegistrar.setRegisterOnServerLifespan(context, MHUB_DEFAULT_ON_SERVER_LIFESPAN_MS);
         MHubRegistrar.mServerData = MHubServerUtilities.fillDefaults(context, "");
         MHubRegistrar.mServerData.mLabel = "MHub Sample";
      }
   }
   
   public static MHubRegistrar getInstance(Context context)
   {
      MHubRegistrar.init(context);
      return MHubRegistrar.singleton;
   }
   
   /**
    * Returns true only for a non-null intent whose extras contain "message_id"; a null intent or
    * missing extras gives false.
    */
   private static boolean isNotificationIntent(Intent intent)
   {
      boolean bRet = false;
      if (intent != null )
      {
         Bundle extras = intent.getExtras();
         if (extras != null)
         {
            bRet = extras.containsKey("message_id");
         }
      }
      return bRet;
   }
   
   private void handleNotificationIntent(Intent intent)
   {
      // Extras are known to be non-null here because handleIntent calls this only after
      // isNotificationIntent succeeds.
      final Bundle extras = intent.getExtras();
      final SharedPreferences prefs = context.getSharedPreferences(
            "vn.zalvonor.mhub.data",
            Context.MODE_PRIVATE);

      // Falls back to an empty id when nothing was saved under "REG_ID".
      String regId = prefs.getString("REG_ID", "");
      mServerData.mRegId = regId;
      // Runs the network call off the main thread. IO and MHub errors are only logged, and the URL
      // is opened without waiting for this ping to finish.
      AsyncTask<Void,Void,Void> pingServer = new AsyncTask<Void, Void, Void>() {

         @Override
         protected Void doInBackground(Void... params) {
            try
            {
               mServerData.notifyMessageOpen(context, extras.getString("message_id"));
            }
            catch(IOException io)
            {
               Log.e(TAG,io.getMessage());
            }
            catch(MHubServerUtilities.MHubException me)
            {
               Log.e(TAG, me.getMessage());
            }
            return null;
         }

      };
      pingServer.execute();
      if( extras.containsKey("url"))
      {
         Intent launchUrl =  new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("url")));
         launchUrl.addCategory(Intent.CATEGORY_BROWSABLE);
         context.startActivity(launchUrl);
      }
   }
   
   public void handleIntent(Intent intent)
   {
      if (isNotificationIntent(intent))
      {
         handleNotificationIntent(intent);
      }
   }
   
   /**
    * With a location requested, a known last location is used at once. Otherwise registration
    * waits for onLocationChanged, and registering without a location first clears the stored
    * location.
    */
   public void register(boolean bRegisterLocation)
   {
      if (bRegisterLocation == true)
      {
         final Location lastLocation = CommonUtilities.getLastLocation(context);
         if (lastLocation == null)
         {
            CommonUtilities.getCurrentLocation(this, context);
         }
         else
         {
            mServerData.mLocation = lastLocation;
            mServerData.saveCurrentDataToPrefs(context);
            internalRegister();
         }
      }
      else
      {
         MHubServerUtilities.clearLocationPrefs(context);
         mServerData.saveCurrentDataToPrefs(context);
         internalRegister();
      }
   }
   
   // Registers with GCM first; once a registration id exists, registers it on the server.
   private void internalRegister()
   {
      final String regId = GCMRegistrar.getRegistrationId(context);
      // An empty id means GCM has no registration yet, so this branch only requests one and starts
      // no server registration.
      if (regId.equals(""))
      {
         GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
      }
      else
      {
         // Skips the server step when GCM already reports this device as registered there or a
         // task is still running.
         if ((!GCMRegistrar.isRegisteredOnServer(context)) && (mRegisterTask == null))
         {
            internalRegisterAsyncTask(regId);
         }
      }
   }
   
   /**
    * Registers the receiver before starting the service, so the completion broadcast that resets
    * mServiceRunning can be caught.
    */
   private void internalRegisterService(String regId)
   {
      if (mServiceRunning == false)
      {
         if (mRegisterReceiver == null)
         {
            registerMHubRegisterReceiver();
         }
         Intent intent = new Intent(context, MHubIntentService.class);
         intent.putExtra("REG_ID", regId);
         intent.putExtra("REG_TASK", true);
         mServiceRunning = true;
         context.startService(intent);
      }
   }
   
   private void internalRegisterAsyncTask(String regId)
   {
      if (mRegisterTask == null)
      {
         mServerData.mRegId = regId;
         // Passes this registrar as the completion listener, which lets onTaskComplete release
         // mRegisterTask.
         mRegisterTask = new MHubRegisterTask(this, context, regId, mServerData);
         mRegisterTask.execute();
      }
   }
   
   public void unRegister()
   {
      internalUnRegisterAsyncTask();
   }
   
   /**
    * Same service path as registration, but with REG_TASK false, and only when a GCM id exists.
    */
   private void internalUnRegisterService()
   {
      if (mServiceRunning == false)
      {
         String regId = GCMRegistrar.getRegistrationId(context);
         if (!regId.equals(""))
         {
            if (mRegisterReceiver == null)
            {
               registerMHubRegisterReceiver();
            }
            Intent intent = new Intent(context, MHubIntentService.class);
            intent.putExtra("REG_ID", regId);
            intent.putExtra("REG_TASK", false);
            mServiceRunning = true;
            context.startService(intent);
         }
      }      
   }

   private void internalUnRegisterAsyncTask()
   {
      // The final copy lets the anonymous task use the context.
      final Context appContext = this.context;
      if (mUnRegisterTask == null)
      {
         final String regId = GCMRegistrar.getRegistrationId(context);
         if (!regId.equals(""))
         {
            mUnRegisterTask = new AsyncTask<Void, Void, Void>()
            {

               @Override
               protected Void doInBackground(Void... params)
               {
                  // The server is unregistered first, and GCM is unregistered only if that call
                  // returns true. A failed server call therefore leaves the GCM id in place.
                  boolean bRet = MHubServerUtilities.unregister(appContext, regId);
                  if (bRet == true)
                  {
                     GCMRegistrar.unregister(appContext);
                  }
                  return null;
               }
               
               @Override
               protected void onPostExecute(Void result)
               {
                  mUnRegisterTask = null;
               }

            };
            mUnRegisterTask.execute();
         }
      }
   }

   /**
    * Cancels tasks before dropping their references, then releases the receiver, the location
    * listener and GCMRegistrar state. The singleton itself is kept.
    */
   protected void onDestroy()
   {
      if (mRegisterTask != null) 
      {
          mRegisterTask.cancel(true);
          mRegisterTask = null;
      }
      if (mUnRegisterTask != null)
      {
         mUnRegisterTask.cancel(true);
         mUnRegisterTask = null;
      }
      unregisterMHubRegisterReceiver();
      unregisterFromLocationManager();
      GCMRegistrar.onDestroy(context);
   }
   
   private void checkNotNull(Object reference, String name)
   {
   }

   @Override
   public void onTaskComplete()
   {
      mRegisterTask = null;        
   }

   private void unregisterFromLocationManager()
   {
      LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      if (locationManager != null)
      {
         locationManager.removeUpdates(this);
      }
   }
   
   @Override
   public void onLocationChanged(Location location)
   {
      // Stops updates first, so that a single location fix drives a single registration.
      unregisterFromLocationManager();
      mServerData.mLocation = location;
      mServerData.saveCurrentDataToPrefs(context);
      internalRegister();
   }   
   
   @Override
   public void onProviderDisabled(String provider)
   {
   }
   
   @Override
   public void onProviderEnabled(String provider)
   {
   }
   
   @Override
   public void onStatusChanged(String provider, int status, Bundle extras)
   {
   }
   
   
   public class MHubRegisterReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context cxt, Intent intent) {
          // Any matching broadcast marks the service as finished, for both registration and
          // unregistration.
          mServiceRunning = false;
          boolean bRegTask = intent.getBooleanExtra("REG_TASK", true);      
      }

    }

   public void registerMHubRegisterReceiver()
   {
      if (mRegisterReceiver == null)
      {
          // Matches only this action with the default category. Because of the null check,
          // repeated calls register the receiver only once.
          final IntentFilter lFilter = new IntentFilter("vn.zalvonor.mhub.intent.action.REGISTRATION_PROCESSED");
          lFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
          mRegisterReceiver = new MHubRegisterReceiver();
          context.registerReceiver(mRegisterReceiver, lFilter);
      }
   }

   
   protected void unregisterMHubRegisterReceiver()
   {
      // The null guard keeps unregisterReceiver from being called for a receiver that was never
      // registered, which would throw IllegalArgumentException.
      if (mRegisterReceiver != null)
      {
         context.unregisterReceiver(mRegisterReceiver);
         mRegisterReceiver = null;
      }
   }

}
