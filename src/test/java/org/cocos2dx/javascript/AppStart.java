package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.ConfigKeys;

import com.android.installreferrer.api.InstallReferrerClient;

import io.tracking.server.TrackingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: AppActivity under Robolectric, its host here, with the tracking server
 * stand-in on this machine and the setting pointing the SDK at it. The program's log goes to
 * standard output. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Sends the program's log to standard output.
        ShadowLog.stream = System.out;
        TrackingServer server = TrackingServer.start();
        System.setProperty(ConfigKeys.baseHostKey, server.baseUrl());
        // Seconds, so the click is 60 s and the install start 30 s before this run.
        long now = System.currentTimeMillis() / 1000;
        InstallReferrerClient.giveReferrer("utm_source=ads_net", now - 60, now - 30);

        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // the host's main loop, until the tracker's connect has reached the server
        long end = System.currentTimeMillis() + 15000;
        // Stops at the first request or after 15 s, so a run that never connects still ends.
        while (server.requests().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Gives the connect's reply time to be posted, then runs it on the main thread before
        // teardown.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        app.pause().stop().destroy();
        server.stop();
    }
}
