/*
 * Checks the media browser, which lists the videos it finds under a USB folder. Tests write files
 * into a relative folder under the working directory before the activity opens, then read the page
 * label, for example 1/2, and the nine slot buttons. A click on a slot must send a view intent for
 * video with a FileProvider content uri and read permission. The @After hook deletes the whole
 * folder tree, so each test starts with an empty drive.
 */
package com.dalratro.fainbox;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends AppRun {
    /**
     * Slot buttons in order, so slot i is BUTTONS[i].
     */
    private static final int[] BUTTONS = {R.id.history_list_button_1, R.id.history_list_button_2, R.id.history_list_button_3,
            R.id.history_list_button_4, R.id.history_list_button_5, R.id.history_list_button_6,
            R.id.history_list_button_7, R.id.history_list_button_8, R.id.history_list_button_9};
    /** The USB folder that ActivityMedia scans (a relative path: under the working folder here). */
    private static final File USB = new File("storage/external_storage/sda1");

    @After
    public void removeUsb() throws IOException {
        File root = new File("storage");
        if (root.exists())
            try (Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
                // Reverse path order puts each child ahead of its parent, so folders are already
                // empty when File.delete reaches them, as it requires.
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
    }

    private static void put(String name) throws IOException {
        File file = new File(USB, name);
        // Creates nested folders such as sub/deep as needed; each file holds 1024 zero bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1024]);
    }

    private ActivityMedia media() {
        ActivityMain main = mainMenu();
        main.findViewById(R.id.main_menu_media).performClick();
        return next(ActivityMedia.class);
    }

    private static String page(ActivityMedia media) {
        return ((TextView) media.findViewById(R.id.history_list_page)).getText().toString();
    }

    /** The viewer gets the file through the app's FileProvider: the path its uri names. */
    private static String shared(String name) throws IOException {
        // The canonical path resolves the relative folder, so the result matches the uri path,
        // which is /root followed by the file's full path.
        return "/root" + new File(USB, name).getCanonicalPath();
    }

    private String open(ActivityMedia media, int slot) {
        // Clicks the slot, consumes the intent it started, checks that intent, and returns the uri
        // path so callers can tell which file was opened.
        media.findViewById(BUTTONS[slot]).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("content://com.dalratro.fainbox.fileprovider", intent.getData().getScheme() + "://" + intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return intent.getData().getPath();
    }

    @Test
    public void videoOnUsbOpensInViewer() throws IOException {
        put("movie.mp4");
        ActivityMedia media = media();
        // Waits for the scan to fill the first slot; one file gives one page and leaves the second
        // slot hidden.
        waitFor(() -> media.findViewById(BUTTONS[0]).getVisibility() == View.VISIBLE);
        assertEquals("1/1", page(media));
        assertEquals(View.GONE, media.findViewById(BUTTONS[1]).getVisibility());
        assertEquals(shared("movie.mp4"), open(media, 0));
    }

    @Test
    public void nineToAPageAndOnlyVideos() throws IOException {
        Set<String> videos = new HashSet<>();
        // Ten videos across nested folders give two pages at nine a page: nine on page 1, one on
        // page 2.
        String[] names = {"a.mp4", "b.mkv", "c.webm", "d.ts", "birthday.3gp", "f.mp4", "sub/g.mp4", "sub/deep/h.mkv", "sub/i.ts", "j.mp4"};
        for (String name : names) {
            put(name);
            videos.add(shared(name));
        }
        // These two files are not videos, so the set check below fails if either is listed.
        put("notes.txt");
        put("sub/cover.jpg");
        ActivityMedia media = media();
        waitFor(() -> page(media).equals("1/2"));

        Set<String> opened = new HashSet<>();
        for (int i = 0; i < 9; i++)
            opened.add(open(media, i));
        // DPAD_DOWN with focus on slot index 7 moves to page 2, where the single remaining video
        // sits in slot 0 and takes focus.
        assertTrue(media.findViewById(BUTTONS[7]).requestFocus());
        assertTrue(media.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals("2/2", page(media));
        assertTrue(media.findViewById(BUTTONS[0]).isFocused());
        for (int i = 1; i < 9; i++)
            assertEquals(View.GONE, media.findViewById(BUTTONS[i]).getVisibility());
        opened.add(open(media, 0));
        // The ten opened paths equal the ten written, so no video is missed or listed twice.
        assertEquals(videos, opened);

        // Up returns to page 1; a further up on page 1 keeps the page, yet the key is still
        // handled.
        assertTrue(media.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("1/2", page(media));
        assertTrue(media.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("1/2", page(media));
    }
}
