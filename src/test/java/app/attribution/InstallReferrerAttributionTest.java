/*
 * Robolectric tests of the install referrer path. Both store clients are told what to answer, an
 * InstallReferrerAttribution fetches and stores the referrers, and process shows which params a
 * start adds. One test checks that a later start uses the saved values and that the sent flag
 * stops them. Another checks that fetchers whose reads keep failing tell the listener once and
 * drop their client. The last checks that no referrer saves nothing.
 */
package app.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.referrer.fetch.HuaweiReferrerFetcher;
import app.referrer.fetch.PlayReferrerFetcher;
import app.storage.prefs.SharedPreferencesStore;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install referrers: fetched from both stores and stored, restored on a later start. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerAttributionTest {
    private Application app;
    private SharedPreferencesStore prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new SharedPreferencesStore(app);
    }

    /**
     * The Play client answers with click 100 and install-begin 160, the second store's client with
     * 200 and 260, so each assertion can tell the two stores apart.
     */
    private static void give(String play, String huawei) {
        com.android.installreferrer.api.InstallReferrerClient.giveReferrer(play, 100, 160);
        com.huawei.hms.ads.installreferrer.api.InstallReferrerClient.giveReferrer(huawei, 200, 260);
    }

    /**
     * Runs a full start on the shared prefs and returns what process adds to an empty map, so
     * everything in the result came from the attribution.
     */
    private Map<String, String> startAndProcess() {
        InstallReferrerAttribution attribution = new InstallReferrerAttribution(app, prefs);
        attribution.requestInstallReferrer();
        return attribution.process(new HashMap<String, String>());
    }

    @Test
    public void referrersAreFetchedStoredAndRestoredOnTheNextStart() {
        give("utm_source=ads_net", "utm_source=hw_net");
        Map<String, String> first = startAndProcess();
        assertEquals("utm_source=ads_net", first.get("referrer"));
        assertEquals("100", first.get("referrer_click_ts"));
        assertEquals("160", first.get("install_begin_ts"));
        assertEquals("utm_source=hw_net", first.get("huawei_referrer"));
        assertEquals("200", first.get("huawei_referrer_click_ts"));
        assertEquals("260", first.get("huawei_install_begin_ts"));

        // the next start restores them rather than asking the stores again
        give("utm_source=other", null);
        // The stores now answer differently and the second not at all, so equal params show the
        // saved values were used.
        assertEquals(first, startAndProcess());

        // once the connect has carried them they are no longer added
        app.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE).edit().putBoolean("tenjinInstallReferrerSent", true).commit();
        // The sent flag is written straight into the install preferences file; after that, a start
        // adds nothing.
        assertTrue(startAndProcess().isEmpty());
    }

    /** Counts failures; throws on each referrer, so every read fails and is retried. */
    private static class FailingListener implements PlayReferrerFetcher.PlayReferrerListener, HuaweiReferrerFetcher.HuaweiReferrerListener {
        /**
         * Counted per listener; each fetcher test expects exactly one call once retries are used
         * up.
         */
        int failures;

        @Override
        public void onFailure() {
            failures++;
        }

        @Override
        public void onReferrerReceived(String referrer, long clickTime, long installBeginTime) {
            throw new IllegalStateException("not read");
        }
    }

    /**
     * Reads the fetcher's private client field by reflection; the test takes null as the sign the
     * client was ended.
     */
    private static Object client(Object fetcher) throws Exception {
        Field f = fetcher.getClass().getDeclaredField("client");
        f.setAccessible(true);
        return f.get(fetcher);
    }

    @Test
    public void fetchersThatRunOutOfRetriesEndTheClientAndTellTheListener() throws Exception {
        give("utm_source=ads_net", "utm_source=hw_net");
        FailingListener playListener = new FailingListener();
        PlayReferrerFetcher play = new PlayReferrerFetcher(app);
        play.requestReferrer(playListener);
        // One failure, not one per try: the listener hears only when retries run out.
        assertEquals(1, playListener.failures);
        assertNull(client(play));

        FailingListener huaweiListener = new FailingListener();
        HuaweiReferrerFetcher huawei = new HuaweiReferrerFetcher(app);
        huawei.requestReferrer(huaweiListener);
        assertEquals(1, huaweiListener.failures);
        assertNull(client(huawei));
    }

    @Test
    public void noReferrerGivenAddsNoneAndStoresNone() {
        give(null, null);
        Map<String, String> params = startAndProcess();
        assertNull(params.get("referrer"));
        assertNull(params.get("huawei_referrer"));
        // Neither preference key may exist, not even holding an empty referrer.
        assertFalse(prefs.contains("tenjinGoogleInstallReferrer"));
        assertFalse(prefs.contains("tenjinHuaweiInstallReferrer"));
    }
}
