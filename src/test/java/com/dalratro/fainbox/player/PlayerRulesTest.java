package com.dalratro.fainbox.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The live url's query and the re-request delay taken from its expires time. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Test
    public void queryMapSplitsPairsKeepingRawLastValues() {
        String url = "http://h/live/1.ts?hash=ab&expires=1700000000&flag&empty=&a=1=2&a=3&n=x%20y";
        for (Map<String, String> map : java.util.List.of(ActivityPlayerO.getQueryMap(url), ActivityVideo.getQueryMap(url))) {
            assertEquals("ab", map.get("http://h/live/1.ts?hash"));
            assertEquals("1700000000", map.get("expires"));
            assertFalse(map.containsKey("flag"));
            assertFalse(map.containsKey("empty"));
            assertEquals("3", map.get("a"));
            assertEquals("x%20y", map.get("n"));
            assertEquals(4, map.size());
        }
        assertTrue(ActivityPlayerO.getQueryMap("").isEmpty());
    }

    private static void assertDelay(ActivityPlayerO player, long expiresIn, int expected) {
        long expires = System.currentTimeMillis() / 1000 + expiresIn;
        player.geteExpires("http://h/live/1.ts?hash=ab&expires=" + expires);
        assertTrue(expiresIn + " s: " + player.duration, player.duration <= expected && player.duration >= expected - 1000);
    }

    @Test
    public void timerFiresThirtySecondsBeforeExpiry() {
        ActivityPlayerO player = new ActivityPlayerO();
        assertDelay(player, 3600, 3_570_000);
        assertDelay(player, 30, 0);
        assertDelay(player, 10, -20_000);
        player.geteExpires("http://h/live/1.ts?hash=ab");
        assertEquals(10_770_000, player.duration);
    }
}
