/*
 * Exercises ContentManager against the local server.Server that AppRun starts on port 18080,
 * checking result codes, parsed replies, the order jobs run in, and the data the manager keeps.
 * Most tests go through call, which hands the shared listener to addHttpRequest and then blocks on
 * the replies queue until a worker answers, leaving the message array in the messages field for
 * the asserts after it. Some tests stop or restart the server partway through to see what the
 * manager reports when the connection fails. Server.paid is reset to false before each test, so
 * redeemed cards do not carry over between tests.
 */
package com.dalratro.fainbox;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.dalratro.fainbox.ServerCommand.*;
import static org.junit.Assert.*;

/** ContentManager against the server stand-in: codes, parsing, job order, cached data. */
public class ContentManagerTest extends AppRun {
    private static final String ACCOUNT = "886911111111@box.example";
    private ContentManager cm;
    /**
     * Replies arrive on the manager's worker threads, so a blocking queue hands them to the test
     * thread; each entry is {code, messages}.
     */
    private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    /**
     * Shared by call and by the last stream request in groupsByLastRequest; it ignores the command
     * and records only the code and the message array.
     */
    private final ContentManager.OnResponseListener listener = (command, code, messages) -> replies.add(new Object[]{code, messages});
    /**
     * Message array of the latest call, overwritten by the next one.
     */
    private Object[] messages;

    @Before
    public void manager() {
        cm = app.getContentManager();
    }

    /**
     * Waits at most 20 seconds for the next reply and fails with "no reply" instead of hanging.
     */
    private Object[] reply() throws InterruptedException {
        Object[] reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return reply;
    }

    /**
     * The true first argument queues the request as urgent; the call then blocks until one reply
     * arrives and returns its code.
     */
    private int call(ServerCommand command, Object... params) throws InterruptedException {
        cm.addHttpRequest(true, listener, command, params);
        Object[] reply = reply();
        messages = (Object[]) reply[1];
        return (Integer) reply[0];
    }

    /**
     * Parses an ISO-8601 UTC instant, the form the expected expiry and EPG times are written in.
     */
    private static Date date(String text) {
        return Date.from(Instant.parse(text));
    }

    /**
     * Polls every 20 ms for at most 1000 rounds, about 20 seconds, then checks once more so a
     * change in the last round still passes. Unlike AppRun.waitFor it does not idle the main
     * looper, so it only suits conditions that worker threads set.
     */
    private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void repliesGiveZeroTheServersCodeOr99999() throws Exception {
        // Success is code 0; the version reply's only message is "true".
        assertEquals(0, call(Request_GetVersion));
        assertArrayEquals(new Object[]{"true"}, messages);
        // A wrong password and the second account give the server's own codes, 20001 and 20003,
        // passed through unchanged.
        assertEquals(20001, call(Request_Login, ACCOUNT, "wrong", "aa"));
        assertEquals(20003, call(Request_Login, "886922222222@box.example", "e5f6g7h8", "66-77-88-99-00-11"));
        // A successful login also stores both expirations, which are compared here as UTC
        // instants.
        assertEquals(0, call(Request_Login, ACCOUNT, "a1b2c3d4", "aa"));
        assertEquals(date("2019-12-31T16:00:00Z"), cm.getNormalExpiration());
        assertEquals(date("2019-06-30T16:00:00Z"), cm.getSpecialExpiration());

        // The server refuses ch-105 with 20108; for ch-101, messages[0] is the stream URL and
        // messages[1] a hash that the URL must carry as its query.
        assertEquals(20108, call(Request_Get_Live_Url, "ch-105"));
        assertEquals(0, call(Request_Get_Live_Url, "ch-101"));
        assertTrue((String) messages[0], ((String) messages[0]).contains("/media/live/ch-101.ts?hash=" + messages[1]));

        // The EPG reply echoes the channel id first, then the parsed TypeEPG list: four programs
        // for the day, the first covering its first six hours.
        assertEquals(0, call(Request_Get_EPG, "ch-101", "2024-01-01T00:00:00Z", "2024-01-02T00:00:00Z"));
        assertEquals("ch-101", messages[0]);
        @SuppressWarnings("unchecked") List<TypeEPG> epg = (List<TypeEPG>) messages[1];
        assertEquals(4, epg.size());
        assertEquals("深夜新聞", epg.get(0).name);
        assertEquals(date("2024-01-01T00:00:00Z"), epg.get(0).startTime);
        assertEquals(date("2024-01-01T06:00:00Z"), epg.get(0).endTime);

        // With the server down every request ends in 99999, but the messages keep the shape their
        // listeners expect: "false" and an empty string for the version, and the channel id with
        // an empty list for the EPG.
        server.Server.stop();
        assertEquals(99999, call(Request_GetVersion));
        assertArrayEquals(new Object[]{"false", ""}, messages);
        assertEquals(99999, call(Request_Get_EPG, "ch-101", "2024-01-01T00:00:00Z", "2024-01-02T00:00:00Z"));
        assertEquals("ch-101", messages[0]);
        assertTrue(((List<?>) messages[1]).isEmpty());
    }

