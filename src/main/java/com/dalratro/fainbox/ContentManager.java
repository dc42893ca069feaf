/*
 * Puts a single-threaded job queue in front of the server. Callers add HTTP requests or image
 * loads through addJob. For each request, the worker builds the URL and form body from a
 * ServerCommand, posts it through CommonMethod.sendHttpPost with the session token, and passes a
 * reply with code 0 to parse. parse stores the reply's data in this object's fields and lists,
 * such as the token, expirations, clock offset, groups, streams, bills and products; the getters
 * return those lists, and the listener receives any values for that one call. View history is
 * saved to a private file with Java serialization, and a daemon timer samples the app's received
 * bytes once a second.
 */
package com.dalratro.fainbox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Process;
import android.util.Log;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the app's requests to the server and keeps what the replies hold. Every request and image
 * runs on one worker thread, in the order added; an urgent one (true) goes before the background
 * ones (false) still waiting. Listeners are called on the worker thread.
 */
public class ContentManager {

    public interface OnResponseListener {
        void onResponse(ServerCommand command, int code, Object... messages);
    }

    public interface OnDownloadedListener {
        void onDownloaded(ImageView view, Bitmap bitmap);
    }

    public String mac;
    public String phone;
    public String card;
    /**
     * account and password are filled in by sign-up, card register, restore and account-convert
     * replies.
     */
    public String account;
    public String password;
    /**
     * volatile because getLiveChannelAsync sets it on the caller's thread and clears it on the
     * worker thread, so other threads reading it see the worker's write.
     */
    public volatile boolean processing;
    /**
     * Starts with an empty id and url; a setting reply replaces the whole object.
     */
    public TypeAdvertise saveImage;
    /**
     * These three stay 0 until a setting reply supplies them.
     */
    public int savingTime1;
    public int savingTime2;
    public int savingStayTime;
    /** Bytes received by the app in the last second, in KB. */
    public int byteRate;

    private Context context;
    private String host;
    private String token;
    private ExecutorService executor;
    /**
     * Both job lists are guarded by the monitor of listJobs and hold jobs that have not started
     * yet.
     */
    private final LinkedList<Runnable> listUrgentJobs = new LinkedList<>();
    private final LinkedList<Runnable> listJobs = new LinkedList<>();
    private Timer timer;
    /**
     * After construction, only the timer thread reads or writes this.
     */
    private long lastRxBytes;
    /**
     * Shared by all date parsing. SimpleDateFormat is not thread-safe, but parsing happens only
     * inside worker jobs.
     */
    private SimpleDateFormat sdf;

    /**
     * Server clock minus device clock in milliseconds, measured at login; for example, a server
     * time of 12:00:05 read when the device shows 12:00:00 gives 5000. It is 0 before any login.
     */
    private long serverTimeOffset;
    /**
     * Both expirations start at the epoch, so before a login reply both count as expired.
     */
    private Date normalExpiration = new Date(0);
    private Date specialExpiration = new Date(0);

    private ArrayList<TypeAdvertise> listAdVideos = new ArrayList<>();
    private ArrayList<TypeAdvertise> listAdImages = new ArrayList<>();
    private ArrayList<TypeGroup> listChannelGroups = new ArrayList<>();
    private ArrayList<TypeGroup> listAdultChannelGroups = new ArrayList<>();
    private ArrayList<TypeGroup> listVodGroups = new ArrayList<>();
    private ArrayList<TypeGroup> listAdultVodGroups = new ArrayList<>();
    private ArrayList<TypeStream> listViewHistory = new ArrayList<>();
    private ArrayList<TypeBill> listBills = new ArrayList<>();
    private ArrayList<TypeProduct> listProducts = new ArrayList<>();

