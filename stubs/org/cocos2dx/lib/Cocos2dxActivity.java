package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is not rebuilt here): an
 * Activity whose content view is a plain dark FrameLayout where the game would be drawn. No
 * renderer runs.
 */
public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No GL view or renderer, unlike Cocos2d-x.
        FrameLayout gameView = new FrameLayout(this);
        gameView.setBackgroundColor(Color.rgb(16, 16, 24));
        setContentView(gameView);
        Log.i(TAG, "game view shown (plain view, no renderer)");
    }
}
