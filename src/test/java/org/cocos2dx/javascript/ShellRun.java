package org.cocos2dx.javascript;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the program as AppActivity joins it, and reads what it logged. */
final class ShellRun {
    /**
     * Log tag that events() filters by event name.
     */
    static final String EVENTS = "d.e.a.c_2";
    static final String FIREBASE = "FirebaseAnalytics";
    static final String BRIDGE = "Cocos2dxJavascriptJavaBridge";

    /** AppActivity created and resumed, and the main thread's posted work (SDK callbacks) run. */
    static ActivityController<AppActivity> start() {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return app;
    }

    static void idle() {
        // Tasks posted to the main thread, such as the stubs' callbacks, run only when the looper
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The analytics events of that name, each as "name {map}". */
    static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        for (String message : logs(EVENTS)) {
            // Matching "name {" keeps "shop" from also picking up "shopping {...}".
            if (message.startsWith(name + " {")) {
                found.add(message);
            }
        }
        return found;
    }

    /** Waits for work on the GL thread stand-in to log a message containing text. */
    static String awaitLog(String tag, String text) throws InterruptedException {
        // 200 tries 25 ms apart: about 5 seconds before failing.
        for (int i = 0; i < 200; i++) {
            for (String message : logs(tag)) {
                if (message.contains(text)) {
                    return message;
                }
            }
            Thread.sleep(25);
        }
        // fail throws, so the null below is never returned.
        fail("no " + tag + " log containing " + text + " in " + logs(tag));
        return null;
    }

    private ShellRun() {
    }
}
