package com.android.installreferrer.api;

import android.content.Context;

import d.b.a.a.a;

/**
 * Stands in for the Play install referrer client, whose service (the Play Store's) this machine
 * lacks. It answers, within startConnection, the referrer given by giveReferrer: OK with it, or
 * SERVICE_UNAVAILABLE when none is given.
 */
public class InstallReferrerClient {
    public static final int OK = 0;
    public static final int SERVICE_UNAVAILABLE = 1;

    private static volatile ReferrerDetails given;

    private ReferrerDetails connected;

    private InstallReferrerClient() {
    }

    /**
     * The referrer the next connections answer; a null referrer means none.
     */
    public static void giveReferrer(String referrer, long clickTimestampSeconds, long installBeginTimestampSeconds) {
        given = referrer == null ? null : new ReferrerDetails(referrer, clickTimestampSeconds, installBeginTimestampSeconds);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(a listener) {
        connected = given;
        // Answered within the call in this stub, while the real client answers after binding the
        // Play Store's service.
        listener.onInstallReferrerSetupFinished(connected != null ? OK : SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() {
        if (connected == null) {
            throw new IllegalStateException("Not connected to the install referrer service");
        }
        return connected;
    }

    public void endConnection() {
        connected = null;
    }

    public static class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("A context is needed");
            }
            return new InstallReferrerClient();
        }
    }
}
