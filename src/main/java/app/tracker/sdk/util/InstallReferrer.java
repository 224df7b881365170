/*
 * Carries one store's install referrer between the fetch, the preferences and the request params.
 * save writes it as a JSON object with referrer, click_ts and install_ts. fromPreferences reads
 * that object back, and addParams writes it under the source's own param names. Each source has
 * its own key and param names, so the two sources' values do not overwrite each other.
 */
package app.tracker.sdk.util;

import app.storage.prefs.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * An install referrer from one store, with its click and install-begin times in seconds. It is
 * saved as one JSON string under its source's preference key, the key the attribution checks to
 * skip fetching.
 */
public class InstallReferrer {
    /**
     * Each constant binds a preference key to the three param names its referrer uses; for
     * PlayStore the click and install times go to referrer_click_ts and install_begin_ts.
     */
    public enum ReferrerSource {
        PlayStore("tenjinGoogleInstallReferrer", "referrer", "referrer_click_ts", "install_begin_ts"),
        Huawei("tenjinHuaweiInstallReferrer", "huawei_referrer", "huawei_referrer_click_ts", "huawei_install_begin_ts");

        private final String prefKey;
        private final String referrerParam;
        private final String clickParam;
        private final String installParam;

        ReferrerSource(String prefKey, String referrerParam, String clickParam, String installParam) {
            this.prefKey = prefKey;
            this.referrerParam = referrerParam;
            this.clickParam = clickParam;
            this.installParam = installParam;
        }
    }

    private final ReferrerSource source;
    private final String referrer;
    private final long clickTimestamp;
    private final long installTimestamp;

    public InstallReferrer(ReferrerSource source, String referrer, long clickTimestamp, long installTimestamp) {
        this.source = source;
        this.referrer = referrer;
        this.clickTimestamp = clickTimestamp;
        this.installTimestamp = installTimestamp;
    }

    public void save(PreferenceStore prefs) {
        try {
            JSONObject json = new JSONObject();
            // A null referrer is stored as an empty string, so it comes back as "" rather than
            // null.
            json.put("referrer", referrer == null ? "" : referrer);
            json.put("click_ts", clickTimestamp);
            json.put("install_ts", installTimestamp);
            prefs.putString(source.prefKey, json.toString());
        } catch (JSONException e) {
            // On a JSON failure nothing is written, and any earlier saved value stays.
            e.printStackTrace();
        }
    }

    /**
     * The referrer saved for the source, or null when none was saved or it cannot be read.
     */
    public static InstallReferrer fromPreferences(PreferenceStore prefs, ReferrerSource source) {
        String saved = prefs.getString(source.prefKey, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            // All three keys are required; if any one is missing, a JSONException is thrown and
            // null is returned.
            return new InstallReferrer(source, json.getString("referrer"), json.getLong("click_ts"), json.getLong("install_ts"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void addParams(Map<String, String> params) {
        // Times go out as decimal seconds; a click at 100 gives referrer_click_ts "100". The
        // referrer is put even when it is null.
        params.put(source.referrerParam, referrer);
        params.put(source.clickParam, String.valueOf(clickTimestamp));
        params.put(source.installParam, String.valueOf(installTimestamp));
    }
}
