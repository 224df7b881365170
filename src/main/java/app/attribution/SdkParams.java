/*
 * Adds the SDK version string and a reference id, kept in preferences across runs, to each
 * parameter map it processes.
 */
package app.attribution;

import app.tracker.sdk.SdkInfo;
import app.referrer.params.AbstractMapProcessor;
import app.storage.prefs.PreferenceStore;

import java.util.Map;
import java.util.UUID;

public class SdkParams extends AbstractMapProcessor {

    private final PreferenceStore prefs;

    public SdkParams(PreferenceStore prefs) {
        this.prefs = prefs;
    }

    /**
     * Appends the build hash when present: a hash of abc yields 1.12.6-abc, while a null or empty
     * hash leaves 1.12.6.
     */
    public String getSdkVersion() {
        String version = "1.12.6";
        String hash = SdkInfo.version;

        if (hash != null && !hash.isEmpty()) {
            version = String.format("%s-%s", version, hash);
        }

        return version;
    }

    /**
     * Generates a random UUID on first use and stores it, so later calls return the same id.
     */
    private String getReferenceId() {
        String reference = this.prefs.getString("tenjinReferenceId", null);

        if (reference == null) {
            reference = UUID.randomUUID().toString();
            this.prefs.putString("tenjinReferenceId", reference);
        }

        return reference;
    }

    @Override
    public Map<String, String> process(Map<String, String> params) {
        params.put("sdk_version", getSdkVersion());
        params.put("tenjin_reference_id", getReferenceId());

        return params;
    }
}