    @Test
    public void urgentRequestsGoBeforeWaitingBackgroundOnes() throws Exception {
        // entered signals that the worker is inside the first listener; release holds it there
        // until all four requests below are queued.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        List<ServerCommand> order = Collections.synchronizedList(new ArrayList<>());
        ContentManager.OnResponseListener record = (command, code, m) -> order.add(command);
        // This background request's listener blocks its worker, so the requests added next must
        // wait instead of starting at once.
        cm.addHttpRequest(false, (command, code, m) -> {
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }, Request_GetVersion);
        assertTrue(entered.await(20, TimeUnit.SECONDS));
        // Two background requests are queued before two urgent ones; after release the urgent ones
        // come first and each kind keeps the order it was added in.
        cm.addHttpRequest(false, record, Request_Get_Live_Group);
        cm.addHttpRequest(false, record, Request_Get_Vod_Group);
        cm.addHttpRequest(true, record, Request_Get_Product);
        cm.addHttpRequest(true, record, Request_Get_Setting);
        release.countDown();
        // order is a synchronized list because the listeners add to it from a worker thread.
        until(() -> order.size() == 4);
        assertEquals(Arrays.asList(Request_Get_Product, Request_Get_Setting, Request_Get_Live_Group, Request_Get_Vod_Group), order);
    }

    /** As ActivityVOD asks: only the last group's request answers, and by then all groups are filled. */
    private List<TypeGroup> groupsByLastRequest(ServerCommand groups, ServerCommand streams, boolean adult) throws Exception {
        // When the group list arrives, each group's streams are requested in the background, all
        // with no listener except the last group's request, which gets the shared one; reply()
        // therefore returns when that last request answers.
        cm.addHttpRequest(true, (command, code, m) -> {
            List<TypeGroup> list = adult ? cm.getListAdultVodGroups() : cm.getListVodGroups();
            // Covers every group but the last; with a single group this loop does nothing and that
            // group's request carries the listener.
            for (int i = 0; i < list.size() - 1; i++)
                cm.addHttpRequest(false, null, streams, list.get(i).id);
            cm.addHttpRequest(false, listener, streams, list.get(list.size() - 1).id);
        }, groups);
        // This is the last stream request's reply, because the group request's own listener adds
        // nothing to replies.
        assertEquals(0, reply()[0]);
        return adult ? cm.getListAdultVodGroups() : cm.getListVodGroups();
    }

    @Test
    public void lastGroupRequestAnswersWhenAllGroupsAreFilled() throws Exception {
        List<TypeGroup> groups = groupsByLastRequest(Request_Get_Vod_Group, Request_Get_Vod_In_Group, false);
        // Two VOD groups, vg-movie first with seven streams and the second with one: eight VODs in
        // all, the count HistoryTest also relies on.
        assertEquals(2, groups.size());
        assertEquals("vg-movie", groups.get(0).id);
        assertEquals(7, groups.get(0).listStreams.size());
        assertEquals(1, groups.get(1).listStreams.size());
        for (TypeGroup group : groups)
            assertTrue(group.id, group.isDataReady);
        // The third stream of the first group is parsed with its type, paid and adult flags, free
        // end and an image URL ending in the server's file path; the first stream has no free
        // start, so freeStart stays null.
        TypeStream series = groups.get(0).listStreams.get(2);
        assertEquals("v-1003", series.id);
        assertEquals("series", series.type);
        assertTrue(series.isPaidContent);
        assertFalse(series.isAdultOnly);
        assertEquals(date("2099-12-31T23:59:59Z"), series.freeEnd);
        assertTrue(series.imageUrl, series.imageUrl.endsWith("/files/poster_3.png"));
        assertNull(groups.get(0).listStreams.get(0).freeStart);

        // The same helper with the adult commands and list: one group, which asks for a PIN, with
        // two streams flagged adult.
        List<TypeGroup> adult = groupsByLastRequest(Request_Get_Adult_Vod_Group, Request_Get_Adult_Vod_In_Group, true);
        assertEquals(1, adult.size());
        assertTrue(adult.get(0).hasPinCode);
        assertEquals(2, adult.get(0).listStreams.size());
        assertTrue(adult.get(0).listStreams.get(0).isAdultOnly);

        // A series' VOD data gives the episode count as a string and the episodes as listEPGs
        // entries, each with its own id and name.
        assertEquals(0, call(Request_Get_Vod_Data, "v-1003"));
        TypeStream vod = (TypeStream) messages[0];
        assertEquals("3", vod.episodes);
        assertEquals("第2集", vod.listEPGs.get(1).name);
        assertEquals("e-1003-3", vod.listEPGs.get(2).id);
    }

