/*
 * Runs MHubServerUtilities.register off the main thread with the context and GCM id given at
 * construction, then calls the listener back on the main thread.
 */
package vn.zalvonor.mhub;

import android.content.Context;
import android.os.AsyncTask;

/** Registers a GCM id on the MHub server in the background, then tells its listener. */
public class MHubRegisterTask extends AsyncTask<Void, Void, Boolean>
{
   public interface RegTaskCompleteListener
   {
      void onTaskComplete();
   }

   private final RegTaskCompleteListener mListener;
   private final Context mContext;
   private final String mRegId;
   private final MHubServerUtilities mServerData;

   public MHubRegisterTask(RegTaskCompleteListener listener, Context context, String regId,
         MHubServerUtilities serverData)
   {
      mListener = listener;
      mContext = context;
      mRegId = regId;
      mServerData = serverData;
   }

   @Override
   protected Boolean doInBackground(Void... params)
   {
      return mServerData.register(mContext, mRegId);
   }

   @Override
   protected void onPostExecute(Boolean registered)
   {
      // The Boolean result is ignored, so the listener is called after a failed registration as
      // well as after a successful one.
      mListener.onTaskComplete();
   }
}
