/*
 * Runs AppActivity under Robolectric and checks two paths: a script call through UmengManage must
 * reach the bridge log, escaped and run on the GL thread, and FireBaseManage's game events must
 * reach the Firebase log with their params, in call order.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.cocos2dx.javascript.msg.FireBaseManage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calling the game's script, and the game's Firebase events. */
@RunWith(RobolectricTestRunner.class)
public class ScriptAndFirebaseEventsTest {

    @Before
    public void startProgram() {
        // Creates and resumes AppActivity and drains the main looper, so callbacks posted during
        // start-up have run.
        ShellRun.start();
    }

    @Test
    public void scriptCallReachesTheBridgeEscapedOnTheGlThread() throws Exception {
        // The argument holds quotes and a backslash; in the logged call each quote appears as \"
        // and each backslash as \\, so the script's string literal stays whole.
        UmengManage.callJsFunction("say \"hi\" to C:\\game");

        // The call runs on another thread, so the log is polled up to 200 times, 25 ms apart.
        String eval = ShellRun.awaitLog(ShellRun.BRIDGE, "testFucCall");
        assertTrue(eval, eval.endsWith(
                "on GLThread: cc.xiaobai.game.testFucCall(\"say \\\"hi\\\" to C:\\\\game\");"));
    }

    @Test
    public void gameEventsAreLoggedWithTheirParams() {
        FireBaseManage.startTutorial();
        FireBaseManage.endTutorial();
        FireBaseManage.claimCoins("daily", 100);
        FireBaseManage.spendCoins("shop", 30);
        FireBaseManage.endChallenger("boss-1");

        assertEquals(Arrays.asList(
                "logEvent tutorial_begin {}",
                "logEvent tutorial_complete {}",
                "logEvent earn_virtual_currency {item_name=daily, value=100, "
                        + "virtual_currency_name=COIN}",
                "logEvent spend_virtual_currency {item_name=shop, value=30, "
                        + "virtual_currency_name=COIN}",
                "logEvent unlock_achievement {achievement_id=boss-1}"),
                ShellRun.logs(ShellRun.FIREBASE));
    }
}
