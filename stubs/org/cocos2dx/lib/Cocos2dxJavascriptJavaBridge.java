package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge (the engine is not rebuilt
 * here): there is no script engine, so evalString logs the script it was given, which shows what
 * the game's script would have been told.
 */
public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, "evalString on " + Thread.currentThread().getName() + ": " + script);
    }
}
