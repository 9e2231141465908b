/*
 * Sends one HTTP GET and reads the whole response body into memory as UTF-8 text; any IOException
 * is logged under TAG and becomes a null result.
 */
package vn.wellano.sdk.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServiceHelper {

    public static final String TAG = "ServiceHelper";

    /** GETs url + params and returns the response body, or null after logging a failure. */
    public static String get(String url, String params) {
        HttpURLConnection connection = null;
        try {
            // url and params are joined with nothing between them, so the caller supplies any '?'
            // or '&'; a malformed result throws MalformedURLException, an IOException, and gives
            // null.
            connection = (HttpURLConnection) new URL(url + params).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads up to 4096 bytes at a time until read returns -1, writing only the n bytes
            // actually read.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
