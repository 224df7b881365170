/*
 * Wraps the AppLovin MAX ads. initMax stores the Context, selects the max mediation provider and
 * starts the SDK. When the SDK reports that it is initialized, it sets up the rewarded,
 * interstitial and banner managers in that order and hands them the shared instance. The static
 * show, hide and load methods forward to those managers and pass the static mInstace, so
 * getInstance must have run before them.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.util.Log;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import org.cocos2dx.javascript.ad.max.MaxBannerManage;
import org.cocos2dx.javascript.ad.max.MaxInterstitialAdManage;
import org.cocos2dx.javascript.ad.max.MaxRewardedAdManage;

/**
 * max平台广告管理类
 *
 */
public class MaxManage {

	private static boolean isVideoClose;
	private static boolean isVideoRewarded;
	private Context mainActive = null;
	private static MaxManage mInstace;

	private MaxAdView bannerAdView;
	private MaxInterstitialAd interstitialAd;
	private MaxRewardedAd rewardedAd;

	private int retryAttempt;

	public static MaxManage getInstance() {
		if (null == mInstace) {
			mInstace = new MaxManage();
		}
		return mInstace;
	}

	public Context getMainActive() {
		return mainActive;
	}

	public static void hideBannerAd(){
		MaxBannerManage.getInstance().hideBannerAd(mInstace);
	}

	public static boolean isShowRewardedVideo(){
		return MaxRewardedAdManage.getInstance().isShowRewardedVideo();
	}

	public static void loadInterstitialAd(){
		MaxInterstitialAdManage.getInstance().loadInterstitialAd();
	}

	public static void loadRewardedVideoAd(){
		MaxRewardedAdManage.getInstance().loadRewardedVideoAd();
	}

	public static void showBannerAd(){
		MaxBannerManage.getInstance().showBannerAd(mInstace);
	}

	/**
	 * The string argument is ignored, as it is in showRewardedVideo.
	 */
	public static void showInterstitial(String s) {
		MaxInterstitialAdManage.getInstance().showInterstitial(mInstace);
	}

	public static void showRewardedVideo(String s) {
		MaxRewardedAdManage.getInstance().showRewardedVideo(mInstace);
	}

	public void setMainActive(Context mainActive) {
		this.mainActive = mainActive;
	}

	public void initMax(Context mainActive, String privateKey){
		try{
			this.mainActive=mainActive;
			AppLovinSdk.getInstance(mainActive).setMediationProvider("max");

			// The callback passes the static mInstace rather than this, so initMax should be
			// called on the object from getInstance.
			AppLovinSdk.initializeSdk(this.mainActive, new AppLovinSdk.SdkInitializationListener() {
				@Override
				public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
				MaxRewardedAdManage.getInstance().initRewardedAd(MaxManage.mInstace);
				MaxInterstitialAdManage.getInstance().initInterstitialAd(MaxManage.mInstace);
				MaxBannerManage.getInstance().initBannerAd(MaxManage.mInstace);
				}
			});
		} catch (Exception e) {
			UmengManage.putDataEvent("event-error", "initmax-"+e.getMessage());
			// String.valueOf turns a null message into the text "null".
			Log.e("initMax error",String.valueOf(e.getMessage()));
		}
	}

}
