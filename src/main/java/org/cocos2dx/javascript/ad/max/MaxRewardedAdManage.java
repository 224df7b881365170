/*
 * Loads, shows and tracks a rewarded video ad through a singleton, following the same flow as the
 * interstitial manager. initRewardedAd gets the ad object from the SDK, registers this class as
 * listener and starts loading. Reloads come from loadRewardedVideoAd, the hidden and
 * display-failed callbacks, and exponential-backoff retries after load failures, counted in
 * retryAttempt. showRewardedVideo shows a ready ad on the UI thread, then tells JS to save reward
 * data. isShowRewardedVideo lets callers check readiness first. The callJs helpers each post one
 * fixed window.AdPlatform script to the GL thread, where errors are only printed.
 */
package org.cocos2dx.javascript.ad.max;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MaxManage;
import org.cocos2dx.javascript.UmengManage;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class MaxRewardedAdManage implements MaxRewardedAdListener{
    private MaxRewardedAd rewardedAd;
    private int              retryAttempt;
    private static MaxRewardedAdManage mInstace;
    private static boolean isVideoRewarded;
    private static boolean isVideoClose;

    /**
     * Created on first call; every static helper goes through this instance, so initRewardedAd
     * must be called on it for rewardedAd to be set.
     */
    public static MaxRewardedAdManage getInstance()
    {
        if (mInstace == null)
            mInstace = new  MaxRewardedAdManage();
        return mInstace;
    }

    /**
     * The JS save is requested from showRewardedVideo right after showAd, before the user has
     * earned or been granted any reward.
     */
    public static void callJsByUserAdRewardData(){
        final String script = String.format("window.AdPlatform.saveUserAdRewardData();");
        Cocos2dxHelper.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public static void callJsFunction(){
        final String script = String.format("window.AdPlatform.callRewardVideo();");
        Cocos2dxHelper.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public static void callJsFunction2(){
        final String script = String.format("window.AdPlatform.callRewardVideo2();");
        Cocos2dxHelper.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns false when init has not set rewardedAd, when no ad is loaded yet, or when the
     * readiness check throws (the exception is reported as an event).
     */
    public static boolean isShowRewardedVideo(){
        boolean isShow = false;
        try {
            if (MaxRewardedAdManage.getInstance() != null && MaxRewardedAdManage.getInstance().rewardedAd != null) {
                isShow = getInstance().rewardedAd.isReady();
            }
        }catch(Exception ex){
            UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
        }
        return isShow;
    }

    public static void loadRewardedVideoAd(){
        try {
            if (getInstance() == null || getInstance().rewardedAd == null) {
                return;
            }
            // Keeps an already loaded ad instead of requesting another, and reports the reload
            // event only when a load really starts.
            if (!getInstance().rewardedAd.isReady()) {
                UmengManage.putDataEvent("event-start-showReward-reload", "ok-ok");
                getInstance().rewardedAd.loadAd();
            }
        }catch(Exception ex){
            UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
        }
    }

    public static void showRewardedVideo(MaxManage maxManage){
        AppActivity activity = (AppActivity) maxManage.getMainActive();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (MaxRewardedAdManage.getInstance() != null && MaxRewardedAdManage.getInstance().rewardedAd != null && MaxRewardedAdManage.getInstance().rewardedAd.isReady()) {
                        MaxRewardedAdManage.getInstance().rewardedAd.showAd();
                        UmengManage.putDataEvent("event-start-showReward-ok", "ok-ok");
                        MaxRewardedAdManage.callJsByUserAdRewardData();
                    }else{
                        // When no ad is ready it only reports the failure; no load is triggered
                        // from here.
                        UmengManage.putDataEvent("event-start-showReward-fail","fail-fail");
                    }
                }catch(Exception ex){
                    UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
                }
            }
        });
    }

    public void initRewardedAd(MaxManage maxManage){
        try {
            AppActivity activity = (AppActivity) maxManage.getMainActive();
            // The ad object comes from the SDK's getInstance factory keyed by ad unit ID and
            // activity, rather than from a constructor as with the interstitial.
            rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", activity );
            rewardedAd.setListener(this);
            rewardedAd.loadAd();
        }catch(Exception ex){
            UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Reset retry attempt
        retryAttempt = 0;

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Loading as soon as the video closes gives the next showRewardedVideo call a ready ad.
        rewardedAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        UmengManage.putDataEvent("event-start-showReward-click","ok-click");
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Granting the reward only reports an event here; the JS layer was already notified when
        // the ad was shown.
        UmengManage.putDataEvent("event-start-showReward-get","ok-get");
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        UmengManage.putDataEvent("event-start-showReward-finish","ok-finish");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Rewarded ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)

        Log.e("onAdLoadFailed error:", error.getAdLoadFailureInfo());
        retryAttempt++;
        // The delay is 2^min(6, retryAttempt) seconds, so attempts 1, 2 and 3 wait 2, 4 and 8
        // seconds, and attempt 6 and every later one wait 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again when the timer fires, because a load started by
                // loadRewardedVideoAd or a callback may have finished during the wait.
                if (getInstance().rewardedAd != null && !getInstance().rewardedAd.isReady()) {
                    rewardedAd.loadAd();
                }
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Starts a fresh load so a later show attempt has a chance to find a ready ad.
        rewardedAd.loadAd();
    }
}
