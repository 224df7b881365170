/*
 * Builds AppActivity through its full start under Robolectric, with a local TrackingServer as the
 * tracking host, then checks what the start leaves behind. It expects a banner in the content
 * view, a rewarded video ready, Firebase analytics and config, the four catalogue SKUs with
 * nothing owned, and the tracker's connect at the server. Destroying the activity is then expected
 * to log that billing closes its connection. startServer resets the tracker's singleton and
 * connected flag by reflection before each run.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import app.config.ConfigKeys;

import com.applovin.mediation.ads.MaxAdView;

import io.tracking.sdk.TrackingSdk;
import io.tracking.server.TrackingServer;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.javascript.ad.max.MaxRewardedAdManage;
import org.cocos2dx.javascript.billing.BillingClient;
import org.cocos2dx.javascript.msg.FireBaseManage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** AppActivity's start sets every part going, and its end closes billing. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Read before startServer overrides the property, and put back in stopServer.
     */
    private final String hostSetting = System.getProperty(ConfigKeys.baseHostKey);
    private TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start();
        System.setProperty(ConfigKeys.baseHostKey, server.baseUrl());
        // the tracker is a process-wide singleton: start this run's program with a fresh one
        Field instance = TrackingSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The static connected flag is cleared as well, so the run starts unconnected.
        Field connected = TrackingSdk.class.getDeclaredField("connected");
        connected.setAccessible(true);
        ((AtomicBoolean) connected.get(null)).set(false);
    }

    @After
    public void stopServer() {
        System.setProperty(ConfigKeys.baseHostKey, hostSetting);
        server.stop();
    }

    /**
     * True if any line logged under tag contains text, false when none does.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startSetsEveryPartGoingAndEndClosesBilling() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = app.get();
        boolean connectSeen = false;
        // Up to 200 rounds of 50 ms, about ten seconds. Each round runs pending main-looper work
        // and looks for a /v0/event request carrying session_id, which is the tracker's connect.
        for (int i = 0; i < 200 && !connectSeen; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (TrackingServer.Request request : server.requests()) {
                connectSeen |= request.path.equals("/v0/event") && request.params.containsKey("session_id");
            }
            Thread.sleep(50);
        }
        // One more idle so work posted after the connect has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildCount() >= 1);
        boolean banner = false;
        for (int i = 0; i < content.getChildCount(); i++) {
            banner |= content.getChildAt(i) instanceof MaxAdView;
        }
        assertTrue(banner);
        assertTrue(MaxRewardedAdManage.isShowRewardedVideo());
        assertNotNull(FireBaseManage.getInstance().getmFirebaseAnalytics());
        assertTrue(logged("FirebaseConfig", "Config params updated"));
        BillingClient billing = BillingClient.getInstance(activity);
        assertEquals(new HashSet<>(Arrays.asList("coin1000.0.99", "coin10000.2.99", "remove.ads.3.99", "rotate.20.0.99")),
                billing.skusWithSkuDetails.getValue().keySet());
        assertTrue(billing.purchases.getValue().isEmpty());
        assertTrue(connectSeen);

        // Pause, stop and destroy in that order, as the activity's normal end.
        app.pause().stop().destroy();
        assertTrue(logged("BillingLifecycle", "closing connection"));
    }
}
