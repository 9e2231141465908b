/*
 * Drives MHubRegistrar against an MHubServer on a free local port, whose address is written into
 * the app's manifest meta-data so MHubServerUtilities posts there. Each test starts MainActivity
 * afresh after clearing the registrar singleton, runs AsyncTask work inline, and idles the main
 * looper so callbacks and broadcasts arrive before the assertions.
 */
package vn.zalvonor.mhub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.mgcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.util.Map;

import mhubserver.MHubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vn.wellano.choica.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MHubRegistrarTest {

    private MHubServer server;
    private Activity activity;
    private MHubRegistrar mhub;

    /** The registrar is a process-wide singleton; each test starts the app anew. */
    public static void resetSingleton() throws Exception {
        // The singleton sits in a private static field, so reflection is used to set it to null.
        Field singleton = MHubRegistrar.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    @Before
    public void startAppAgainstServer() throws Exception {
        resetSingleton();
        // Port 0 lets the system choose a free port, read back through getPort.
        server = new MHubServer(0);
        Context app = RuntimeEnvironment.getApplication();
        // Adds the server URL under SERVER_URL_KEY to the package's meta-data, where post looks it
        // up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(MHubServerUtilities.SERVER_URL_KEY,
                        "http://localhost:" + server.getPort());
        // AsyncTask background work then runs inline on the calling thread; only the post-execute
        // callbacks still wait for the main looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The start calls register(false) once, which gets the GCM id.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mhub = MHubRegistrar.getInstance(activity);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        resetSingleton();
    }

    private String regId() {
        return GCMRegistrar.getRegistrationId(activity);
    }

    private void registerOnServer() {
        mhub.register(false);
        // Idling delivers the task's completion callback on the main thread.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void registerWithoutLocationPostsTheGcmIdWithTheLabel() {
        // Start-up has given a GCM id yet posted nothing, so the register call below is the one
        // that reaches the server.
        assertFalse(regId().isEmpty());
        assertTrue(server.registered.isEmpty());

        registerOnServer();

        // The server keeps each registration as its decoded form fields, keyed by id.
        Map<String, String> posted = server.registered.get(regId());
        assertEquals("MHub Sample", posted.get("label"));
        assertFalse(posted.containsKey("latitude"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(activity));
        assertEquals(regId(), activity.getSharedPreferences("vn.zalvonor.mhub.data", Context.MODE_PRIVATE)
                .getString("REG_ID", ""));
    }

    private static Location fix(String provider, double latitude, double longitude, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void registerWithLocationWaitsForAFixOrTakesTheNewestLastOne() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With providers enabled but no cached location, nothing is posted until a location update
        // arrives.
        mhub.register(true);
        shadowOf(getMainLooper()).idle();
        assertTrue(server.registered.isEmpty());

        // The GPS update at time 1000 lets registration go ahead, posting 21.0285 and 105.8542 as
        // text.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 21.0285, 105.8542, 1000));
        shadowOf(getMainLooper()).idle();

        Map<String, String> posted = server.registered.get(regId());
        assertEquals("21.0285", posted.get("latitude"));
        assertEquals("105.8542", posted.get("longitude"));

        // with last known fixes it registers at once, with the newest
        GCMRegistrar.setRegisteredOnServer(activity, false);
        // This network location at time 2000 is newer than the GPS one at 1000, so register(true)
        // posts it at once and the latitude becomes 10.7769.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 10.7769, 106.7009, 2000));
        mhub.register(true);
        shadowOf(getMainLooper()).idle();
        assertEquals("10.7769", server.registered.get(regId()).get("latitude"));
    }

    @Test
    public void unRegisterDropsTheGcmIdOnlyWhenTheServerAccepts() {
        String id = regId();
        // not on the server yet: it refuses, and the GCM id stays
        mhub.unRegister();
        shadowOf(getMainLooper()).idle();
        // The server answers 404 for an id it does not hold, so unregistration fails and the GCM
        // id is kept.
        assertEquals(id, regId());

        registerOnServer();
        mhub.unRegister();
        shadowOf(getMainLooper()).idle();
        // Once the server accepted, the GCM id is gone and reads back as the empty default.
        assertEquals("", regId());
        assertFalse(server.registered.containsKey(id));
        assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
    }

    @Test
    public void notificationIntentReportsTheOpenAndOpensTheUrl() {
        registerOnServer();
        // Drops activities started during setup, so the next check sees only what handleIntent
        // starts.
        shadowOf(activity).clearNextStartedActivities();

        mhub.handleIntent(new Intent().putExtra("url", "https://choica.example/news"));
        shadowOf(getMainLooper()).idle();
        // Without message_id nothing is reported and no activity starts, even though a url is
        // present.
        assertTrue(server.opened.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        mhub.handleIntent(new Intent().putExtra("message_id", "m-7").putExtra("url", "https://choica.example/news"));
        shadowOf(getMainLooper()).idle();
        // Recorded only because the server accepts /open for a registered id, hence the
        // registerOnServer call first.
        assertEquals("m-7", server.opened.get(0));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://choica.example/news"), view.getData());
    }

    @Test
    public void intentServiceBroadcastsAndTheReceiverClearsServiceRunning() {
        mhub.registerMHubRegisterReceiver();
        // Set by hand so the test can see the receiver clear it.
        mhub.mServiceRunning = true;
        Intent intent = new Intent(activity, MHubIntentService.class)
                .putExtra("REG_ID", regId()).putExtra("REG_TASK", true);

        // Runs onHandleIntent synchronously, which registers the id and broadcasts
        // REGISTRATION_PROCESSED; the idle then delivers that broadcast.
        Robolectric.buildIntentService(MHubIntentService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();

        assertTrue(server.registered.containsKey(regId()));
        assertFalse(mhub.mServiceRunning);
    }

    @Test
    public void onDestroyUnregistersTheReceiverAndLocationUpdates() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled and no cached location, register(true) leaves a pending GPS update
        // request, checked below.
        mhub.register(true);
        mhub.registerMHubRegisterReceiver();
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        mhub.onDestroy();

        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
