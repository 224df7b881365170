/*
 * Drives the tracking SDK through its public calls against a local TrackingServer and checks the
 * requests that server records. The checks cover the connect's startup and referrer params, queued
 * and repeated events, purchase filtering, ad-impression revenue fields, deeplink answers,
 * conversion values, the store choice and opt-in or opt-out. Before each test, setUp points the
 * SDK's base-host property at the server and feeds both install-referrer clients; tearDown
 * restores the host. Requests reach the server asynchronously, so the tests wait through
 * SdkTestSupport's await. Before asserting that something was not sent, they call settle.
 */
package io.tracking.sdk;

import static io.tracking.sdk.SdkTestSupport.at;
import static io.tracking.sdk.SdkTestSupport.await;
import static io.tracking.sdk.SdkTestSupport.connected;
import static io.tracking.sdk.SdkTestSupport.events;
import static io.tracking.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.config.ConfigKeys;

import io.tracking.server.TrackingServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** TrackingSdk as the game calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingSdkTest {
    /**
     * Read when the test instance is built, before setUp overrides the property, so tearDown can
     * put back the host that was set outside the test.
     */
    private final String hostSetting = System.getProperty(ConfigKeys.baseHostKey);
    private TrackingServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test begins as a new process of the same install.
        SdkTestSupport.newProcess();
        server = TrackingServer.start();
        System.setProperty(ConfigKeys.baseHostKey, server.baseUrl());
        // The Google Play referrer client hands back this referrer with click time 1000 and
        // install-begin time 1060. The first test expects these verbatim as referrer,
        // referrer_click_ts and install_begin_ts. The Huawei client below gives no referrer.
        com.android.installreferrer.api.InstallReferrerClient.giveReferrer("utm_source=ads_net", 1000, 1060);
        com.huawei.hms.ads.installreferrer.api.InstallReferrerClient.giveReferrer(null, 0, 0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.setProperty(ConfigKeys.baseHostKey, hostSetting);
        server.stop();
    }

    /**
     * Gets the SDK, connects, and fails the test if the connected flag is never set within await's
     * wait.
     */
    private TrackingSdk connectedSdk() throws Exception {
        TrackingSdk sdk = TrackingSdk.getInstance(app, "api-key");
        sdk.connect();
        assertTrue(await(SdkTestSupport::connected));
        return sdk;
    }

    @Test
    public void connectCarriesStartupParamsAndMarksReferrerSent() throws Exception {
        connectedSdk();
        // The connect is the first request the server records.
        TrackingServer.Request connect = server.requests().get(0);
        assertEquals("/v0/event", connect.path);
        for (String key : new String[] {"session_id", "sent_at", "sdk_version", "tenjin_reference_id", "bundle_id", "os_version"}) {
            assertTrue(key, connect.params.containsKey(key));
        }
        assertEquals("utm_source=ads_net", connect.params.get("referrer"));
        assertEquals("1000", connect.params.get("referrer_click_ts"));
        assertEquals("1060", connect.params.get("install_begin_ts"));
        // After the connect, the install preferences record that the referrer was sent.
        assertTrue(app.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE).getBoolean("tenjinInstallReferrerSent", false));
    }

    @Test
    public void eventsQueuedBeforeConnectAreSentAfterItAndRepeatsDropped() throws Exception {
        // No connect is called here, yet the event is expected to reach the server, after the
        // request that events(server, null) returns.
        TrackingSdk sdk = TrackingSdk.getInstance(app, "api-key");
        sdk.trackEvent("tap");
        assertTrue(await(() -> events(server, "tap").size() == 1));
        List<TrackingServer.Request> all = server.requests();
        assertTrue(all.indexOf(events(server, null).get(0)) < all.indexOf(events(server, "tap").get(0)));

        // The same name with the same value twice in a row is sent once; the integer 3 arrives as
        // the string "3".
        sdk.trackEventValue("score", "12");
        sdk.trackEventValue("score", "12");
        sdk.trackEventIntValue("lvl", 3);
        assertTrue(await(() -> events(server, "score").size() + events(server, "lvl").size() == 2));
        // settle gives a late duplicate time to arrive, so a count of one means it was dropped,
        // not merely slow.
        settle();
        assertEquals(1, events(server, "score").size());
        assertEquals("12", events(server, "score").get(0).params.get("value"));
        assertEquals("3", events(server, "lvl").get(0).params.get("value"));
        assertEquals(1, events(server, "tap").size());
        assertEquals(1, events(server, null).size());
    }

    @Test
    public void purchasesWithWhitelistedCurrencyArePosted() throws Exception {
        TrackingSdk sdk = connectedSdk();
        ShadowLog.clear();
        // Of these four, the ABC currency and the zero quantity are expected not to be posted, and
        // each logs a "purchase was not sent" warning. The two USD purchases with quantity 1 reach
        // /v0/purchase.
        sdk.trackPurchase("sku1", "USD", 1, 0.99);
        sdk.trackPurchase("sku1", "ABC", 1, 0.99);
        sdk.trackPurchase("sku1", "USD", 0, 0.99);
        sdk.trackPurchaseData("sku1", "USD", 1, 0.99, "rcpt+/=", "sig=");
        assertTrue(await(() -> at(server, "/v0/purchase").size() == 2));
        settle();
        List<TrackingServer.Request> purchases = at(server, "/v0/purchase");
        assertEquals(2, purchases.size());
        // The two posts are told apart by whether a receipt is present, not by their position.
        Map<String, String> plain = purchases.get(0).params.containsKey("receipt") ? purchases.get(1).params : purchases.get(0).params;
        Map<String, String> data = purchases.get(0).params.containsKey("receipt") ? purchases.get(0).params : purchases.get(1).params;
        assertEquals("sku1", plain.get("product_id"));
        assertEquals("USD", plain.get("currency"));
        assertEquals("1", plain.get("quantity"));
        assertEquals("0.99", plain.get("price"));
        // Receipt and signature are expected URL-encoded, so +, / and = come through as percent
        // escapes.
        assertEquals(URLEncoder.encode("rcpt+/=", "UTF-8"), data.get("receipt"));
        assertEquals(URLEncoder.encode("sig=", "UTF-8"), data.get("signature"));
        int warnings = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TenjinSDK")) {
            warnings += item.msg.contains("purchase was not sent") ? 1 : 0;
        }
        assertEquals(2, warnings);
    }

    @Test
    public void adImpressionsPostRevenueFields() throws Exception {
        TrackingSdk sdk = TrackingSdk.getInstance(app, "api-key");
        // a locale whose decimal separator is a comma
        Locale locale = Locale.getDefault();
        // Germany's default number format writes a comma, yet the decimal fields below are still
        // expected with a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 0.0025 is expected as micro 2500 (0.0025 × 1,000,000) and as decimal ".0025" with no
            // leading zero. The MoPub impression's 1.5 is expected as 1500000 and "1.5". Both
            // networks' fields go under mopub[...] keys.
            sdk.trackAdImpression("applovin", new JSONObject().put("publisher_revenue", 0.0025).put("ad_unit_id", "u1"));
            sdk.trackMopubImpression(new JSONObject().put("id", 42).put("publisher_revenue", 1.5));
            assertTrue(await(() -> at(server, "/v0/ad_impression").size() == 2));
        } finally {
            Locale.setDefault(locale);
        }
        Map<String, String> applovin = null;
        Map<String, String> mopub = null;
        // The two impressions are picked out by ad_revenue_network rather than by position.
        for (TrackingServer.Request r : at(server, "/v0/ad_impression")) {
            if ("applovin".equals(r.params.get("ad_revenue_network"))) {
                applovin = r.params;
            } else if ("mopub".equals(r.params.get("ad_revenue_network"))) {
                mopub = r.params;
            }
        }
        assertEquals(".0025", applovin.get("mopub[publisher_revenue_decimal]"));
        assertEquals("2500", applovin.get("mopub[publisher_revenue_micro]"));
        assertEquals("u1", applovin.get("mopub[ad_unit_id]"));
        assertEquals("1500000", mopub.get("mopub[publisher_revenue_micro]"));
        assertEquals("1.5", mopub.get("mopub[publisher_revenue_decimal]"));
    }

    @Test
    public void deeplinkAnswersOnMainThreadAndFirstLaunchOnlyOnce() throws Exception {
        final List<Object[]> results = new ArrayList<Object[]>();
        // Each answer records clicked, first-launch, the data map, and whether it ran on the main
        // looper.
        DeeplinkCallback callback = (clicked, firstLaunch, data) ->
                results.add(new Object[] {clicked, firstLaunch, data, Looper.myLooper() == Looper.getMainLooper()});
        connectedSdk().getDeeplink(callback);
        assertTrue(await(() -> results.size() == 1));
        assertEquals(true, results.get(0)[0]);
        assertEquals(true, results.get(0)[1]);
        // ad_network comes from the utm_source of the referrer given in setUp.
        assertEquals("ads_net", ((Map<?, ?>) results.get(0)[2]).get("ad_network"));
        assertEquals(true, results.get(0)[3]);

        // the next launch: a new process, the same install
        SdkTestSupport.newProcess();
        // A new instance in the new process still reports the deeplink as clicked, but no longer
        // as a first launch.
        TrackingSdk.getInstance(app, "api-key").getDeeplink(callback);
        assertTrue(await(() -> results.size() == 2));
        assertEquals(true, results.get(1)[0]);
        assertEquals(false, results.get(1)[1]);
    }

    @Test
    public void conversionValueQueuedUntilConnectIsPosted() throws Exception {
        // The update is sent with no earlier connect; it is still posted, and the SDK ends up
        // connected.
        TrackingSdk.getInstance(app, "api-key").updateConversionValue(5);
        assertTrue(await(() -> at(server, "/v0/conversion-values").size() == 1));
        assertEquals("5", at(server, "/v0/conversion-values").get(0).params.get("conversion_value"));
        assertTrue(connected());

        // an update that fails on the network is sent as an update after the next connect
        System.setProperty(ConfigKeys.baseHostKey, hostSetting);
        TrackingSdk sdk = TrackingSdk.getInstance(app, "api-key");
        sdk.updateConversionValue(6);
        // The failed update is kept in the private pendingEvents map, read here by reflection; one
        // entry means it is waiting.
        assertTrue(await(() -> ((Map<?, ?>) SdkTestSupport.field(sdk, "pendingEvents")).size() == 1));
        // Pointing back at the server, clearing the static connected flag and removing the
        // recorded connect time lets the connect below go out as a new one.
        System.setProperty(ConfigKeys.baseHostKey, server.baseUrl());
        ((AtomicBoolean) SdkTestSupport.getStatic("connected")).set(false);
        ((Map<?, ?>) SdkTestSupport.field(sdk, "lastSentTimes")).remove("connect");
        sdk.connect();
        // The held update is posted as the second conversion value, 6.
        assertTrue(await(() -> at(server, "/v0/conversion-values").size() == 2));
        assertEquals("6", at(server, "/v0/conversion-values").get(1).params.get("conversion_value"));
        settle();
        // It does not also go out as an event named requestConversionUpdate.6.
        assertTrue(events(server, "requestConversionUpdate.6").isEmpty());
    }

    @Test
    public void storeIsKeptAndOptChoiceShapesLaterRequests() throws Exception {
        TrackingSdk sdk = TrackingSdk.getInstance(app, "api-key");
        sdk.setStore(TrackingSdk.Store.googleplay);
        // Reading back through the static getter gives the same enum constant that was set.
        assertSame(TrackingSdk.Store.googleplay, TrackingSdk.getStore());

        // a deeplink with a malformed escape
        sdk.connectWithOptions("app://x?y=%zz", "OptOut");
        assertTrue(await(SdkTestSupport::connected));
        // The opt-out choice shows as opt_out=true on the connect.
        assertEquals("true", events(server, null).get(0).params.get("opt_out"));
        // The deeplink is encoded as given, the % of %zz becoming %25.
        assertEquals("app%3A%2F%2Fx%3Fy%3D%25zz", events(server, null).get(0).params.get("deeplink_url"));

        // After optIn, later events carry opt_in=true and no opt_out.
        sdk.optIn();
        sdk.trackEvent("tap");
        assertTrue(await(() -> events(server, "tap").size() == 1));
        assertEquals("true", events(server, "tap").get(0).params.get("opt_in"));
        assertNull(events(server, "tap").get(0).params.get("opt_out"));
    }
}
