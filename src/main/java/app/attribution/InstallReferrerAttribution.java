/*
 * Gathers install referrer data from the Play Store and Huawei sources and merges it into outgoing
 * request parameters. requestInstallReferrer either starts one fetch thread per source and waits
 * on both, or reloads earlier results from the preference store. Each fetch callback builds an
 * InstallReferrer, keeps it in a field and saves it. process later copies whichever referrers are
 * held into the parameter map. So it adds nothing unless requestInstallReferrer ran first, and
 * nothing at all once the sent flag is set in preferences.
 */
package app.attribution;

import android.content.Context;
import android.util.Log;

import app.referrer.params.AbstractMapProcessor;
import app.referrer.fetch.HuaweiReferrerFetcher;
import app.referrer.fetch.PlayReferrerFetcher;
import app.storage.prefs.PreferenceStore;
import app.tracker.sdk.util.InstallReferrer;

import java.util.Map;

public class InstallReferrerAttribution extends AbstractMapProcessor {
    private final Context context;
    private final PreferenceStore prefs;

    /**
     * Written by fetch callbacks or by restoreReferrers; null means no referrer from that source
     * is held, and process skips it.
     */
    private InstallReferrer playStoreReferral;
    private InstallReferrer huaweiReferral;

    public InstallReferrerAttribution(Context context, PreferenceStore prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * A stored value for either source counts, so one saved referrer is enough to skip fetching
     * both.
     */
    private Boolean hasStoredReferrer() {
        return prefs.contains("tenjinGoogleInstallReferrer") || prefs.contains("tenjinHuaweiInstallReferrer");
    }

    /**
     * Only a received referrer is recorded; a failure leaves huaweiReferral as it was.
     */
    private Thread createHuaweiReferrerThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("AttributionParams", "Request Huawei App Gallery install referrer");
                HuaweiReferrerFetcher referrer = new HuaweiReferrerFetcher(context);
                referrer.requestReferrer(new HuaweiReferrerFetcher.HuaweiReferrerListener() {
                    @Override
                    public void onReferrerReceived(String referral, long clickTimestamp, long installTimestamp) {
                        Log.d("AttributionParams", "Retrieved referral from Huawei App Gallery - " + referral);
                        InstallReferrerAttribution.this.onHuaweiReferrer(referral, clickTimestamp, installTimestamp);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        });
    }

    /**
     * Creates a thread that makes a request to fetch install referrer data.
     * @return thread that makes a request to fetch install referrer data.
     */
    private Thread createPlayStoreReferrerThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("AttributionParams", "Request PlayStore install referrer");
                PlayReferrerFetcher referrer = new PlayReferrerFetcher(context);
                referrer.requestReferrer(new PlayReferrerFetcher.PlayReferrerListener() {
                    @Override
                    public void onFailure() {
                        Log.d("AttributionParams", "No play store referral");
                    }

                    @Override
                    public void onReferrerReceived(String referral, long clickTimestamp, long installTimestamp) {
                        Log.d("AttributionParams", "Retrieved referral from Play Store - " + referral);
                        InstallReferrerAttribution.this.onPlayStoreReferrer(referral, clickTimestamp, installTimestamp);
                    }
                });
            }
        });
    }

    private void onHuaweiReferrer(String referral, long clickTimestamp, long installTimestamp) {
        this.huaweiReferral = new InstallReferrer(InstallReferrer.ReferrerSource.Huawei, referral, clickTimestamp, installTimestamp);
        this.huaweiReferral.save(this.prefs);
    }

    /**
     * Reads both sources back from the same preference store that save writes to, and is used
     * instead of fetching when hasStoredReferrer is true.
     */
    private void restoreReferrers() {
        this.playStoreReferral = InstallReferrer.fromPreferences(this.prefs, InstallReferrer.ReferrerSource.PlayStore);
        this.huaweiReferral = InstallReferrer.fromPreferences(this.prefs, InstallReferrer.ReferrerSource.Huawei);
    }

    /**
     * Handles results of fetching install referrer data.
     * @param referral Referrer that was received
     * @param clickTimestamp Referral click timestamp
     * @param installTimestamp Referral install timestamp
     */
    private void onPlayStoreReferrer(String referral, long clickTimestamp, long installTimestamp) {
        this.playStoreReferral = new InstallReferrer(InstallReferrer.ReferrerSource.PlayStore, referral, clickTimestamp, installTimestamp);
        this.playStoreReferral.save(this.prefs);
    }

    @Override
    public Map<String, String> process(Map<String, String> params) {
        // With the sent flag stored, the map is returned untouched and no referrer params are
        // added.
        if (this.isReferrerSent()) {
            return params;
        }
        // The map passed in is modified and returned; with neither referrer held it comes back
        // unchanged.
        if (this.playStoreReferral != null) {
            this.playStoreReferral.addParams(params);
        }
        if (this.huaweiReferral != null) {
            this.huaweiReferral.addParams(params);
        }

        return params;
    }

    /**
     * Fetches install referrer data on separate threads and waits for them,
     * or restores the stored referrers if there are any.
     */
    public void requestInstallReferrer() {

        if (!this.hasStoredReferrer()) {
            Thread playStoreReferrerThread = this.createPlayStoreReferrerThread();
            playStoreReferrerThread.start();

            Thread huaweiReferrerThread = this.createHuaweiReferrerThread();
            huaweiReferrerThread.start();

            // join blocks the caller until both threads end; whether the callbacks have fired by
            // then depends on the fetchers.
            try {
                playStoreReferrerThread.join();
                huaweiReferrerThread.join();
            } catch (Exception exception) {
                Log.e("AttributionParams", "Error retrieving referral data from play store, " + exception.getMessage());
            }
        } else {
            this.restoreReferrers();
        }
    }

    /**
     * Reads a flag kept in preferences; this class only reads it and never sets it.
     */
    public boolean isReferrerSent() {
        return prefs.getBoolean("tenjinInstallReferrerSent", false);
    }
}
