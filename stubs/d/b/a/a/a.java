package d.b.a.a;

/**
 * Stands in for the Play install referrer client's state listener, under the name the Play
 * referrer fetcher loads. The client calls it back when a connection is set up or lost.
 */
public interface a {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
