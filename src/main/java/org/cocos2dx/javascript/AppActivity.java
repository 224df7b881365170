package org.cocos2dx.javascript;

import android.os.Bundle;

import io.tracking.sdk.TrackingSdk;

import org.cocos2dx.javascript.billing.BillingClient;
import org.cocos2dx.javascript.msg.FireBaseManage;
import org.cocos2dx.javascript.msg.FirebaseConfig;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity and the program's start. It sets going the managers whose static methods
 * the game's script calls through the engine's bridge.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonManage.getInstance().init(this);
        UmengManage.getInstance().init(this);
        MaxManage.getInstance().initMax(this, "YOUR_SDK_KEY");
        FireBaseManage.getInstance().init(this);
        FirebaseConfig.getInstance().init();
        BillingClient.getInstance(this).create();
        // Runs on every onCreate, so a recreated activity connects again; the connect throttle
        // allows one per 30 s.
        TrackingSdk.getInstance(this, "YOUR_TRACKING_API_KEY").connect();
    }

    @Override
    protected void onDestroy() {
        // Released before the activity's own teardown.
        BillingClient.getInstance(this).destroy();
        super.onDestroy();
    }
}
