/*
 * Puts one banner ad at the bottom of the activity's content view and lets static calls show or
 * hide it. initBannerAd must run first: it builds the MaxAdView on the singleton, attaches it,
 * starts loading and leaves it hidden. showBannerAd and hideBannerAd post to the UI thread and
 * toggle visibility and auto-refresh on that same view. They do nothing if the view was never
 * created. The listener callbacks are empty, so a failed banner load is not retried here, and
 * caught exceptions are reported as "event-error".
 */
package org.cocos2dx.javascript.ad.max;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MaxManage;
import org.cocos2dx.javascript.UmengManage;

public class MaxBannerManage implements MaxAdViewAdListener {
    private static MaxBannerManage mInstace;
    private MaxAdView bannerAdView;

    /**
     * Creates the instance on first call. The static show and hide helpers reach the banner only
     * through it, so initBannerAd has to be called on this returned instance.
     */
    public static MaxBannerManage getInstance()
    {
        if (mInstace == null)
            mInstace = new  MaxBannerManage();
        return mInstace;
    }

    public static void hideBannerAd(MaxManage maxManage){
        AppActivity activity = (AppActivity) maxManage.getMainActive();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // bannerAdView stays null if initBannerAd was never called or threw before
                    // assigning it; returning here keeps a hide request from failing.
                    if (MaxBannerManage.getInstance().bannerAdView == null) {
                        return;
                    }
                    MaxBannerManage.getInstance().bannerAdView.setVisibility(View.GONE);
                    // Stopping auto-refresh keeps the hidden banner from fetching new creatives;
                    // showBannerAd restarts it.
                    MaxBannerManage.getInstance().bannerAdView.stopAutoRefresh();
                } catch (Exception ex) {
                    UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
                }
            }
        });
    }

    public static void showBannerAd(MaxManage maxManage){
        AppActivity activity = (AppActivity) maxManage.getMainActive();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (MaxBannerManage.getInstance() != null && MaxBannerManage.getInstance().bannerAdView == null) {
                        return;
                    }
                    MaxBannerManage.getInstance().bannerAdView.setVisibility(View.VISIBLE);
                    // Resumes the refresh that hideBannerAd and initBannerAd's hidden start left
                    // off, so the banner rotates only while visible.
                    MaxBannerManage.getInstance().bannerAdView.startAutoRefresh();
                } catch (Exception ex) {
                    UmengManage.putDataEvent("event-error","msg-" + ex.getMessage());
                }
            }
        });
    }

    public void initBannerAd(MaxManage maxManage) {
        try {
            Activity activity = (AppActivity) maxManage.getMainActive();
            bannerAdView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", activity);
            bannerAdView.setListener(this);

            int width = FrameLayout.LayoutParams.MATCH_PARENT;
            // LayoutParams sizes are in pixels: full width minus 10 px on each side, 140 px tall,
            // 20 px above the bottom edge, with gravity pinning it to the bottom of the content
            // container.
            int height = 140;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.bottomMargin = 20;
            params.leftMargin = 10;
            params.rightMargin = 10;
            params.gravity = Gravity.BOTTOM;
            bannerAdView.setLayoutParams(params);
            ViewGroup rootView = activity.findViewById(android.R.id.content);
            rootView.addView(bannerAdView);

            bannerAdView.loadAd();
            // The load goes on while the view is GONE, so the ad can already be filled when
            // showBannerAd first makes it visible.
            bannerAdView.setVisibility(View.GONE);
        }catch(Exception e){
            UmengManage.putDataEvent("event-error","initmaxbanner-" + e.getMessage());
            Log.e("initBannerAd error", e.getMessage());
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdLoaded(MaxAd ad) {

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

    }
}
