/*
 * Starts the program and drives the MAX ad managers through MaxManage, the way the game's script
 * does. It checks that the bottom banner is shown and hidden. Interstitial and rewarded ads are
 * shown once, refused until reloaded, then finished and ready again. Failed loads are retried
 * after growing delays. Results are read from the events ShellRun records, the script calls logged
 * on its bridge tag, and the main looper's scheduled tasks.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import java.time.Duration;

import org.cocos2dx.javascript.ad.max.MaxInterstitialAdManage;
import org.cocos2dx.javascript.ad.max.MaxRewardedAdManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Banner, interstitial and rewarded ads, shown as the game's script asks. */
@RunWith(RobolectricTestRunner.class)
public class MaxAdsTest {

    @Test
    public void bannerAtTheBottomIsShownAndHidden() {
        AppActivity activity = ShellRun.start().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        MaxAdView banner = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) {
                banner = (MaxAdView) content.getChildAt(i);
            }
        }
        assertNotNull(banner);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // The banner starts hidden until the script asks for it.
        assertEquals(View.GONE, banner.getVisibility());

        MaxManage.showBannerAd();
        assertEquals(View.VISIBLE, banner.getVisibility());
        MaxManage.hideBannerAd();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialShownWhenReadyTellsTheScriptAndIsLoadedAgain() throws Exception {
        ShellRun.start();

        // The second show comes before the next load and is expected to fail.
        MaxManage.showInterstitial("");
        MaxManage.showInterstitial("");
        assertEquals(1, ShellRun.events("event-start-showInter-ok").size());
        assertEquals(1, ShellRun.events("event-start-showInter-fail").size());
        // Waits until the script is told to save its interstitial data.
        ShellRun.awaitLog(ShellRun.BRIDGE, "window.AdPlatform.saveUserInterstitialData();");

        // Running main-looper work finishes the ad and loads it again, so the third show succeeds.
        ShellRun.idle();
        assertEquals(1, ShellRun.events("event-start-showInter-finish").size());
        MaxManage.showInterstitial("");
        assertEquals("hidden, loaded again, shown again",
                2, ShellRun.events("event-start-showInter-ok").size());
    }

    @Test
    public void rewardedShownWhenReadyRewardsTellsTheScriptAndIsLoadedAgain() throws Exception {
        ShellRun.start();
        assertTrue(MaxManage.isShowRewardedVideo());

        MaxManage.showRewardedVideo("");
        // Showing uses up the loaded ad until it is loaded again.
        assertFalse(MaxManage.isShowRewardedVideo());
        MaxManage.showRewardedVideo("");
        assertEquals(1, ShellRun.events("event-start-showReward-ok").size());
        assertEquals(1, ShellRun.events("event-start-showReward-fail").size());
        ShellRun.awaitLog(ShellRun.BRIDGE, "window.AdPlatform.saveUserAdRewardData();");

        ShellRun.idle();
        assertEquals(1, ShellRun.events("event-start-showReward-finish").size());
        // Finishing also grants the reward, reported as a get event.
        assertEquals(1, ShellRun.events("event-start-showReward-get").size());
        assertTrue("hidden and loaded again", MaxManage.isShowRewardedVideo());
    }

    /**
     * Milliseconds until the next task on the main looper, which here is the scheduled reload.
     */
    private static long nextRetryIn() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void failedLoadsAreRetriedAfterDoublingDelaysUntilOneLoads() {
        ShellRun.start();
        MaxError noFill = () -> "no fill";
        // Both managers are checked the same way, each starting from its first failure.
        for (MaxAdListener manager : new MaxAdListener[] {MaxInterstitialAdManage.getInstance(), MaxRewardedAdManage.getInstance()}) {
            // The first failure waits 2 s and the second 4 s. A successful load resets the delay,
            // so the next failure waits 2 s again. Each wait is run out with idleFor so it does
            // not carry into the next check.
            manager.onAdLoadFailed("unit", noFill);
            assertEquals(2000, nextRetryIn());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            manager.onAdLoadFailed("unit", noFill);
            assertEquals(4000, nextRetryIn());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

            manager.onAdLoaded(null);
            manager.onAdLoadFailed("unit", noFill);
            assertEquals(2000, nextRetryIn());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }
}
