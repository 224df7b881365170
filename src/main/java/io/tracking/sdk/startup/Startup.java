package io.tracking.sdk.startup;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import app.attribution.InstallReferrerAttribution;
import app.attribution.StartupEvent;
import app.storage.prefs.PreferenceStore;

/**
 * What the SDK does once before its first connect: fetch or restore the install referrers and
 * measure how long getting ready took.
 */
public class Startup {
    /**
     * Read once, when release ends; a listener assigned later is never called, and only
     * getStartupDone shows startup is over.
     */
    public StartupListener listener;

    private final Context context;
    private final PreferenceStore prefs;
    private final AtomicBoolean startupDone = new AtomicBoolean(false);

    public Startup(Context context, PreferenceStore prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * Blocks while the referrers are fetched, so it runs off the main thread. The listener set at
     * the time it ends is told.
     */
    public void release() {
        InstallReferrerAttribution attribution = new InstallReferrerAttribution(context, prefs);
        // Blocks until both stores answer or give up.
        attribution.requestInstallReferrer();

        // Taken after the fetch, so fetch time counts. StringUtils.startTime must be set first;
        // left at 0, the duration is ms since the epoch.
        StartupEvent startupEvent = new StartupEvent(StringUtils.startTime, (new Date()).getTime());

        // Set before the listener is read, so a caller that finds it false can rely on the
        // listener being called.
        startupDone.set(true);
        // Read once, so the null check and the call see the same listener.
        StartupListener current = listener;
        if (current != null) {
            current.onComplete(attribution, startupEvent);
        }
    }

    public AtomicBoolean getStartupDone() {
        return startupDone;
    }

    public interface StartupListener {
        void onComplete(InstallReferrerAttribution attribution, StartupEvent startupEvent);
    }
}
