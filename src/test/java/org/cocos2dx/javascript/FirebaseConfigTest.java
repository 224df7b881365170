/*
 * Sets Firebase remote config defaults, starts the program, and reads mainchange and bottomScore
 * back through FirebaseConfig. It checks both the held values and the fallbacks used when they are
 * absent or not valid JSON.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.msg.FirebaseConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote config values, and the defaults when they are empty or unreadable. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseConfigTest {
    private static final String DEFAULT_SCORE = "0.6-0.5-0.4-0.3-0.2-0.6-0.1-0.15";

    /**
     * A null argument leaves its key out entirely, so that value is absent rather than empty.
     */
    private static void holdValues(String mainchange, String bottomScore) {
        Map<String, Object> values = new HashMap<>();
        if (mainchange != null) {
            values.put("mainchange", mainchange);
        }
        if (bottomScore != null) {
            values.put("bottomScore", bottomScore);
        }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    @Test
    public void configValuesHeldAreReturned() {
        holdValues("2", "{\"scoreBottom1\":0.9,\"scoreBottom2\":0.8,\"scoreBottom3\":0.7,"
                + "\"scoreBottom4\":0.6,\"scoreBottom5\":0.5,\"scoreTopRatio\":0.7,"
                + "\"scoreTopInterval1\":0.2,\"scoreTopInterval2\":0.25}");
        ShellRun.start();

        assertTrue(ShellRun.logs("FirebaseConfig").contains(
                "FirebaseConfig Config params updated: false"));
        assertEquals("2", FirebaseConfig.getMainConfig());
        // The eight numbers are joined with "-" in the order scoreBottom1 to scoreBottom5,
        // scoreTopRatio, scoreTopInterval1, scoreTopInterval2.
        assertEquals("0.9-0.8-0.7-0.6-0.5-0.7-0.2-0.25", FirebaseConfig.getBottomScore());
    }

    @Test
    public void emptyOrBadValuesGiveTheDefaults() {
        holdValues(null, null);
        ShellRun.start();
        assertEquals("0", FirebaseConfig.getMainConfig());
        assertEquals(DEFAULT_SCORE, FirebaseConfig.getBottomScore());

        // Unparsable JSON also gives the default, and reports exactly one event-error event.
        holdValues(null, "{scoreBottom1:");
        assertEquals(DEFAULT_SCORE, FirebaseConfig.getBottomScore());
        assertEquals(1, ShellRun.events("event-error").size());
    }
}
