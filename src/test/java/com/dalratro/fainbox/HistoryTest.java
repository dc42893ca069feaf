/*
 * Drives ActivityHistory through the app's own screens against the local server: watching a video
 * adds an entry, the grid shows nine entries per page, and entries missing from the server's VOD
 * groups are shown masked. A click on an entry opens nothing, either with an expiry dialog when
 * the account's time has ended or silently when the server is down as the screen opens. Each test
 * reaches the main menu through AppRun.mainMenu and opens the history screen from its button,
 * using the intent the app started.
 */
package com.dalratro.fainbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppRun {
    /**
     * The nine entry buttons in grid order; BUTTONS[i] and MASKS[i] belong to the same cell.
     */
    private static final int[] BUTTONS = {R.id.history_list_button_1, R.id.history_list_button_2, R.id.history_list_button_3,
            R.id.history_list_button_4, R.id.history_list_button_5, R.id.history_list_button_6,
            R.id.history_list_button_7, R.id.history_list_button_8, R.id.history_list_button_9};
    /**
     * A mask shows over a cell whose entry is not among the server's VOD groups, as the asserts
     * below show.
     */
    private static final int[] MASKS = {R.id.history_list_mask_1, R.id.history_list_mask_2, R.id.history_list_mask_3,
            R.id.history_list_mask_4, R.id.history_list_mask_5, R.id.history_list_mask_6,
            R.id.history_list_mask_7, R.id.history_list_mask_8, R.id.history_list_mask_9};

    /**
     * Returns the controller, not the activity, so a test can pause and resume the screen.
     */
    private ActivityController<ActivityHistory> history(ActivityMain main) {
        main.findViewById(R.id.main_menu_history).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityHistory.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityHistory.class, intent).setup();
    }

    /**
     * Page indicator, as "current/total".
     */
    private static String page(ActivityHistory history) {
        return ((TextView) history.findViewById(R.id.history_list_page)).getText().toString();
    }

    @Test
    public void showsWhatWasWatched() {
        // Opens the first VOD and then its first episode; once the video player has started, the
        // history holds that VOD.
        ActivityMain main = mainMenu();
        main.findViewById(R.id.main_menu_video).performClick();
        ActivityVOD vod = next(ActivityVOD.class);
        waitFor(() -> vod.findViewById(R.id.vod_list_button_1).getVisibility() == View.VISIBLE);
        vod.findViewById(R.id.vod_list_button_1).performClick();
        ActivityEpisode episode = next(ActivityEpisode.class);
        ((LinearLayout) episode.findViewById(R.id.episode_list_episode)).getChildAt(0).performClick();
        assertEquals(com.dalratro.fainbox.player.ActivityVideo.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ActivityHistory history = history(main).get();
        // waitFor idles the main looper until the page text appears, which means the entries have
        // been drawn.
        waitFor(() -> page(history).equals("1/1"));
        // One entry: the first button is visible and unmasked and the second is gone; the stored
        // name shows which VOD was recorded.
        assertEquals(View.VISIBLE, history.findViewById(BUTTONS[0]).getVisibility());
        assertEquals(View.GONE, history.findViewById(MASKS[0]).getVisibility());
        assertEquals(View.GONE, history.findViewById(BUTTONS[1]).getVisibility());
        assertEquals("山城故事", app.getContentManager().getListViewHistory().get(0).name);

        // the account's time has ended: the item is not opened
        history.findViewById(BUTTONS[0]).performClick();
        // The stored account's time has ended, so the click shows the expiry dialog and starts no
        // activity.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(history.getString(R.string.main_normal_expire), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pagesAndRemovedItems() {
        ActivityMain main = mainMenu();
        ActivityController<ActivityHistory> controller = history(main);
        ActivityHistory history = controller.get();
        waitFor(() -> page(history).equals("1/1"));
        // No history yet: page 1/1 with all nine buttons gone.
        for (int id : BUTTONS)
            assertEquals(View.GONE, history.findViewById(id).getVisibility());

        // two items no longer on the server, then the eight VODs there: ten, latest first
        ContentManager cm = app.getContentManager();
        // Two entries that are not in the server's VOD groups, each with its own image hash and a
        // poster URL the server does serve.
        for (int i = 1; i <= 2; i++) {
            TypeStream gone = new TypeStream();
            gone.id = "v-gone-" + i;
            gone.name = "gone " + i;
            gone.imageHash = "gone" + i;
            gone.imageUrl = "http://127.0.0.1:18080/files/poster_1.png";
            cm.addHistory(gone);
        }
        ArrayList<TypeStream> all = new ArrayList<>();
        for (TypeGroup group : cm.getListVodGroups())
            all.addAll(group.listStreams);
        assertEquals(8, all.size());
        // The eight VODs, then the first one again: 2 + 8 = 10 entries, because the repeat only
        // moves to the front. Latest first: all[0], all[7] down to all[1], gone 2, gone 1.
        for (TypeStream stream : all)
            cm.addHistory(stream);
        cm.addHistory(all.get(0));
        assertEquals(10, cm.getListViewHistory().size());

        // Pausing and resuming makes the screen read the history again.
        controller.pause().resume();
        waitFor(() -> page(history).equals("1/2"));
        // Ten entries over nine buttons gives 1/2; of the first nine, only the ninth, "gone 2", is
        // masked.
        for (int i = 0; i < 9; i++) {
            assertEquals(View.VISIBLE, history.findViewById(BUTTONS[i]).getVisibility());
            assertEquals(i == 8 ? View.VISIBLE : View.GONE, history.findViewById(MASKS[i]).getVisibility());
        }

        // DOWN on the last button of page one turns to 2/2, where the only entry, "gone 1", is
        // masked and focused and the other eight buttons are hidden.
        View last = history.findViewById(BUTTONS[8]);
        assertTrue(last.requestFocus());
        assertTrue(history.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals("2/2", page(history));
        assertEquals(View.VISIBLE, history.findViewById(MASKS[0]).getVisibility());
        for (int i = 1; i < 9; i++)
            assertEquals(View.GONE, history.findViewById(BUTTONS[i]).getVisibility());
        assertTrue(history.findViewById(BUTTONS[0]).isFocused());
        // UP returns to 1/2; a second UP stays on page one, and the key is still reported as
        // handled.
        assertTrue(history.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("1/2", page(history));
        assertTrue(history.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("1/2", page(history));

        // a server with no VOD groups: the grid is still built, every item shown as gone
        cm.getListVodGroups().clear();
        // The VOD groups are cleared in place and the group response is delivered directly; every
        // entry now counts as gone, so even the first is masked.
        history.onResponse(ServerCommand.Request_Get_Vod_Group, 0);
        assertEquals(View.VISIBLE, history.findViewById(MASKS[0]).getVisibility());
    }

    @Test
    public void clickBeforeTheListArrivesOpensNothing() {
        ActivityMain main = mainMenu();
        ContentManager cm = app.getContentManager();
        server.Server.paid = true;
        int[] codes = {-1, -1};
        // A card and a new login, both urgent, so the account is no longer expired; the wait
        // checks that both codes are 0.
        cm.addHttpRequest(true, (command, c, m) -> codes[0] = c, ServerCommand.Request_Redeem_Card, "1111222233334444");
        cm.addHttpRequest(true, (command, c, m) -> codes[1] = c, ServerCommand.Request_Login, cm.account, cm.password, cm.mac);
        waitFor(() -> codes[0] == 0 && codes[1] == 0);
        assertFalse(cm.isNormalExpire());

        // The server stops before the history screen opens, so its list cannot load; a click on
        // the first button then starts nothing.
        server.Server.stop();
        ActivityHistory history = history(main).get();
        history.findViewById(BUTTONS[0]).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
