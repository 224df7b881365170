package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig (a config service, not rebuilt here).
 * There is no config server: it answers the values it holds, which a run or a test sets with
 * setDefaultsAsync, and "" for a key it lacks; fetchAndActivate fetches nothing new.
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "setConfigSettingsAsync minimumFetchInterval="
                + settings.getMinimumFetchIntervalInSeconds() + "s");
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        values.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Log.i(TAG, "setDefaultsAsync " + values.keySet());
        return Tasks.forResult(null);
    }

    /**
     * Nothing is fetched here, while Firebase Remote Config fetches from its server and gives true
     * when new values are activated.
     */
    public Task<Boolean> fetchAndActivate() {
        Log.i(TAG, "fetchAndActivate: no config server here, the values held stay active");
        return Tasks.forResult(false);
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