    public ContentManager(Context context) {
        this.context = context;
        host = context.getString(R.string.server_host);
        // A single thread means jobs never overlap, so parse can update fields without locking; as
        // a daemon thread it does not keep the process alive.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "ContentManager");
                thread.setDaemon(true);
                return thread;
            }
        });

        // Placeholder so saveImage is not null before the setting reply arrives.
        saveImage = new TypeAdvertise();
        saveImage.id = "";
        saveImage.url = "";

        // Server times are UTC with a literal trailing Z, parsed the same way whatever the
        // device's time zone.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Runs on the constructing thread, before any job can touch the history list.
        loadHistory();

        // Taken as a baseline so the first tick measures only one second of traffic.
        lastRxBytes = TrafficStats.getUidRxBytes(Process.myUid());
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long rxBytes = TrafficStats.getUidRxBytes(Process.myUid());
                // Bytes since the last tick, in whole KB; for example, 2560000 more bytes than
                // last time gives 2500. The result is floored at 0 when the counter goes
                // backwards, as it does when TrafficStats reports -1 for unsupported.
                byteRate = (int) Math.max((rxBytes - lastRxBytes) / 1024, 0);
                lastRxBytes = rxBytes;
            }
        }, 1000, 1000);
    }

    /**
     * shutdownNow drops queued worker tasks and interrupts the one running; after this, addJob's
     * execute call is rejected by the executor.
     */
    public void terminate() {
        timer.cancel();
        executor.shutdownNow();
    }

    /**
     * The listener receives the reply code and the values parse returned. On failure these are
     * empty, except for the defaults that request sets for the version and EPG commands. A null
     * listener skips the callback.
     */
    public void addHttpRequest(boolean urgent, final OnResponseListener listener, final ServerCommand command, final Object... params) {
        addJob(urgent, new Runnable() {
            @Override
            public void run() {
                Reply reply = request(command, params);
                if (listener != null) {
                    listener.onResponse(command, reply.code, reply.messages);
                }
            }
        });
    }

    /**
     * The file doubles as a cache: an existing file is decoded without downloading. The listener
     * runs only when decoding produces a bitmap, and it runs on the worker thread, so it has to
     * hand the bitmap to the UI thread before setting it on view.
     */
    public void addHttpImage(boolean urgent, final OnDownloadedListener listener, final ImageView view, final String url, final File file) {
        addJob(urgent, new Runnable() {
            @Override
            public void run() {
                if (!file.isFile()) {
                    Log.d("BoxFain", "Download image: " + url);
                    // The download result is ignored; a failed download leaves no file, so
                    // decodeFile returns null and the miss is logged.
                    CommonMethod.downloadFile(url, file, null);
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    listener.onDownloaded(view, bitmap);
                } else {
                    Log.d("BoxFain", "Image not available: " + url);
                }
            }
        });
    }

    /**
     * Loads the live and adult channel groups and the channels of each; processing stays true
     * until all have been loaded.
     */
    public void getLiveChannelAsync() {
        // Set before the job is queued, so a caller checking right after this call already sees it
        // as busy.
        processing = true;
        addJob(false, new Runnable() {
            @Override
            public void run() {
                // Channels are fetched only when the group list loaded. The loop walks the list
                // that reply just stored, and each channel reply fills its group through
                // fillGroup.
                if (request(ServerCommand.Request_Get_Live_Group).code == 0) {
                    for (TypeGroup group : listChannelGroups) {
                        request(ServerCommand.Request_Get_Live_Channel, group.id);
                    }
                }
                if (request(ServerCommand.Request_Get_Adult_Live_Group).code == 0) {
                    for (TypeGroup group : listAdultChannelGroups) {
                        request(ServerCommand.Request_Get_Adult_Live_Channel, group.id);
                    }
                }
                // Cleared whatever codes the group and channel requests returned.
                processing = false;
            }
        });
    }

    /**
     * Each getter returns the field itself, not a copy; most replies assign a new list, so a
     * reference taken earlier keeps the old contents.
     */
    public ArrayList<TypeAdvertise> getListAdVideos() {
        return listAdVideos;
    }

    public ArrayList<TypeAdvertise> getListAdImages() {
        return listAdImages;
    }

    public ArrayList<TypeGroup> getListChannelGroups() {
        return listChannelGroups;
    }

    public ArrayList<TypeGroup> getListAdultChannelGroups() {
        return listAdultChannelGroups;
    }

    public ArrayList<TypeGroup> getListVodGroups() {
        return listVodGroups;
    }

    public ArrayList<TypeGroup> getListAdultVodGroups() {
        return listAdultVodGroups;
    }

    public ArrayList<TypeStream> getListViewHistory() {
        return listViewHistory;
    }

    /**
     * Pay history replaces this list, and the Csky pay, activity and card history commands append
     * to it. For one combined list without repeats, pay history has to be requested first and only
     * once per refresh.
     */
    public ArrayList<TypeBill> getListBills() {
        return listBills;
    }

    public ArrayList<TypeProduct> getListProducts() {
        return listProducts;
    }

    /** The latest first; a stream seen again moves to the front. */
    public void addHistory(TypeStream stream) {
        // Entries are compared with equals on their ids, so no entry in the list may have a null
        // id. Only the first match is removed, which is enough because every add keeps ids unique.
        for (int i = 0; i < listViewHistory.size(); i++) {
            if (listViewHistory.get(i).id.equals(stream.id)) {
                listViewHistory.remove(i);
                break;
            }
        }
        // The newest entry goes to index 0, and the list has no size limit.
        listViewHistory.add(0, stream);
        try {
            // The whole list is rewritten on the caller's thread each time, which requires the
            // stored objects to be Serializable. A failure is only logged, so memory and file can
            // disagree until the next successful save.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), "history")));
            out.writeObject(listViewHistory);
            out.close();
        } catch (Exception e) {
            Log.d("BoxFain", "Save history fail: " + e);
        }
    }

    public Date getServerTime() {
        // The device clock, corrected by the offset measured at the last login.
        return new Date(System.currentTimeMillis() + serverTimeOffset);
    }

    public Date getNormalExpiration() {
        return normalExpiration;
    }

    public Date getSpecialExpiration() {
        return specialExpiration;
    }

    public boolean isNormalExpire() {
        // Expired once server time reaches the date; before any login this is true because the
        // date is still the epoch.
        return !getServerTime().before(normalExpiration);
    }

    public boolean isSpecialExpire() {
        return !getServerTime().before(specialExpiration);
    }

    public int getTimeRemain() {
        // Whole days left, rounded down; for example, 36 hours left gives 1, and 1 hour past
        // expiry gives -1, not 0.
        return (int) Math.floorDiv(normalExpiration.getTime() - getServerTime().getTime(), 86400000L);
    }

    /**
     * Each call queues the job and submits one executor task. That task runs whichever job is due
     * when it starts, not necessarily its own, so an urgent job added later goes ahead of
     * background jobs that have not started. Every job added gets a task, so poll never finds both
     * lists empty.
     */
    private void addJob(boolean urgent, Runnable job) {
        synchronized (listJobs) {
            if (urgent) {
                listUrgentJobs.add(job);
            } else {
                listJobs.add(job);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Runnable next;
                synchronized (listJobs) {
                    // For example, with background jobs A and B queued and A running, adding
                    // urgent job U makes the next two tasks run U and then B.
                    next = listUrgentJobs.isEmpty() ? listJobs.poll() : listUrgentJobs.poll();
                }
                next.run();
            }
        });
    }

    /**
     * Replaces the empty history with the saved list. A missing file leaves it empty, and a read
     * failure is logged and also leaves it empty.
     */
    @SuppressWarnings("unchecked")
    private void loadHistory() {
        File file = new File(context.getFilesDir(), "history");
        if (file.isFile()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                listViewHistory = (ArrayList<TypeStream>) in.readObject();
                in.close();
            } catch (Exception e) {
                Log.d("BoxFain", "Load history fail: " + e);
            }
        }
    }

    private static class Reply {
        /**
         * messages starts as an empty array, so listeners never receive null.
         */
        int code;
        Object[] messages = new Object[0];
    }

    /**
     * Sends one command and keeps what its reply holds. The code is 0 on success, the server's
     * code when it refuses, and 99999 when it can't be reached or its reply can't be read.
     */
    private Reply request(ServerCommand command, Object... params) {
        Reply reply = new Reply();
        // host is the only argument used to fill the command's URL format string.
        String url = String.format(command.getUrl(), host);
        Object[] encoded = new Object[params.length];
        try {
            for (int i = 0; i < params.length; i++) {
                // Each parameter is turned into text and then form-encoded before formatting, so
                // characters such as & or = inside a value stay part of that value; a null
                // parameter becomes the text null.
                encoded[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        // Encoded values fill the command's parameter template in order; String.format ignores
        // extra values and throws when there are too few.
        String parameter = String.format(command.getParameter(), encoded);
        Log.d("BoxFain", "Request: " + url + " " + parameter);

        String text = CommonMethod.sendHttpPost(url, parameter, token);
        if (text == null) {
            reply.code = 99999;
        } else {
            try {
                JSONObject json = new JSONObject(text);
                // A missing or non-integer code counts as an unreadable reply.
                reply.code = json.getInt("code");
                if (reply.code == 0) {
                    // Data is parsed only for code 0; a refused reply keeps the empty messages.
                    reply.messages = parse(command, json, params);
                }
            } catch (JSONException | ParseException e) {
                Log.d("BoxFain", "Reply of " + command + " unreadable: " + e);
                reply.code = 99999;
            }
        }
        Log.d("BoxFain", "Response: " + command + ", code: " + reply.code);

        // Version and EPG listeners always get their usual shape: version receives "false" with an
        // empty URL, and EPG receives the requested channel id with an empty list, which requires
        // at least one parameter.
        if (reply.code != 0) {
            if (command == ServerCommand.Request_GetVersion) {
                reply.messages = new Object[]{"false", ""};
            } else if (command == ServerCommand.Request_Get_EPG || command == ServerCommand.Request_Get_Adult_EPG) {
                reply.messages = new Object[]{String.valueOf(params[0]), new ArrayList<TypeEPG>()};
            }
        }
        return reply;
    }

    /**
     * Commands that only store state return an empty array; the rest return values in fixed
     * positions for the listener. A missing required key throws JSONException, which request turns
     * into 99999, and any fields this reply assigned before the failure keep their new values.
     */
    private Object[] parse(ServerCommand command, JSONObject json, Object... params) throws JSONException, ParseException {
        switch (command) {
            case Request_GetVersion: {
                int installed = 0;
                try {
                    // Falls back to 0 when the package can't be found, which counts as older than
                    // any positive server versionCode.
                    installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("BoxFain", "PackageManager NameNotFoundException: " + e);
                }
                // For example, installed 12 and server 12 gives {"true"}, while installed 11 gives
                // {"false", url}.
                if (installed >= json.getInt("versionCode")) {
                    return new Object[]{"true"};
                }
                return new Object[]{"false", json.getString("url")};
            }
            case Request_Login:
            case Request_Change_Device_Id:
                // The token is sent with every later request. The clock offset is measured when
                // the reply is parsed, so the time the reply spent in transit makes it slightly
                // low.
                token = json.getString("token");
                normalExpiration = parseDate(json.getString("normalExpiration"));
                specialExpiration = parseDate(json.getString("specialExpiration"));
                serverTimeOffset = parseDate(json.getString("serverTime")).getTime() - System.currentTimeMillis();
                break;
            case Request_Sign_Up:
            case Request_Card_Register:
            case Request_Restore:
            case Request_Account_Convert:
                account = json.getString("account");
                password = json.getString("password");
                break;
            case Request_Get_Advertise:
                listAdVideos = parseAds(json.getJSONArray("videos"));
                listAdImages = parseAds(json.getJSONArray("images"));
                break;
            case Request_Get_Setting: {
                // A setting reply both stores the screensaver values and returns the marquee text
                // to the listener.
                JSONObject image = json.getJSONObject("screensaver");
                TypeAdvertise typeImage = new TypeAdvertise();
                typeImage.id = image.getString("id");
                typeImage.url = image.getString("url");
                saveImage = typeImage;
                savingTime1 = json.getInt("savingTime1");
                savingTime2 = json.getInt("savingTime2");
                savingStayTime = json.getInt("savingStayTime");
                return new Object[]{json.getString("marquee")};
            }
            case Request_Get_Live_Group:
                listChannelGroups = parseGroups(json.getJSONArray("groups"));
                break;
            case Request_Get_Adult_Live_Group:
                listAdultChannelGroups = parseGroups(json.getJSONArray("groups"));
                break;
            case Request_Get_Vod_Group:
                listVodGroups = parseGroups(json.getJSONArray("groups"));
                break;
            case Request_Get_Adult_Vod_Group:
                listAdultVodGroups = parseGroups(json.getJSONArray("groups"));
                break;
            case Request_Get_Live_Channel:
                // params[0] is the group id that was sent, and it picks which stored group
                // receives the streams.
                fillGroup(listChannelGroups, String.valueOf(params[0]), json.getJSONArray("streams"), false);
                break;
            case Request_Get_Adult_Live_Channel:
                fillGroup(listAdultChannelGroups, String.valueOf(params[0]), json.getJSONArray("streams"), true);
                break;
            case Request_Get_Vod_In_Group:
                fillGroup(listVodGroups, String.valueOf(params[0]), json.getJSONArray("streams"), false);
                break;
            case Request_Get_Adult_Vod_In_Group:
                fillGroup(listAdultVodGroups, String.valueOf(params[0]), json.getJSONArray("streams"), true);
                break;
            case Request_Get_Vod_Data:
            case Request_Get_Adult_Vod_Data: {
                JSONObject vod = json.getJSONObject("vod");
                // Each episode becomes an EPG entry holding only its id and name, and episodes
                // holds their count as text.
                TypeStream stream = parseStream(vod, command == ServerCommand.Request_Get_Adult_Vod_Data);
                JSONArray episodes = vod.getJSONArray("episodes");
                stream.listEPGs = new ArrayList<>();
                for (int i = 0; i < episodes.length(); i++) {
                    JSONObject episode = episodes.getJSONObject(i);
                    TypeEPG epg = new TypeEPG();
                    epg.id = episode.getString("id");
                    epg.name = episode.getString("name");
                    stream.listEPGs.add(epg);
                }
                stream.episodes = String.valueOf(episodes.length());
                return new Object[]{stream};
            }
            // Live URL replies return url then hash; VOD URL replies return url then auth.
            case Request_Get_Live_Url:
            case Request_Get_Adult_Live_Url:
                return new Object[]{json.getString("url"), json.getString("hash")};
            case Request_Get_Vod_Url:
            case Request_Get_Adult_Vod_Url:
                return new Object[]{json.getString("url"), json.getString("auth")};
            case Request_Get_EPG:
            case Request_Get_Adult_EPG: {
                JSONArray array = json.getJSONArray("epg");
                ArrayList<TypeEPG> listEPG = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    TypeEPG epg = new TypeEPG();
                    epg.id = item.getString("id");
                    epg.name = item.getString("name");
                    // rating is optional and becomes an empty string when absent; start and end
                    // are required and must match the date pattern.
                    epg.rating = item.optString("rating");
                    epg.startTime = parseDate(item.getString("start"));
                    epg.endTime = parseDate(item.getString("end"));
                    listEPG.add(epg);
                }
                // The reply's own id comes first, matching the order request uses for the failure
                // default.
                return new Object[]{json.getString("id"), listEPG};
            }
            case Request_Get_Product: {
                JSONArray array = json.getJSONArray("products");
                ArrayList<TypeProduct> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    TypeProduct product = new TypeProduct();
                    product.id = item.getString("id");
                    product.type = item.getString("type");
                    product.name = item.getString("name");
                    product.price = item.getString("price");
                    list.add(product);
                }
                // Assigned only after every item is parsed, so one bad item leaves the previous
                // product list in place.
                listProducts = list;
                break;
            }
            case Request_Pay:
                return new Object[]{json.getString("url")};
            case Request_Get_Pay_History:
                // Emptied before the records are read, so if the records key is missing the bills
                // are already cleared.
                listBills = new ArrayList<>();
                // Each history source tags its bills with its own fixed type label.
                addBills(json.getJSONArray("records"), "紅陽");
                break;
            case Request_Get_Csky_Pay_History:
                addBills(json.getJSONArray("records"), "星際");
                break;
            case Request_Get_Activity_History:
                addBills(json.getJSONArray("records"), "系統活動");
                break;
            case Request_Get_Card_History:
                addBills(json.getJSONArray("records"), "兌換卡");
                break;
            case Request_Redeem_Card:
                return new Object[]{json.getString("name"), parseDate(json.getString("date"))};
            case Request_Get_Pin_Code_Status:
                return new Object[]{json.getString("status")};
            default:
                break;
        }
        return new Object[0];
    }

    /**
     * Throws ParseException for text that does not match the UTC pattern; request treats that as
     * an unreadable reply.
     */
    private Date parseDate(String text) throws ParseException {
        return sdf.parse(text);
    }

    private Date optDate(JSONObject json, String name) throws ParseException {
        // A missing key or JSON null gives null, so absent free windows stay null; any other text
        // must match the pattern.
        return json.isNull(name) ? null : parseDate(json.optString(name));
    }

    /**
     * All six keys are required, so one incomplete ad fails the whole advertise reply; start and
     * end are kept as raw strings, unlike the free dates on groups.
     */
    private ArrayList<TypeAdvertise> parseAds(JSONArray array) throws JSONException {
        ArrayList<TypeAdvertise> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            TypeAdvertise ad = new TypeAdvertise();
            ad.id = item.getString("id");
            ad.start = item.getString("start");
            ad.end = item.getString("end");
            ad.time = item.getInt("time");
            ad.url = item.getString("url");
            ad.reportUrl = item.getString("reportUrl");
            list.add(ad);
        }
        return list;
    }

    /**
     * Optional keys default to an empty string or false, and free dates to null. Each group starts
     * with an empty stream list, and isDataReady is set only by fillGroup.
     */
    private ArrayList<TypeGroup> parseGroups(JSONArray array) throws JSONException, ParseException {
        ArrayList<TypeGroup> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            TypeGroup group = new TypeGroup();
            group.id = item.getString("id");
            group.name = item.getString("name");
            group.ad = item.optString("ad");
            group.isPaidContent = item.optBoolean("isPaidContent");
            group.hasPinCode = item.optBoolean("hasPinCode");
            group.freeStart = optDate(item, "freeStart");
            group.freeEnd = optDate(item, "freeEnd");
            group.listStreams = new ArrayList<>();
            list.add(group);
        }
        return list;
    }

    /**
     * Parses every stream first, so one bad stream leaves all groups untouched. It then gives the
     * list to each group whose id matches, sharing the same list object when several match; an
     * unknown id discards the streams.
     */
    private void fillGroup(ArrayList<TypeGroup> list, String id, JSONArray array, boolean isAdult) throws JSONException, ParseException {
        ArrayList<TypeStream> listStreams = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            listStreams.add(parseStream(array.getJSONObject(i), isAdult));
        }
        for (TypeGroup group : list) {
            if (group.id.equals(id)) {
                group.listStreams = listStreams;
                group.isDataReady = true;
            }
        }
    }

    /**
     * Only id and name are required; number defaults to 0 and the other text fields to empty
     * strings. isAdult comes from the command, not from the reply.
     */
    private TypeStream parseStream(JSONObject item, boolean isAdult) throws JSONException, ParseException {
        TypeStream stream = new TypeStream();
        stream.id = item.getString("id");
        stream.type = item.optString("type");
        stream.name = item.getString("name");
        stream.number = item.optInt("number");
        stream.stars = item.optString("stars");
        stream.genre = item.optString("genre");
        stream.description = item.optString("description");
        stream.year = item.optString("year");
        stream.countries = item.optString("countries");
        stream.imageHash = item.optString("imageHash");
        stream.imageUrl = item.optString("imageUrl");
        stream.endTime = item.optString("endTime");
        stream.freeStart = optDate(item, "freeStart");
        stream.freeEnd = optDate(item, "freeEnd");
        stream.rating = item.optString("rating");
        stream.isAdultOnly = isAdult;
        stream.isPaidContent = item.optBoolean("isPaidContent");
        return stream;
    }

    /**
     * Appends to listBills; a bad record throws partway through, leaving the records before it
     * already added.
     */
    private void addBills(JSONArray array, String type) throws JSONException, ParseException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            TypeBill bill = new TypeBill();
            bill.number = item.getString("number");
            bill.name = item.getString("name");
            bill.type = type;
            bill.time = parseDate(item.getString("time"));
            listBills.add(bill);
        }
    }
}
