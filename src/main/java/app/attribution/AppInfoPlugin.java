/*
 * Writes the package name, app version, platform, OS release and API level, device maker and
 * model, and the default locale's language, country and time zone into the params map in place,
 * then returns that same map. Keys already present are overwritten.
 */
package app.attribution;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.referrer.params.AbstractMapProcessor;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Adds the app's and the device's info to every request's params.
 */
public class AppInfoPlugin extends AbstractMapProcessor {
    private final Context context;

    public AppInfoPlugin(Context context) {
        // Only the application context is held, so an activity passed in is not kept alive by the
        // plugin.
        this.context = context.getApplicationContext();
    }

    @Override
    public Map<String, String> process(Map<String, String> params) {
        String packageName = context.getPackageName();
        params.put("bundle_id", packageName);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // A null versionName, like a failed lookup, adds nothing and leaves any app_version
            // already in the map as it was.
            if (info.versionName != null) {
                params.put("app_version", info.versionName);
            }
        } catch (Exception e) {
            // Without package info the version is left out.
        }
        params.put("platform", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("os_api_level", String.valueOf(Build.VERSION.SDK_INT));
        params.put("device_manufacturer", Build.MANUFACTURER);
        params.put("device_model", Build.MODEL);
        Locale locale = Locale.getDefault();
        params.put("language", locale.getLanguage());
        params.put("country", locale.getCountry());
        params.put("timezone", TimeZone.getDefault().getID());
        return params;
    }
}
