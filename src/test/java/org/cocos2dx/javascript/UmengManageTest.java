/*
 * Calls UmengManage's static methods as the game's script would and checks the analytics events
 * they log, read back by event name through ShellRun, along with the Firebase events that level
 * progress also sends.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level progress, custom events, items and coins, called as the game's script would. */
@RunWith(RobolectricTestRunner.class)
public class UmengManageTest {

    @Before
    public void startProgram() {
        ShellRun.start();
    }

    /**
     * Matches by substring, so extra keys or another key order in the logged map still pass.
     */
    private static void assertHas(String message, String... entries) {
        for (String entry : entries) {
            assertTrue(message + " lacks " + entry, message.contains(entry));
        }
    }

    @Test
    public void levelProgressIsLoggedWithStatusDurationAndMirroredToFirebase() {
        UmengManage.startLevel("7");
        UmengManage.finishLevel("7");
        UmengManage.failLevel("7");

        List<String> level = ShellRun.events("um_plus_game_level");
        // Start, finish and fail of one level give three events in that order, with status 0, 1
        // and -1; only the start's duration is known to be 0.
        assertEquals(3, level.size());
        assertHas(level.get(0), "game_level=level-007", "game_status=0", "game_duration=0");
        assertHas(level.get(1), "game_level=level-007", "game_status=1");
        // The finish's duration depends on elapsed time, so it is parsed out and only bounded
        // below one minute.
        Matcher duration = Pattern.compile("game_duration=(\\d+)").matcher(level.get(1));
        assertTrue(duration.find());
        assertTrue("measured from the start", Long.parseLong(duration.group(1)) < 60000);
        assertHas(level.get(2), "game_level=level-007", "game_status=-1");
        assertEquals(Arrays.asList(
                "logEvent level_start {level_name=level-007}",
                "logEvent level_end {level_name=level-007, success=true}",
                "logEvent level_end {level_name=level-007, success=false}"),
                ShellRun.logs(ShellRun.FIREBASE));
    }

    @Test
    public void levelNumbersArePaddedToThreeDigits() {
        // Worked example: "42" logs as level-042 and "123" as level-123, zero-padded to three
        // digits.
        UmengManage.failLevel("42");
        UmengManage.failLevel("123");

        List<String> level = ShellRun.events("um_plus_game_level");
        assertHas(level.get(0), "game_level=level-042");
        assertHas(level.get(1), "game_level=level-123");
    }

    @Test
    public void customEventCarriesTheParsedPairs() {
        // Pairs are split on #, and each key from its value on -, so this text yields item=sword
        // and cost=5.
        UmengManage.putDataEvent("shop", "item-sword#cost-5");

        List<String> shop = ShellRun.events("shop");
        assertEquals(1, shop.size());
        assertHas(shop.get(0), "item=sword", "cost=5");
    }

    @Test
    public void customEventParamsOfOtherShapes() {
        UmengManage.putDataEvent("single", "x");
        UmengManage.putDataEvent("threeParts", "a-b-c");
        UmengManage.putDataEvent("none", null);

        // A part with no dash maps to itself (x=x), three dash-separated parts give param=0, and
        // null gives an empty map.
        assertEquals(Arrays.asList("single {x=x}"), ShellRun.events("single"));
        assertEquals(Arrays.asList("threeParts {param=0}"), ShellRun.events("threeParts"));
        assertEquals(Arrays.asList("none {}"), ShellRun.events("none"));
    }

    @Test
    public void itemsAndCoinsAreLogged() {
        UmengManage.buyItem("sword", 0, 30);
        UmengManage.useItem("bomb-5", 2, 30);
        UmengManage.bonus(50, 3);

        assertHas(ShellRun.events("um_plus_game_buy").get(0),
                "game_item=sword", "game_amount=1", "game_coin=30");
        // The item bomb-5 is logged as game_item=bomb together with game_level=level-005.
        assertHas(ShellRun.events("um_plus_game_use").get(0),
                "game_item=bomb", "game_level=level-005", "game_amount=2", "game_coin=30");
        assertHas(ShellRun.events("um_plus_game_bonus").get(0),
                "game_coin=50", "game_bonus_source=3");
    }
}
