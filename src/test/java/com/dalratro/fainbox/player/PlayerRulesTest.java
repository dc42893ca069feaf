/*
 * Checks helpers of the two player activities without starting them: getQueryMap's parsing of a
 * url query, the delay getExpires derives from a stream url's expires time, and how MyMediaPlayer
 * reports stream errors to its OnStreamChangeListener. The activities are made with new, so only
 * methods that need no lifecycle are called. The media player test runs on Robolectric's shadow
 * player, feeds it errors and records the order of the callbacks in a list.
 */
package com.dalratro.fainbox.player;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live url's query, the re-request delay taken from its expires time, and the media player's errors. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Test
    public void queryMapSplitsPairsKeepingRawLastValues() {
        // Pairs are split on '&' and then on '=', so the first key keeps everything before its
        // '=', path included.
        String url = "http://h/live/1.ts?hash=ab&expires=1700000000&flag&empty=&a=1=2&a=3&n=x%20y";
        // Both activities must parse the url the same way.
        for (Map<String, String> map : java.util.List.of(ActivityPlayerO.getQueryMap(url), ActivityVideo.getQueryMap(url))) {
            assertEquals("ab", map.get("http://h/live/1.ts?hash"));
            assertEquals("1700000000", map.get("expires"));
            // A pair with no value or an empty value is dropped, a repeated key keeps its last
            // value and percent-escapes stay as written, which leaves four entries: the first key,
            // expires, a and n.
            assertFalse(map.containsKey("flag"));
            assertFalse(map.containsKey("empty"));
            assertEquals("3", map.get("a"));
            assertEquals("x%20y", map.get("n"));
            assertEquals(4, map.size());
        }
        // An empty url gives an empty map.
        assertTrue(ActivityPlayerO.getQueryMap("").isEmpty());
    }

    private static void assertDelay(ActivityPlayerO player, long expiresIn, long expected) {
        // expires is built from the clock in whole seconds, so the delay can come out up to 1000
        // ms below the expected value, which the window allows.
        long expires = System.currentTimeMillis() / 1000 + expiresIn;
        player.getExpires("http://h/live/1.ts?hash=ab&expires=" + expires);
        assertTrue(expiresIn + " s: " + player.duration, player.duration <= expected && player.duration >= expected - 1000);
    }

    @Test
    public void timerFiresThirtySecondsBeforeExpiry() {
        ActivityPlayerO player = new ActivityPlayerO();
        // The delay is expires minus now, less 30 s, in ms: 3600 s gives 3570000, 30 s gives 0 and
        // 10 s gives -20000; 30 days still fits a long.
        assertDelay(player, 3600, 3_570_000);
        assertDelay(player, 30, 0);
        assertDelay(player, 10, -20_000);
        assertDelay(player, 30L * 24 * 3600, 30L * 24 * 3600 * 1000 - 30_000);
        // With no expires, or one that is not a number, the delay falls back to 10770000 ms.
        player.getExpires("http://h/live/1.ts?hash=ab");
        assertEquals(10_770_000, player.duration);
        player.getExpires("http://h/live/1.ts?hash=ab&expires=soon");
        assertEquals(10_770_000, player.duration);

        // a url that has already expired sets no timer, and nothing throws
        String expired = "http://h/live/1.ts?hash=ab&expires=" + (System.currentTimeMillis() / 1000 - 60);
        player.setVideoTokenTimer(expired);
        new ActivityVideo().setVideoTokenTimer(expired);
    }

    /** The media player's listener hears of each failing stream once, and never as an ending. */
    @Test
    public void mediaPlayerErrorsReconnectOnceThenReachTheScreen() {
        List<String> heard = new ArrayList<>();
        MyMediaPlayer player = new MyMediaPlayer(RuntimeEnvironment.getApplication());
        player.setPlayTarget(new OnStreamChangeListener() {
            public void onCompleted() { heard.add("completed"); }
            public void onPrepared() { heard.add("prepared"); }
            public void onVideoSizeChanged(int width, int height) {}
            public void onInfo(int what, int extra) {}
            public void videoReconnect() { heard.add("reconnect"); }
            public void networkReconnect() {}
            public void networkDisconnect() {}
            public void onError(String info) { heard.add("error"); }
        });
        // Registers both urls with the shadow player, each 60000 ms long with no preparation
        // delay, so they can be set as data sources.
        for (String url : new String[]{"http://h/vod/a.mp4", "http://h/vod/b.mp4"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));

        player.setupStream("http://h/vod/a.mp4");
        // Idling the looper lets the first stream prepare.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(player.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // An error after the stream has prepared is reported as a reconnect, not as an ending.
        assertEquals(List.of("prepared", "reconnect"), heard);
        // A retry of the same url that fails again goes to onError; a different url that fails
        // before any preparation also goes to onError rather than reconnect.
        player.setupStream("http://h/vod/a.mp4");
        shadowOf(player.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        player.setupStream("http://h/vod/b.mp4");
        shadowOf(player.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // completed never appears in the list.
        assertEquals(List.of("prepared", "reconnect", "error", "error"), heard);
    }
}
