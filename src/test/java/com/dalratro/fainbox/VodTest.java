/*
 * Walks the video-on-demand screens from the main menu. It covers the group and page lists with
 * the paid mask, the episode screen, and the stream player with resume, seek, fast-forward and the
 * end-of-episode countdown. It also covers the web-video player and the parent-code gate for adult
 * content. idle() moves the main looper's clock forward, so the players' timers and countdowns run
 * without real waiting, and play() creates the surface the player draws on. Most tests start from
 * vod(), which opens the list through the main menu and waits for it to load; series() and play()
 * build on it.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalratro.fainbox.player.ActivityVideo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VodTest extends AppRun {

    private ActivityVOD list(ActivityVOD vod) {
        // The loading view disappears once the group's items are in.
        waitFor(() -> vod.findViewById(R.id.vod_loading).getVisibility() == View.GONE);
        return vod;
    }

    /** The VOD screen as the main menu opens it, with its groups loaded. */
    private ActivityVOD vod() {
        mainMenu().findViewById(R.id.main_menu_video).performClick();
        return list(next(ActivityVOD.class));
    }

    /** The button of the i-th group in the group list (the wrap-around gives the ends ids of their own). */
    private static Button group(ActivityVOD vod, int i) {
        // Each child of the group list is a container whose first child is the button.
        return (Button) ((ViewGroup) ((ViewGroup) vod.findViewById(R.id.vod_list_group)).getChildAt(i)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task posted for that span, so timed
        // code in the activity fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String dialog() {
        // Throws if no dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The episode screen of the series in the first group, third slot. */
    private ActivityEpisode series() {
        // Button 3 on the first page of the first group is the series the episode tests use.
        vod().findViewById(R.id.vod_list_button_3).performClick();
        return next(ActivityEpisode.class);
    }

    /** The player the episode button opens, with its surface made as the window does. */
    private ActivityVideo play(ActivityEpisode episode, int index) {
        ((ViewGroup) episode.findViewById(R.id.episode_list_episode)).getChildAt(index).performClick();
        ActivityVideo video = next(ActivityVideo.class);
        // Robolectric's fake holder calls no callbacks by itself, so each registered callback is
        // told that the surface exists.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.findViewById(R.id.video_player)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        return video;
    }

    private static void prepared(ActivityVideo video) {
        waitFor(() -> visibility(video, R.id.video_loading) == View.GONE);
    }

    private static void seek(ActivityVideo video, String hours, String minutes, String seconds) {
        video.findViewById(R.id.video_function_seek).performClick();
        // The seek panel opens on the click and closes once the time is confirmed, whatever time
        // was entered.
        assertEquals(View.VISIBLE, visibility(video, R.id.video_seek));
        ((EditText) video.findViewById(R.id.video_seek_hours)).setText(hours);
        ((EditText) video.findViewById(R.id.video_seek_minutes)).setText(minutes);
        ((EditText) video.findViewById(R.id.video_seek_seconds)).setText(seconds);
        video.findViewById(R.id.video_seek_yes).performClick();
        assertEquals(View.GONE, visibility(video, R.id.video_seek));
    }

    /** A second on, the player's progress text matches the pattern. */
    private static void progress(ActivityVideo video, String pattern) {
        idle(1000);
        String progress = text(video, R.id.video_progress_text);
        // The actual text is the assertion message, so a failure shows where playback really is.
        assertTrue(progress, progress.matches(pattern));
    }

    /** Seeks to a time 5 s before the end, plays on to the end and lets the end countdown run out: the message it showed. */
    private static String playToEnd(ActivityVideo video, String hours, String minutes, String seconds) {
        seek(video, hours, minutes, seconds);
        // A valid seek reloads the stream, which shows the loading view until it is prepared.
        assertEquals(View.VISIBLE, visibility(video, R.id.video_loading));
        prepared(video);
        // Five seconds reach the end, and the extra 200 ms lets the end dialog come up.
        idle(5200);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(end.isShowing());
        String message = dialog();
        // The message is read first, because dialog() reads whatever dialog is latest; the
        // countdown then gets at most 10 one-second steps to close the dialog.
        for (int i = 0; i < 10 && end.isShowing(); i++)
            idle(1000);
        assertFalse(end.isShowing());
        return message;
    }

    @Test
    public void groupsPagesAndPaidMask() {
        ActivityVOD vod = vod();
        ViewGroup groups = vod.findViewById(R.id.vod_list_group);
        // Two groups; the first has two pages of items, so the page label shows 1/2.
        assertEquals(2, groups.getChildCount());
        assertEquals("1/2", text(vod, R.id.vod_list_page));
        int[] masks = {R.id.vod_list_mask_1, R.id.vod_list_mask_2, R.id.vod_list_mask_3, R.id.vod_list_mask_4, R.id.vod_list_mask_5, R.id.vod_list_mask_6};
        for (int i = 0; i < 6; i++)
            assertEquals(i + "", i == 1 ? View.VISIBLE : View.GONE, visibility(vod, masks[i]));
        vod.findViewById(R.id.vod_list_button_2).performClick();
        assertEquals(app.getString(R.string.vod_not_free_to_watch), dialog());
        // Nothing is started for the paid item.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        assertTrue(vod.findViewById(R.id.vod_list_button_5).requestFocus());
        // DPAD_DOWN from button 5 turns the page; page two holds a single item, which takes the
        // focus.
        vod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("2/2", text(vod, R.id.vod_list_page));
        assertEquals(View.VISIBLE, visibility(vod, R.id.vod_list_button_1));
        assertEquals(View.GONE, visibility(vod, R.id.vod_list_button_2));
        assertTrue(vod.findViewById(R.id.vod_list_button_1).isFocused());
        // Paging wraps both ways: down from the last page goes to the first, and up from the first
        // goes to the last.
        vod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("1/2", text(vod, R.id.vod_list_page));
        vod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("2/2", text(vod, R.id.vod_list_page));
        vod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("1/2", text(vod, R.id.vod_list_page));

        // The second group has a single page with one item.
        Button tube = group(vod, 1);
        assertEquals("網路影音", tube.getText().toString());
        tube.performClick();
        assertEquals("1/1", text(vod, R.id.vod_list_page));
        assertEquals(View.VISIBLE, visibility(vod, R.id.vod_list_button_1));
        assertEquals(View.GONE, visibility(vod, R.id.vod_list_button_2));
    }

    @Test
    public void groupListWrapsWithTheRemote() {
        // Leaving touch mode lets the group buttons take focus, as they would with a remote.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ActivityVOD vod = vod();
        assertTrue(group(vod, 1).requestFocus());
        // Down from the last group wraps to the first, and up wraps back.
        press(vod, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(group(vod, 0).isFocused());
        press(vod, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(group(vod, 1).isFocused());
    }

    @Test
    public void episodePlaysFromStoredPosition() {
        ActivityEpisode episode = series();
        assertEquals("海港人家", text(episode, R.id.episode_info_name));
        assertEquals("台灣", text(episode, R.id.episode_info_country));
        assertEquals("李四、張三", text(episode, R.id.episode_info_actor));
        assertEquals("港口一家三代。", text(episode, R.id.episode_info_brief));
        ViewGroup episodes = episode.findViewById(R.id.episode_list_episode);
        assertEquals(3, episodes.getChildCount());
        assertEquals("第2集", ((Button) episodes.getChildAt(1)).getText().toString());

        // A stored position of 600000 ms under this episode's key makes the player offer to resume
        // at 00:10:00.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("e-1003-1第1集", 600000).commit();
        ActivityVideo video = play(episode, 0);
        assertEquals(View.VISIBLE, visibility(video, R.id.video_option));
        video.findViewById(R.id.video_option_yes).performClick();
        assertEquals(View.GONE, visibility(video, R.id.video_option));
        prepared(video);
        assertEquals("海港人家 第1集", text(video, R.id.video_name_text));
        // After preparing and a one-second idle, the clock reads 2 or 3 seconds past the resume
        // point.
        progress(video, "00:10:0[23] / 01:05:00");

        // Two back presses are needed before the player finishes.
        video.onBackPressed();
        video.onBackPressed();
        assertTrue(video.isFinishing());
        int stored = PreferenceManager.getDefaultSharedPreferences(app).getInt("e-1003-1第1集", 0);
        // Leaving stores the position reached, between 602000 and 604000 ms, in place of the
        // earlier value.
        assertTrue(stored + "", stored > 602000 && stored < 604000);
    }

    @Test
    public void episodeStaysOpenAfterLeavingAndComingBack() {
        vod().findViewById(R.id.vod_list_button_3).performClick();
        // The intent that the VOD click produced is used to build the episode screen directly, so
        // its lifecycle can be driven step by step.
        ActivityController<ActivityEpisode> episode = Robolectric.buildActivity(ActivityEpisode.class, nextIntent()).setup();
        // A full leave and return must not finish the screen.
        episode.pause().stop().restart().start().resume();
        assertFalse(episode.get().isFinishing());
    }

    @Test
    public void seekAndNextEpisode() {
        ActivityVideo video = play(series(), 0);
        // With no stored position, the resume prompt is not shown.
        assertEquals(View.GONE, visibility(video, R.id.video_option));
        prepared(video);
        assertTrue(video.findViewById(R.id.video_seek_hours).isEnabled());
        // 1:05:00 equals the duration, so the seek is refused with a toast and no reload starts.
        seek(video, "1", "05", "00");
        assertEquals(app.getString(R.string.vod_seek_exceed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(video, R.id.video_loading));

        // 1:04:55 leaves 5 s; at the end the dialog announces the next episode, and the player
        // moves on to episode 2.
        String end = playToEnd(video, "1", "04", "55");
        assertTrue(end, end.endsWith(app.getString(R.string.vod_next_episode)));
        assertEquals("海港人家 第2集", text(video, R.id.video_name_text));
        prepared(video);

        // the third episode is not available
        video.findViewById(R.id.video_function_next).performClick();
        waitFor(() -> app.getString(R.string.channel_not_available).equals(dialog()));
    }

    @Test
    public void movieSeeksFastForwardsAndEnds() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        vod().findViewById(R.id.vod_list_button_4).performClick();
        ActivityEpisode episode = next(ActivityEpisode.class);
        assertEquals("星空下", text(episode, R.id.episode_info_name));
        ActivityVideo video = play(episode, 0);
        prepared(video);
        // A fresh start, 2 or 3 seconds in.
        progress(video, "00:00:0[23] / 01:35:00");

        seek(video, "1", "00", "00");
        prepared(video);
        progress(video, "01:00:0[23] / 01:35:00");

        View ff = video.findViewById(R.id.video_function_ff);
        assertTrue(ff.requestFocus());
        // ENTER on the focused fast-forward button reloads the stream about 20 s further on, which
        // the pattern below allows.
        press(video, KeyEvent.KEYCODE_ENTER);
        prepared(video);
        progress(video, "01:00:2[345] / 01:35:00");

        // in the last 20 s fast-forward has nowhere to go: playback stays where it is
        seek(video, "1", "34", "30");
        prepared(video);
        assertTrue(ff.requestFocus());
        press(video, KeyEvent.KEYCODE_ENTER);
        // From 1:34:30 the clock ends between 1:34:52 and 1:34:55 after two presses, so at most
        // one 20 s jump took effect and no reload is left running.
        press(video, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, visibility(video, R.id.video_loading));
        progress(video, "01:34:5[2-5] / 01:35:00");

        String end = playToEnd(video, "1", "34", "55");
        // The end of the last episode shows the last-episode message and closes the player.
        assertTrue(end, end.startsWith(app.getString(R.string.vod_last_episode)));
        assertTrue(video.isFinishing());
    }

    @Test
    public void youTubeEpisodePlays() {
        ActivityVOD vod = vod();
        group(vod, 1).performClick();
        vod.findViewById(R.id.vod_list_button_1).performClick();
        ActivityEpisode episode = next(ActivityEpisode.class);
        assertEquals("旅行日記", text(episode, R.id.episode_info_name));
        ((ViewGroup) episode.findViewById(R.id.episode_list_episode)).getChildAt(0).performClick();
        ActivityYouTubeVideo video = next(ActivityYouTubeVideo.class);
        // This player shows a buffering toast while it loads.
        waitFor(() -> app.getString(R.string.youtube_buffering).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("第1集", text(video, R.id.youtube_name_text));
        idle(3000);
        // ENTER on key up, after 3 s, shows the controls with the clock at 00:00:03.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.VISIBLE, visibility(video, R.id.youtube_ui));
        assertEquals("00:00:03 / 00:10:00", text(video, R.id.youtube_progress_text));

        // 10 minutes equals the 00:10:00 duration, so the seek is refused.
        video.findViewById(R.id.youtube_function_seek).performClick();
        ((EditText) video.findViewById(R.id.youtube_seek_minutes)).setText("10");
        video.findViewById(R.id.youtube_seek_yes).performClick();
        assertEquals(app.getString(R.string.vod_seek_exceed), ShadowToast.getTextOfLatestToast());
        // Cleared so that the wait below sees a new buffering toast for episode 2 and not the
        // earlier one.
        ShadowToast.reset();
        video.findViewById(R.id.youtube_function_next).performClick();
        assertEquals("第2集", text(video, R.id.youtube_name_text));
        // Switching episodes hides the controls.
        assertEquals(View.GONE, visibility(video, R.id.youtube_ui));
        waitFor(() -> app.getString(R.string.youtube_buffering).equals(ShadowToast.getTextOfLatestToast()));

        // the remote's OK before the player is ready does nothing
        ActivityYouTubeVideo early = Robolectric.buildActivity(ActivityYouTubeVideo.class, video.getIntent()).create().get();
        early.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, visibility(early, R.id.youtube_ui));
    }

    @Test
    public void adultVodBehindParentCode() {
        mainMenu().findViewById(R.id.main_menu_adult_video).performClick();
        ActivityParentCode code = next(ActivityParentCode.class);
        EditText input = code.findViewById(R.id.parent_input);
        // A wrong code shows a toast, keeps the screen open and starts nothing.
        input.setText("0000");
        code.findViewById(R.id.parent_button_confirm).performClick();
        assertEquals(app.getString(R.string.input_parent_code_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(code.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        input.setText("1234");
        code.findViewById(R.id.parent_button_confirm).performClick();
        // The right code closes the gate and opens the list with type adult.
        assertTrue(code.isFinishing());
        ActivityVOD vod = list(next(ActivityVOD.class));
        assertEquals("adult", vod.getIntent().getStringExtra("type"));
        assertEquals("1/1", text(vod, R.id.vod_list_page));
        // There is one page: item 2 is masked, and there is no third item.
        assertEquals(View.GONE, visibility(vod, R.id.vod_list_mask_1));
        assertEquals(View.VISIBLE, visibility(vod, R.id.vod_list_mask_2));
        assertEquals(View.GONE, visibility(vod, R.id.vod_list_button_3));
        vod.findViewById(R.id.vod_list_button_1).performClick();
        assertEquals("成人試看片", text(next(ActivityEpisode.class), R.id.episode_info_name));
    }
}
