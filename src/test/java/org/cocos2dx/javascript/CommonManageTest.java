/*
 * Checks CommonManage's static device helpers after AppActivity is set up, so they act on that
 * activity. They cover network state read from the ConnectivityManager, the language code from the
 * configured locale, opening the store page, opening accessibility settings, and vibration.
 * Robolectric shadows supply the network info and the package manager's answers. They also record
 * the started activities and the vibrator's state.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device helpers the game's script calls, on the activity that AppActivity sets. */
@RunWith(RobolectricTestRunner.class)
public class CommonManageTest {
    private AppActivity activity;
    private ConnectivityManager connectivity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Makes a connected network of this type both the active one and the one reported for its
     * type, so checks by active network and checks by type agree.
     */
    private void setActive(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        shadowOf(connectivity).setNetworkInfo(type, info);
    }

    @Test
    public void networkStateFollowsTheDevice() {
        setActive(ConnectivityManager.TYPE_WIFI);
        assertTrue(CommonManage.isNetWorkAvailable(activity));
        assertTrue(CommonManage.isWiFiConnected());
        assertTrue(CommonManage.isWifiDataEnable());
        assertTrue(CommonManage.isNetWorkEnable());

        // With no active network and mobile reported disconnected, every check is expected false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        assertFalse(CommonManage.isNetWorkAvailable(activity));
        assertFalse(CommonManage.isWiFiConnected());
        assertFalse(CommonManage.isMobileDataEnable());
        assertFalse(CommonManage.isNetWorkEnable());
    }

    @Test
    public void mobileDataAloneIsEnoughForTheNetwork() {
        // Only mobile is connected: wifi reads false, yet the network still counts as enabled.
        setActive(ConnectivityManager.TYPE_MOBILE);
        assertFalse(CommonManage.isWiFiConnected());
        assertTrue(CommonManage.isMobileDataEnable());
        assertTrue(CommonManage.isNetWorkEnable());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseInTaiwanIsTw() {
        assertEquals("tw", CommonManage.getLanguage());
    }

    @Test
    @Config(qualifiers = "zh-rHK")
    public void chineseInHongKongIsTw() {
        assertEquals("tw", CommonManage.getLanguage());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseElsewhereStaysZh() {
        assertEquals("zh", CommonManage.getLanguage());
    }

    @Test
    @Config(qualifiers = "en-rHK")
    public void otherLanguagesInHongKongStayThemselves() {
        assertEquals("en", CommonManage.getLanguage());
    }

    /**
     * Registers a handler for a VIEW intent on uri, so the package manager reports that the link
     * can be opened.
     */
    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Page";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void storePageOpensInTheMarketApp() {
        // Both links can be opened here, and the market one is the one expected to start.
        String market = "market://details?id=" + activity.getPackageName();
        handle(market);
        handle("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        CommonManage.gotoStore();
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storePageFallsBackToTheWeb() {
        // Only the web page can be opened, so it is the one started.
        String web = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        handle(web);
        CommonManage.gotoStore();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storePageWithNothingToOpenItStartsNothing() {
        // Neither link resolves, so nothing is started and no exception reaches the test.
        CommonManage.gotoStore();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingOpensAccessibilitySettings() {
        CommonManage.GoSetting();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void vibratesForTheGivenTime() {
        // The given duration is passed through in milliseconds.
        CommonManage.vibrator(200);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }
}
