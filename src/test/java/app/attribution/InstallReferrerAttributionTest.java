package app.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.storage.prefs.SharedPreferencesStore;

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

    private static void give(String play, String huawei) {
        com.android.installreferrer.api.InstallReferrerClient.giveReferrer(play, 100, 160);
        com.huawei.hms.ads.installreferrer.api.InstallReferrerClient.giveReferrer(huawei, 200, 260);
    }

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
        assertEquals(first, startAndProcess());

        // once the connect has carried them they are no longer added
        app.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE).edit().putBoolean("tenjinInstallReferrerSent", true).commit();
        assertTrue(startAndProcess().isEmpty());
    }

    @Test
    public void noReferrerGivenAddsNoneAndStoresNone() {
        give(null, null);
        Map<String, String> params = startAndProcess();
        assertNull(params.get("referrer"));
        assertNull(params.get("huawei_referrer"));
        assertFalse(prefs.contains("tenjinGoogleInstallReferrer"));
        assertFalse(prefs.contains("tenjinHuaweiInstallReferrer"));
    }
}
