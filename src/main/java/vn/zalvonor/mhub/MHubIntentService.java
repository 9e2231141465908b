package vn.zalvonor.mhub;

import android.app.IntentService;
import android.content.Intent;

/** Registers (REG_TASK true) or unregisters (false) REG_ID on the MHub server, then broadcasts that it is done. */
public class MHubIntentService extends IntentService
{
   public MHubIntentService()
   {
      super("MHubIntentService");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String regId = intent.getStringExtra("REG_ID");
      boolean bRegTask = intent.getBooleanExtra("REG_TASK", true);
      if (bRegTask)
      {
         MHubRegistrar.mServerData.register(this, regId);
      }
      else
      {
         MHubServerUtilities.unregister(this, regId);
      }
      Intent processed = new Intent("vn.zalvonor.mhub.intent.action.REGISTRATION_PROCESSED");
      processed.putExtra("REG_TASK", bRegTask);
      sendBroadcast(processed);
   }
}
