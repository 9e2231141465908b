/*
 * Checks that CrossPromotion.test sends two GETs carrying the query built by
 * Utils.getDefaultParams, by routing every https URL opened in the JVM to an in-memory connection
 * that records the URL and answers "{}". It also checks that ServiceHelper.get gives null when a
 * connection fails.
 */
package vn.wellano.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vn.wellano.sdk.utils.ServiceHelper;
import vn.wellano.sdk.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {

    /**
     * A thread-safe list, since requests may be recorded on threads other than the test's while it
     * polls.
     */
    private static final List<String> requested = new CopyOnWriteArrayList<>();

    @Test
    public void testSendsBothGetsWithTheDefaultParams() throws Exception {
        // Every https URL that Java opens from here on is answered here; no request leaves the machine.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                // The full URL, query included, is what the test compares.
                requested.add(url.toString());
                return new HttpURLConnection(url) {
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                    @Override public InputStream getInputStream() {
                        return new ByteArrayInputStream("{}".getBytes());
                    }
                };
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        String params = Utils.getDefaultParams(context);
        assertTrue(params, params.startsWith("package=vn.wellano.choica&version=1.0&model="));
        assertTrue(params, params.contains("&os=") && !params.endsWith("&"));

        CrossPromotion.test(context);

        List<String> expected = new ArrayList<>();
        expected.add("https://api.promo.example/GET/ads/CPMobileSettings?" + params);
        expected.add("https://api.promo.example/GET/ads/CPMobileData?type=2&username=testuser&" + params);
        // Polls every 50 ms for up to 100 rounds, about five seconds, until both URLs have been
        // requested.
        for (int i = 0; i < 100 && !requested.containsAll(expected); i++) {
            Thread.sleep(50);
        }
        // The later http GET to port 1 is not captured: the factory returns null for every
        // protocol but https, so Java's default handler opens it.
        assertTrue(requested.toString(), requested.containsAll(expected));
        // a failed GET is logged and gives null
        assertNull(ServiceHelper.get("http://localhost:1/", ""));
    }
}
