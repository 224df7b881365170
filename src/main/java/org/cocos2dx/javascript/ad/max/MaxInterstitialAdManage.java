/*
 * Loads and shows a single interstitial ad through a singleton. initInterstitialAd creates the ad
 * on the instance, registers this class as listener and starts the first load. Further loads come
 * from loadInterstitialAd, from the hidden and display-failed callbacks, and from delayed retries
 * after a failed load, whose backoff is tracked in retryAttempt. showInterstitial runs on the UI
 * thread and shows the ad only when it is ready. It then reports events and asks the JS layer to
 * run window.AdPlatform.saveUserInterstitialData. The static helpers reach the ad through
 * getInstance, so init must be called on that instance.
 */
package org.cocos2dx.javascript.ad.max;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MaxManage;
import org.cocos2dx.javascript.UmengManage;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class MaxInterstitialAdManage implements MaxAdListener {
    private MaxInterstitialAd interstitialAd;
    private static MaxInterstitialAdManage mInstace;
    private int retryAttempt;

    /**
     * The script is posted to the Cocos GL thread, where evalString runs it in the game's JS
     * runtime; failures are only printed, not reported as events.
     */
    public static void callJsByUserAdInterstitialData() {
        final String script = String.format("window.AdPlatform.saveUserInterstitialData();");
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

    public static MaxInterstitialAdManage getInstance()
    {
        if (mInstace == null)
            mInstace = new  MaxInterstitialAdManage();
        return mInstace;
    }

    public static void loadInterstitialAd(){
        try {
            // Returns silently when init never created the ad, so callers may invoke this before
            // the SDK is set up.
            if (getInstance() == null || getInstance().interstitialAd == null) {
                return;
            }
            // An ad that is already ready is kept, and the reload event is reported only when a
            // load is actually started.
            if (!getInstance().interstitialAd.isReady()) {
                UmengManage.putDataEvent("event-start-interstitial-reload", "ok-ok");
                getInstance().interstitialAd.loadAd();
            }
        }catch(Exception ex){
            UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
        }
    }

    public void initInterstitialAd(final MaxManage maxManage){
        try {
            AppActivity activity = (AppActivity) maxManage.getMainActive();
            interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", activity);
            interstitialAd.setListener(this);
            interstitialAd.loadAd();
        }catch(Exception ex){
            UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
        }
    }

    public void showInterstitial(MaxManage maxManage){
        AppActivity activity = (AppActivity) maxManage.getMainActive();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (MaxInterstitialAdManage.getInstance() != null && MaxInterstitialAdManage.getInstance().interstitialAd != null && MaxInterstitialAdManage.getInstance().interstitialAd.isReady()) {
                        MaxInterstitialAdManage.getInstance().interstitialAd.showAd();
                        UmengManage.putDataEvent("event-start-showInter-ok", "ok-ok");
                        // The JS save runs as soon as showAd is called, not when the ad is
                        // displayed or closed.
                        MaxInterstitialAdManage.callJsByUserAdInterstitialData();
                    }else{
                        // A show request with no ready ad only reports the failure; it does not
                        // start a load.
                        UmengManage.putDataEvent("event-start-showInter-fail", "fail-fail");
                    }
                }catch(Exception ex){
                    UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
                }
            }
        });
    }
    @Override
    public void onAdLoaded(MaxAd ad) {
        // Reset retry attempt
        retryAttempt = 0;
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        UmengManage.putDataEvent("event-start-showInter-finish","ok-finish");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Interstitial ad is hidden. Pre-load the next ad
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        UmengManage.putDataEvent("event-start-showInter-click","ok-click");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Interstitial ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
        Log.e("onAdLoadFailed error:", error.getAdLoadFailureInfo());
        retryAttempt++;
        // The delay is 2^min(6, retryAttempt) seconds: attempt 1 gives 2000 ms, attempt 3 gives
        // 8000 ms, and attempt 6 or any later one gives 64000 ms.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again when the timer fires, since a load started elsewhere may have
                // succeeded during the wait.
                if (getInstance().interstitialAd != null && !getInstance().interstitialAd.isReady()) {
                    interstitialAd.loadAd();
                }
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Interstitial ad failed to display. Load the next ad
        interstitialAd.loadAd();
    }
}
