/*
 * Stand-in for the GCM client on the device: Google's push service is a host that can't be had
 * here. It keeps just what the app asks of it in SharedPreferences: the registration id, which
 * register() assigns anew, and the "registered on server" flag with its lifespan.
 */
package com.google.android.mgcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS_NAME = "com.google.android.mgcm";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Every device here can take pushes. */
    public static void checkDevice(Context context) {
    }

    /** The stand-in needs nothing of the manifest. */
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString("regId", UUID.randomUUID().toString()).commit();
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove("regId").commit();
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static void setRegisterOnServerLifespan(Context context, long lifespan) {
        prefs(context).edit().putLong("onServerLifespan", lifespan).commit();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        SharedPreferences prefs = prefs(context);
        long expiration = System.currentTimeMillis() + prefs.getLong("onServerLifespan", 0);
        prefs.edit().putBoolean("onServer", flag).putLong("onServerExpiration", expiration).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean("onServer", false)
                && System.currentTimeMillis() < prefs.getLong("onServerExpiration", 0);
    }

    public static void onDestroy(Context context) {
    }
}
