/*
 * Tests TrackingSdk's private rules by calling them through SdkTestSupport on a new instance in
 * each test. It covers the throttle windows of isThrottled, duplicate refusal in the queue
 * methods, the encoding normalizeUrl settles on, and how handleReferrer turns a server answer into
 * a callback. Time is not mocked; windows are tested by backdating entries in lastSentTimes.
 */
package io.tracking.sdk;

import static io.tracking.sdk.SdkTestSupport.call;
import static io.tracking.sdk.SdkTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the tracker rests on, reached through its private methods. */
@RunWith(RobolectricTestRunner.class)
public class TrackingSdkRulesTest {
    private Application app;
    private TrackingSdk sdk;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        // Both stores answer with no referrer, so the instance starts with none to add.
        com.android.installreferrer.api.InstallReferrerClient.giveReferrer(null, 0, 0);
        com.huawei.hms.ads.installreferrer.api.InstallReferrerClient.giveReferrer(null, 0, 0);
        app = RuntimeEnvironment.getApplication();
        // newProcess above clears the static instance, so getInstance starts from no instance in
        // every test.
        sdk = TrackingSdk.getInstance(app, "api-key");
    }

    private boolean throttled(String key) throws Exception {
        return (Boolean) call(sdk, "isThrottled", new Class<?>[] {String.class}, key);
    }

    /**
     * Backdates the key's last send by ms without sleeping; 1100 puts it just past a one-second
     * window.
     */
    @SuppressWarnings("unchecked")
    private void sentAgo(String key, long ms) throws Exception {
        ((Map<String, Long>) field(sdk, "lastSentTimes")).put(key, System.currentTimeMillis() - ms);
    }

    @Test
    public void throttleWindowsAreOneSecondForEventsAndThirtyForConnect() throws Exception {
        // The first call for tap passes and opens its window; the second, within a second, is
        // throttled.
        assertFalse(throttled("tap"));
        assertTrue(throttled("tap"));
        sentAgo("tap", 1100);
        assertFalse(throttled("tap"));
        // that call cleared the key, so the next one starts a new window
        assertFalse(throttled("tap"));
        assertTrue(throttled("tap"));

        // connect has a 30 s window: a send 5 s ago still throttles it, and one 30.1 s ago no
        // longer does.
        sentAgo("connect", 5000);
        assertTrue(throttled("connect"));
        sentAgo("connect", 30100);
        assertFalse(throttled("connect"));
    }

    @Test
    public void queueRefusesAnEntryAlreadyPending() throws Exception {
        // Parameter types of the six-argument queueTransactionData: product, currency, quantity,
        // price, receipt, signature.
        Class<?>[] purchase = {String.class, String.class, int.class, double.class, String.class, String.class};
        assertEquals(true, call(sdk, "queueEvent", new Class<?>[] {String.class}, "tap"));
        assertEquals(false, call(sdk, "queueEvent", new Class<?>[] {String.class}, "tap"));
        // The same name with a value is a different entry, so it is accepted.
        assertEquals(true, call(sdk, "queueEventValue", new Class<?>[] {String.class, String.class}, "tap", "1"));
        assertEquals(true, call(sdk, "queueTransactionData", purchase, "sku", "USD", 1, 0.99, "r1", "s1"));
        assertEquals(false, call(sdk, "queueTransactionData", purchase, "sku", "USD", 1, 0.99, "r1", "s1"));
        // another receipt is another purchase
        assertEquals(true, call(sdk, "queueTransactionData", purchase, "sku", "USD", 1, 0.99, "r2", "s2"));
        DeeplinkCallback callback = (clicked, firstLaunch, data) -> { };
        Class<?>[] deeplink = {String.class, DeeplinkCallback.class};
        // The second deeplink request is refused as well, here with the same callback object.
        assertEquals(true, call(sdk, "queueDeeplink", deeplink, "eventGetDeeplink", callback));
        assertEquals(false, call(sdk, "queueDeeplink", deeplink, "eventGetDeeplink", callback));
    }

    @Test
    public void normalizeUrlEncodesOnceWhateverTheLayersUpToTwo() throws Exception {
        Class<?>[] string = {String.class};
        // Raw, once-encoded and twice-encoded forms all end the same: "a b", "a%20b" and "a%2520b"
        // each give "a+b".
        assertEquals("a+b", call(sdk, "normalizeUrl", string, "a b"));
        assertEquals("a+b", call(sdk, "normalizeUrl", string, "a%20b"));
        assertEquals("a+b", call(sdk, "normalizeUrl", string, "a%2520b"));
        // Reserved characters are encoded: ":" as %3A, "/" as %2F, "?" as %3F and "=" as %3D.
        assertEquals("app%3A%2F%2Fx%3Fy%3D1", call(sdk, "normalizeUrl", string, "app://x?y=1"));
        // past that the url is encoded as given
        assertEquals("a%2525252520b", call(sdk, "normalizeUrl", string, "a%25252520b"));
    }

    /**
     * Clears only the deeplinkInProgress flag, which lets handleReferrer answer again within the
     * same test.
     */
    private static void newCallInProcess() throws Exception {
        ((AtomicBoolean) SdkTestSupport.getStatic("deeplinkInProgress")).set(false);
    }

    @Test
    public void handleReferrerCallsOrganicUnclickedAndAnswersOncePerProcess() throws Exception {
        final List<Object[]> results = new ArrayList<Object[]>();
        DeeplinkCallback callback = (clicked, firstLaunch, data) -> results.add(new Object[] {clicked, data});
        Class<?>[] types = {DeeplinkCallback.class, String.class, boolean.class};
        // Stores the sent flag before any answer arrives, the state the later no-network call
        // relies on.
        app.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE).edit().putBoolean("tenjinInstallReferrerSent", true).commit();

        // The arguments are the callback, the answer JSON and a boolean that is false in every
        // call here.
        call(sdk, "handleReferrer", types, callback, "{\"ad_network\":\"organic\",\"campaign\":\"c\"}", false);
        // only the first answer in a process goes on
        call(sdk, "handleReferrer", types, callback, "{\"ad_network\":\"ads_net\"}", false);
        shadowOf(Looper.getMainLooper()).idle();
        // One result from two calls: the second call in the same process was dropped.
        assertEquals(1, results.size());
        // An ad_network of organic gives clickedLink false, and the answer's other params reach
        // the callback.
        assertEquals(false, results.get(0)[0]);
        assertEquals("c", ((Map<?, ?>) results.get(0)[1]).get("campaign"));

        newCallInProcess();
        call(sdk, "handleReferrer", types, callback, "{\"ad_network\":\"ads_net\"}", false);
        newCallInProcess();
        // no network named: the stored sent flag, and the earlier params, stand
        call(sdk, "handleReferrer", types, callback, "{}", false);
        shadowOf(Looper.getMainLooper()).idle();
        // A named network other than organic gives true.
        assertEquals(true, results.get(1)[0]);
        assertEquals(true, results.get(2)[0]);
        // With {} the callback again says true and gets the params of the earlier ads_net answer,
        // not an empty map.
        assertEquals(Collections.singletonMap("ad_network", "ads_net"), results.get(2)[1]);
    }
}