    @Test
    public void liveChannelsLoadWhileProcessing() throws Exception {
        // With the server down the load still ends: processing turns false and the channel groups
        // stay empty.
        server.Server.stop();
        cm.getLiveChannelAsync();
        until(() -> !cm.processing);
        assertTrue(cm.getListChannelGroups().isEmpty());

        // processing is already true when getLiveChannelAsync returns, before any reply, so a wait
        // on !processing cannot pass too early.
        server.Server.start(18080);
        cm.getLiveChannelAsync();
        assertTrue(cm.processing);
        until(() -> !cm.processing);
        List<TypeGroup> groups = cm.getListChannelGroups();
        assertEquals(2, groups.size());
        assertEquals(2, groups.get(0).listStreams.size());
        assertEquals(4, groups.get(1).listStreams.size());
        // Channel 104 in the second group has type youtube; adult channel groups are kept in a
        // list of their own, and every group is marked isDataReady once loading ends.
        TypeStream tube = groups.get(1).listStreams.get(1);
        assertEquals(104, tube.number);
        assertEquals("youtube", tube.type);
        List<TypeGroup> adult = cm.getListAdultChannelGroups();
        assertEquals(1, adult.size());
        assertTrue(adult.get(0).isPaidContent);
        assertEquals(2, adult.get(0).listStreams.size());
        assertTrue(adult.get(0).listStreams.get(1).isAdultOnly);
        assertTrue(adult.get(0).isDataReady && groups.get(0).isDataReady && groups.get(1).isDataReady);
    }

    /**
     * A minimal history entry: id and name only, with the name equal to the id.
     */
    private static TypeStream stream(String id) {
        TypeStream stream = new TypeStream();
        stream.id = id;
        stream.name = id;
        return stream;
    }

    @Test
    public void historyIsLatestFirstAndKeptForTheNextManager() {
        // Adding v-1001 a second time moves it to the front without a second entry, so two items
        // remain: v-1001, then v-1002.
        cm.addHistory(stream("v-1001"));
        cm.addHistory(stream("v-1002"));
        cm.addHistory(stream("v-1001"));
        // A new ContentManager on the same app reads the history back, so it outlives the first
        // manager; terminate sits in finally so the manager is shut down even when an assert
        // fails.
        ContentManager next = new ContentManager(app);
        try {
            List<TypeStream> history = next.getListViewHistory();
            assertEquals(2, history.size());
            assertEquals("v-1001", history.get(0).id);
            assertEquals("v-1002", history.get(1).id);
        } finally {
            next.terminate();
        }
    }

    @Test
    public void imageIsDownloadedOnceThenTakenFromItsFile() throws Exception {
        LinkedBlockingQueue<Bitmap> bitmaps = new LinkedBlockingQueue<>();
        File file = new File(app.getCacheDir(), "poster");
        String url = "http://127.0.0.1:18080/files/poster_1.png";
        // The first request downloads the poster, passes a decoded Bitmap to the listener and
        // writes the file with exactly the bytes of the resource the server serves.
        cm.addHttpImage(true, (view, bitmap) -> bitmaps.add(bitmap), null, url, file);
        assertNotNull(bitmaps.poll(20, TimeUnit.SECONDS));
        try (InputStream in = getClass().getResourceAsStream("/server/poster_1.png")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }

        // With the server stopped a bitmap still arrives, so it comes from the file written by the
        // first request.
        server.Server.stop();
        cm.addHttpImage(true, (view, bitmap) -> bitmaps.add(bitmap), null, url, file);
        assertNotNull(bitmaps.poll(20, TimeUnit.SECONDS));
        assertTrue(file.isFile());
    }

    @Test
    public void expiryAndDaysLeftFollowTheServersTime() throws Exception {
        // Both expirations lie in the past, so getTimeRemain is negative: whole days from now to
        // the normal expiry, minus one. Example: 100.3 days after that expiry, DAYS.between
        // truncates to -100 and the expected value is -101.
        assertEquals(0, call(Request_Login, ACCOUNT, "a1b2c3d4", "aa"));
        assertTrue(cm.isNormalExpire());
        assertTrue(cm.isSpecialExpire());
        assertEquals(ChronoUnit.DAYS.between(Instant.now(), Instant.parse("2019-12-31T16:00:00Z")) - 1, cm.getTimeRemain());

        // With paid set the redeem succeeds, yet the manager still reports expiry until the next
        // login reads the new date.
        server.Server.paid = true;
        assertEquals(0, call(Request_Redeem_Card, "1111222233334444"));
        assertTrue(cm.isNormalExpire());
        assertEquals(0, call(Request_Login, ACCOUNT, "a1b2c3d4", "aa"));
        assertFalse(cm.isNormalExpire());
        assertTrue(cm.isSpecialExpire());
        // After that login the days left come to 29, counted as traced above; the count is read
        // after a brief sleep.
        Thread.sleep(2);
        assertEquals(29, cm.getTimeRemain());

        // A second card, again read only at the next login, also lifts the special expiry, so
        // neither is expired.
        assertEquals(0, call(Request_Redeem_Card, "2222333344445555"));
        assertEquals(0, call(Request_Login, ACCOUNT, "a1b2c3d4", "aa"));
        assertFalse(cm.isSpecialExpire());
        assertFalse(cm.isNormalExpire());
    }
}
