/*
 * Sends two GET requests, for cross-promotion settings and data, on a new thread, with the default
 * parameters appended.
 */
package vn.wellano.sdk;

import android.content.Context;

import vn.wellano.sdk.utils.ServiceHelper;
import vn.wellano.sdk.utils.Utils;

public class CrossPromotion {
    public static void test(final Context context) {
        // The separate thread keeps the network calls off the caller's thread; the responses are
        // discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceHelper.get("https://api.promo.example/GET/ads/CPMobileSettings?", Utils.getDefaultParams(context));
                ServiceHelper.get("https://api.promo.example/GET/ads/CPMobileData?", "type=2&username=testuser&" + Utils.getDefaultParams(context));
            }
        }).start();
    }
}
