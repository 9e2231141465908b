package vn.wellano.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class Utils {

    /** The app's package and version and the device's model and OS version, as URL-encoded pairs joined by '&'. */
    public static String getDefaultParams(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the running app's own package is always installed
        }
        return "package=" + Uri.encode(context.getPackageName())
                + "&version=" + Uri.encode(version)
                + "&model=" + Uri.encode(Build.MODEL)
                + "&os=" + Uri.encode(Build.VERSION.RELEASE);
    }
}
