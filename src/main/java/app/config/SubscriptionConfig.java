/*
 * Keeps SDK settings in a map, filled with defaults and then with overrides, and hands out the
 * Boolean ones by key.
 */
package app.config;

import app.tracker.sdk.util.StringUtils;

import java.util.HashMap;

public class SubscriptionConfig {
    private static final Boolean trueValue = true;
    private static final Boolean falseValue = false;

    private HashMap<String, Object> settings;

    /**
     * Defaults must be in place before overrides run so the overrides replace them.
     */
    public SubscriptionConfig() {
        this.settings = new HashMap<>();
        this.putDefaults();
        this.applyEnvOverrides();
    }

    private void putDefaults() {
        settings.put(ConfigKeys.mopubIlrdKey, false);
        settings.put(ConfigKeys.subscriptionFlagKey, false);
        settings.put(ConfigKeys.subscriptionHostKey, "https://subscription-server.staging.vendor.example");
        settings.put(ConfigKeys.subscriptionEndpointKey, "subscriptions");
        settings.put(ConfigKeys.baseHostKey, "https://track.vendor.example");
    }

    private void applyEnvOverrides() {
        if (trueValue || !StringUtils.isNullOrEmpty(System.getenv(ConfigKeys.mopubIlrdKey))) {
            settings.put(ConfigKeys.mopubIlrdKey, trueValue);
        }
        if (falseValue || !StringUtils.isNullOrEmpty(System.getenv(ConfigKeys.subscriptionFlagKey))) {
            settings.put(ConfigKeys.subscriptionFlagKey, falseValue);
        }
    }

    /**
     * Returns null for an unknown key and for non-Boolean entries such as the host and endpoint
     * strings.
     */
    public Boolean getBoolean(String key) {
        Object value = this.settings.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return null;
    }
}
