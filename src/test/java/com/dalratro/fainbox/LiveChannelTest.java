/*
 * Runs the live-channel player ActivityPlayerO, opened from the main menu once the login and the
 * channel lists are done, and checks through its views which channel plays, the EPG, group panel,
 * parent-code prompt, number entry, screen ratio and the hand-off to ActivityPlayerY. A channel
 * counts as playing only when the loading view is gone and the server has printed a GET for its
 * .ts path, which serverLog can see because AppRun copies System.out. key sends whole presses
 * straight to the activity, while press moves focus as a TV window would. The last test drives
 * StreamManager directly with a stream that ShadowMediaPlayer fails to open.
 */
package com.dalratro.fainbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalratro.fainbox.player.ActivityPlayerO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveChannelTest extends AppRun {
    /**
     * Kept so a test can pause the player and then check what it saved.
     */
    private ActivityController<ActivityPlayerO> controller;
    private ActivityPlayerO player;

    /**
     * True once the server has printed a GET for this path at any point in the test.
     */
    private boolean served(String path) {
        return serverLog().contains("GET " + path);
    }

    /** The channel player as the main menu opens it, once the login and the channel lists are done. */
    private void open() {
        ActivityMain main = mainMenu();
        ContentManager cm = app.getContentManager();
        // Waits for the channel lists so the player opens on loaded groups;
        // noChannelGroupsLeavesQuietly covers empty ones.
        waitFor(() -> !cm.processing);
        main.findViewById(R.id.main_menu_channel).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPlayerO.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityPlayerO.class, intent).setup();
        player = controller.get();
    }

    /**
     * Each code is a full down and up press; the main looper is idled once after all of them, so
     * digits sent in one call reach the player together.
     */
    private void key(int... codes) {
        for (int code : codes) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    /** Waits until the named channel's stream has been opened by the player. */
    private void playing(String name, String id) {
        // Needs both the loading view hidden and the stream requested; for ch-101 that is "GET
        // /media/live/ch-101.ts" in the log.
        waitFor(() -> visibility(R.id.player_o_loading) == View.GONE && served("/media/live/" + id + ".ts"));
        assertEquals(name, text(R.id.channel_info_name));
    }

    private List<String> rows(int id) {
        ViewGroup list = player.findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(button(list, i).getText().toString());
        return rows;
    }

    /** The button of a list's i-th row (the wrap-around gives the ends ids of their own). */
    private static TextView button(ViewGroup list, int i) {
        // Each row holds its text button as its second child.
        return (TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void channelPlaysWithEpgAndGroups() {
        // Touch mode off, so D-pad focus moves as on a TV box, which press relies on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        open();
        playing("新聞一台", "ch-101");

        ViewGroup epg = player.findViewById(R.id.channel_list_EPG);
        waitFor(() -> epg.getChildCount() > 0);
        // ENTER opens the function panel; its EPG button then shows the program list.
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, visibility(R.id.channel_function));
        player.findViewById(R.id.channel_function_epg).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.channel_EPG));
        String[] names = {"深夜新聞", "晨間新聞", "午間新聞", "晚間新聞"};
        // Counts rows that end in "－ " plus a known program name; 8 is the four programs twice
        // over.
        int programs = 0;
        for (String row : rows(R.id.channel_list_EPG))
            for (String name : names)
                if (row.endsWith("－ " + name))
                    programs++;
        assertEquals(8, programs);
        // The programs split the UTC day into six-hour slots, so the hour divided by 6 picks the
        // current one: at 14:00 UTC the slot is 2, now is 午間新聞 and next is 晚間新聞; at 20:00 the slot
        // is 3 and next wraps to index 0.
        int slot = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) / 6;
        assertEquals(names[slot], text(R.id.channel_now_program));
        assertEquals(names[(slot + 1) % 4], text(R.id.channel_next_program));

        player.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.channel_EPG));
        key(KeyEvent.KEYCODE_ENTER);
        player.findViewById(R.id.channel_function_group).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.channel_group));
        // The group panel opens on the all-channels group, which lists every channel, adult ones
        // included, in number order.
        assertEquals(app.getString(R.string.channel_all), text(R.id.channel_group_name));
        assertEquals(List.of("  101. 新聞一台", "  102. 體育台", "  103. 電影台", "  104. 影音直播", "  105. 停播頻道",
                "  106. 購物台", "  901. 成人一台", "  902. 成人試看台"), rows(R.id.channel_list_channel));
        ViewGroup list = player.findViewById(R.id.channel_list_channel);
        // The lock icon is visible only on rows 102, 106 and 901.
        int[] locked = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int i = 0; i < locked.length; i++)
            assertEquals(i + "", locked[i], list.getChildAt(i).findViewById(R.id.list_item_channel_icon).getVisibility());
        // The list wraps: DOWN on the last row focuses the first and UP on the first focuses the
        // last.
        assertTrue(button(list, 7).requestFocus());
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(button(list, 0).isFocused());
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(button(list, 7).isFocused());

        // Each RIGHT moves to the next group: first 新聞, then the group with 103 to 106; clicking
        // its first row closes the panel and plays 電影台.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("新聞", text(R.id.channel_group_name));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(List.of("  103. 電影台", "  104. 影音直播", "  105. 停播頻道", "  106. 購物台"), rows(R.id.channel_list_channel));
        button(list, 0).performClick();
        assertEquals(View.GONE, visibility(R.id.channel_group));
        playing("電影台", "ch-103");
    }

    @Test
    public void keysAndNumbersChangeChannel() {
        open();
        playing("新聞一台", "ch-101");
        // UP from 101 reaches 102, which is not free: the dialog shows and the name changes while
        // loading stays visible; the dialog's positive button opens the group panel.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(app.getString(R.string.channel_not_free_to_watch), dialog());
        assertEquals("體育台", text(R.id.channel_info_name));
        assertEquals(View.VISIBLE, visibility(R.id.player_o_loading));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.channel_group));
        player.onBackPressed();

        // Digits gather in the number box and DEL removes the last one, so 6, DEL, 3 after 10
        // becomes 103 and ENTER tunes it.
        key(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0);
        assertEquals("10", text(R.id.channel_number));
        key(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER);
        playing("電影台", "ch-103");
        assertEquals("103", text(R.id.channel_number));
        // 555 matches no channel: a toast shows and both the number and the name stay on 103.
        key(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER);
        assertEquals(app.getString(R.string.channel_none), ShadowToast.getTextOfLatestToast());
        assertEquals("103", text(R.id.channel_number));
        assertEquals("電影台", text(R.id.channel_info_name));

        // 106 is not free; DOWN from it reaches 105, which the server refuses, so the player
        // reports it as not available and shows one no-EPG row.
        key(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER);
        assertEquals(app.getString(R.string.channel_not_free_to_watch), dialog());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> app.getString(R.string.channel_not_available).equals(dialog()));
        assertEquals("停播頻道", text(R.id.channel_info_name));
        ViewGroup epg = player.findViewById(R.id.channel_list_EPG);
        waitFor(() -> epg.getChildCount() == 1);
        assertTrue(rows(R.id.channel_list_EPG).get(0).endsWith(app.getString(R.string.channel_no_epg)));
    }

    @Test
    public void adultChannelAsksParentCode() {
        open();
        playing("新聞一台", "ch-101");
        // DOWN from 101 wraps to 902, an adult channel: the code prompt shows while the name still
        // reads 101's.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, visibility(R.id.channel_code));
        assertEquals("新聞一台", text(R.id.channel_info_name));
        EditText code = player.findViewById(R.id.channel_code_input);
        // A wrong code keeps the prompt and shows a toast; the right code hides it and 902 plays.
        code.setText("0000");
        player.findViewById(R.id.channel_code_yes).performClick();
        assertEquals(app.getString(R.string.input_parent_code_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.channel_code));
        code.setText("1234");
        player.findViewById(R.id.channel_code_yes).performClick();
        assertEquals(View.GONE, visibility(R.id.channel_code));
        playing("成人試看台", "ch-902");

        // leaving the adult channel forgets the code; "no" goes back to the channel before
        key(KeyEvent.KEYCODE_DPAD_UP);
        playing("新聞一台", "ch-101");
        // Typing 902 again asks for the code anew; "no" hides the prompt and 101 stays.
        key(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, visibility(R.id.channel_code));
        player.findViewById(R.id.channel_code_no).performClick();
        assertEquals(View.GONE, visibility(R.id.channel_code));
        assertEquals("新聞一台", text(R.id.channel_info_name));
        // Pausing stores the current channel number under "channel".
        controller.pause();
        assertEquals(101, PreferenceManager.getDefaultSharedPreferences(app).getInt("channel", 0));
    }

    @Test
    public void ratioKeyResizesSurface() {
        // A stored ratio of 1 is read at start; idling 200 ms lets the player apply it to the
        // surface.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ratio", 1).commit();
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup.LayoutParams surface = player.findViewById(R.id.player_o_surface).getLayoutParams();
        // Ratio 1 sizes the surface to 1920 by 1080; the first menu key only shows the ratio
        // panel, and each later one steps the ratio: 1440 by 1080, then MATCH_PARENT both ways.
        assertEquals(1920, surface.width);
        assertEquals(1080, surface.height);
        player.openOptionsMenu();
        assertEquals(View.VISIBLE, visibility(R.id.player_o_screen_ratio));
        assertEquals(1920, surface.width);
        player.openOptionsMenu();
        assertEquals(1440, surface.width);
        assertEquals(1080, surface.height);
        player.openOptionsMenu();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.height);
        // The ratio panel hides within six seconds, and pausing saves the MATCH_PARENT setting as
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, visibility(R.id.player_o_screen_ratio));
        controller.pause();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("ratio", -1));
    }

    @Test
    public void youTubeChannelGoesToPlayerY() {
        open();
        playing("新聞一台", "ch-101");
        // Channel 104 has type youtube, so the player finishes and starts ActivityPlayerY with
        // type "channel".
        key(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER);
        Intent intent = nextIntent();
        assertEquals(ActivityPlayerY.class.getName(), intent.getComponent().getClassName());
        assertEquals("channel", intent.getStringExtra("type"));
        assertTrue(player.isFinishing());
        controller.pause();

        // Resetting the toasts means the wait below only sees a toast from ActivityPlayerY.
        ShadowToast.reset();
        ActivityPlayerY y = Robolectric.buildActivity(ActivityPlayerY.class, intent).setup().get();
        assertEquals("影音直播", ((TextView) y.findViewById(R.id.channel_info_name)).getText().toString());
        // The panel hides and a buffering toast appears; once the single EPG row is in, a key-up
        // ENTER shows the frame and the function panel again.
        waitFor(() -> y.findViewById(R.id.channel_frame).getVisibility() == View.GONE
                && app.getString(R.string.youtube_buffering).equals(ShadowToast.getTextOfLatestToast()));
        ViewGroup epg = y.findViewById(R.id.channel_list_EPG);
        waitFor(() -> epg.getChildCount() == 1);
        y.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.VISIBLE, y.findViewById(R.id.channel_frame).getVisibility());
        assertEquals(View.VISIBLE, y.findViewById(R.id.channel_function).getVisibility());

        // back while the panel shows and the YouTube player is not ready yet only hides the panel
        ActivityPlayerY early = Robolectric.buildActivity(ActivityPlayerY.class, intent).create().get();
        early.onBackPressed();
        assertEquals(View.GONE, early.findViewById(R.id.channel_frame).getVisibility());
    }

    @Test
    public void noChannelGroupsLeavesQuietly() {
        // The lists are cleared after loading, so the player has no channels; a key followed by
        // pause leaves it finishing.
        mainMenu();
        ContentManager cm = app.getContentManager();
        waitFor(() -> !cm.processing);
        cm.getListChannelGroups().clear();
        cm.getListAdultChannelGroups().clear();
        Intent intent = new Intent(app, ActivityPlayerO.class).putExtra("type", "channel");
        ActivityController<ActivityPlayerO> empty = Robolectric.buildActivity(ActivityPlayerO.class, intent).setup();
        empty.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        empty.pause();
        assertTrue(empty.get().isFinishing());
    }

    @Test
    public void streamThatCannotBeOpenedIsReported() {
        String url = "http://127.0.0.1:18080/media/live/none.ts";
        // ShadowMediaPlayer throws an IOException when this URL is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        List<String> errors = new ArrayList<>();
        StreamManager streams = app.getStreamManager();
        streams.setPlayTarget(new StreamManager.OnStreamChangeListener() {
            public void onCompleted() {}
            public void onError(String error) { errors.add(error); }
            public void onInfo(int what, int extra) {}
            public void onPrepared() {}
            public void onVideoSizeChanged(int width, int height) {}
        });
        // The listener is set before setupStream so the failure has somewhere to go; exactly one
        // onError call is expected.
        streams.setupStream(url, "", 0);
        waitFor(() -> !errors.isEmpty());
        assertEquals(1, errors.size());
    }
}
