/*
 * Holds the device's registration data in public fields, sends it as URL-encoded form posts to the
 * server named in the manifest meta-data, and mirrors it into SharedPreferences. register and
 * unregister both go through post, which throws on any answer but 200; only after a post succeeds
 * do they change the GCM "registered on server" flag, and register also saves the data.
 */
package vn.zalvonor.mhub;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.mgcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The data that the MHub server keeps of this device, and the posts that carry it there. */
public class MHubServerUtilities
{
   public static final String TAG = MHubServerUtilities.class.getName();
   public static final String PREFS_NAME = "vn.zalvonor.mhub.data";
   /** The manifest's meta-data that holds the MHub server's URL. */
   public static final String SERVER_URL_KEY = "vn.zalvonor.mhub.SERVER_URL";

   /**
    * Set directly by callers; register overwrites mRegId and notifyMessageOpen reads it, so an
    * open report carries whatever id was last registered or assigned.
    */
   public String mLabel;
   public String mRegId;
   public Location mLocation;
   public String mUserId;
   public String mPackageName;
   public String mDeviceModel;
   public String mOsVersion;

   public static class MHubException extends Exception
   {
      public MHubException(String message)
      {
         super(message);
      }
   }

   public static MHubServerUtilities fillDefaults(Context context, String userId)
   {
      MHubServerUtilities data = new MHubServerUtilities();
      data.mUserId = userId;
      data.mPackageName = context.getPackageName();
      data.mDeviceModel = Build.MODEL;
      data.mOsVersion = Build.VERSION.RELEASE;
      return data;
   }

   /** Registers the id on the server; on success marks it registered there and saves the data. */
   public boolean register(Context context, String regId)
   {
      mRegId = regId;
      // Each value goes through Uri.encode, so a '&' or '=' inside a label cannot split the form
      // into extra fields.
      String body = "regId=" + Uri.encode(regId) + "&label=" + Uri.encode(mLabel)
            + "&userId=" + Uri.encode(mUserId) + "&package=" + Uri.encode(mPackageName)
            + "&model=" + Uri.encode(mDeviceModel) + "&os=" + Uri.encode(mOsVersion);
      if (mLocation != null)
      {
         // Coordinates use Java's double-to-string form, so latitude 21.0285 is sent as 21.0285;
         // without a location both fields are left out.
         body += "&latitude=" + mLocation.getLatitude() + "&longitude=" + mLocation.getLongitude();
      }
      try
      {
         post(context, "/register", body);
      }
      catch (IOException | MHubException e)
      {
         Log.e(TAG, "register failed: " + e.getMessage());
         return false;
      }
      // Reached only when post returned normally; a failed post returns false above and leaves the
      // flag and the saved data as they were.
      GCMRegistrar.setRegisteredOnServer(context, true);
      saveCurrentDataToPrefs(context);
      return true;
   }

   /** Returns whether the server accepted the unregistration. */
   public static boolean unregister(Context context, String regId)
   {
      try
      {
         post(context, "/unregister", "regId=" + Uri.encode(regId));
      }
      catch (IOException | MHubException e)
      {
         Log.e(TAG, "unregister failed: " + e.getMessage());
         return false;
      }
      // The flag is cleared only after the server accepted; a refusal, such as for an unknown id,
      // keeps it.
      GCMRegistrar.setRegisteredOnServer(context, false);
      return true;
   }

   public void notifyMessageOpen(Context context, String messageId) throws IOException, MHubException
   {
      post(context, "/open", "regId=" + Uri.encode(mRegId) + "&messageId=" + Uri.encode(messageId));
   }

   public void saveCurrentDataToPrefs(Context context)
   {
      SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
      // Putting null into SharedPreferences removes the key, so this guard keeps a previously
      // saved REG_ID, while LABEL and USER_ID have no guard and are removed when null.
      if (mRegId != null)
      {
         editor.putString("REG_ID", mRegId);
      }
      editor.putString("LABEL", mLabel);
      editor.putString("USER_ID", mUserId);
      // Without a location the old coordinates stay saved; clearLocationPrefs is what removes
      // them.
      if (mLocation != null)
      {
         editor.putString("LATITUDE", String.valueOf(mLocation.getLatitude()));
         editor.putString("LONGITUDE", String.valueOf(mLocation.getLongitude()));
      }
      editor.commit();
   }

   public static void clearLocationPrefs(Context context)
   {
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove("LATITUDE").remove("LONGITUDE").commit();
   }

   private static void post(Context context, String path, String body) throws IOException, MHubException
   {
      String server;
      try
      {
         server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
               PackageManager.GET_META_DATA).metaData.getString(SERVER_URL_KEY);
      }
      catch (PackageManager.NameNotFoundException e)
      {
         // Wrapped so callers need only catch IOException and MHubException.
         throw new IOException(e);
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
      try
      {
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         OutputStream out = connection.getOutputStream();
         // The body goes out as UTF-8 bytes; getResponseCode then completes the request and waits
         // for the status.
         out.write(body.getBytes("UTF-8"));
         out.close();
         int status = connection.getResponseCode();
         // Any status other than 200 is a failure, so 201 or 204 also throw.
         if (status != HttpURLConnection.HTTP_OK)
         {
            throw new MHubException("MHub server answered " + status + " to " + path);
         }
      }
      finally
      {
         // Runs after both a normal return and a throw, releasing the connection either way.
         connection.disconnect();
      }
   }
}
