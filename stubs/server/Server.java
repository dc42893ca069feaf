// Stand-in for the app's content and account server, which can't be had here: a small working
// replacement on the JDK's HTTP server that answers the paths of ServerCommand in JSON from the
// request and from data.json beside it, keeping what the requests change while it runs. It also
// serves the files its answers point at. Verification codes go to its log (the SMS stand-in).
// Billing is not rebuilt: it answers unpaid unless a test sets Server.paid.
// Start: java -cp <classes>:<android-all jar> server.Server <port>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Server {
    /** Billing answers paid while this is set. Only tests set it; the server never does. */
    public static volatile boolean paid;

    private static final long DAY = 86400000L;
    private static HttpServer httpServer;
    private static final Object lock = new Object();
    private static JSONObject data;
    private static final Map<String, JSONObject> sessions = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Integer> resends = new HashMap<>();
    private static final Map<String, Integer> hits = new HashMap<>();
    private static final Set<String> hashes = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Listens on 127.0.0.1:port with the data file's state, fresh. */
    public static synchronized void start(int port) throws IOException {
        try {
            data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sessions.clear();
        codes.clear();
        resends.clear();
        hits.clear();
        hashes.clear();
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        httpServer.start();
        log("listening on 127.0.0.1:" + port);
    }

    public static synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
            log("stopped");
        }
    }

    private static void log(String text) {
        System.out.println("[server] " + text);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String token = exchange.getRequestHeaders().getFirst("Token");

        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        int duration = 0;
        synchronized (lock) {
            log(exchange.getRequestMethod() + " " + path + " " + params);
            if (path.startsWith("/files/") || path.startsWith("/media/") || path.startsWith("/pay/")) {
                body = file(path, params);
                if (body == null) {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                } else if (path.endsWith(".png")) {
                    type = "image/png";
                } else if (path.endsWith(".apk")) {
                    type = "application/vnd.android.package-archive";
                } else if (path.startsWith("/pay/")) {
                    type = "text/html; charset=utf-8";
                } else {
                    type = "application/octet-stream";
                    duration = duration(path);
                }
            } else {
                JSONObject reply;
                try {
                    reply = answer(path, params, token, base);
                } catch (JSONException | ParseException | RuntimeException e) {
                    log("bad request: " + e);
                    reply = error(20099);
                }
                if (reply == null) {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                } else {
                    log("-> " + reply);
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (duration > 0) {
            exchange.getResponseHeaders().set("X-Content-Duration", String.valueOf(duration));
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void readParams(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                params.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static JSONObject answer(String path, Map<String, String> p, String token, String base) throws JSONException, ParseException {
        if (path.startsWith("/api/getAdByService/")) {
            return ads(path.substring("/api/getAdByService/".length()), base);
        }
        if (path.startsWith("/report/")) {
            String id = path.substring("/report/".length());
            if (find(data.getJSONArray("ads"), "id", id) == null) {
                return error(20100);
            }
            hits.put(id, hits.getOrDefault(id, 0) + 1);
            return ok().put("hits", hits.get(id));
        }
        JSONObject account = sessions.get(token);
        switch (path) {
            case "/client/api/getLatestVersion": {
                JSONObject version = data.getJSONObject("latestVersion");
                return ok().put("versionCode", version.getInt("versionCode")).put("versionName", version.getString("versionName"))
                        .put("url", base + "/media/" + version.getString("file"));
            }
            case "/client/login":
                return login(p, false);
            case "/client/changeDeviceId":
                return login(p, true);
            case "/client/boxphonebind":
                return sendCode(p.get("phone"), false);
            case "/client/resetBoxphone":
                return sendCode(p.get("phone"), true);
            case "/client/boxphonesignup": {
                String phone = p.get("phone");
                if (byPhone(phone) != null) {
                    return error(20020);
                }
                if (!checkCode(phone, p.get("code"))) {
                    return error(20018);
                }
                return credentials(newAccount(phone + "@" + data.getString("accountDomain"), phone, p.get("deviceId")));
            }
            case "/client/restoreBoxphone": {
                JSONObject bound = byPhone(p.get("phone"));
                if (bound == null) {
                    return error(20019);
                }
                if (!checkCode(p.get("phone"), p.get("code"))) {
                    return error(20018);
                }
                return credentials(bound);
            }
            case "/client/api/convertGiftCardAccount": {
                String phone = p.get("phone");
                if (account == null) {
                    return error(20004);
                }
                if (byPhone(phone) != null) {
                    return error(20020);
                }
                if (!checkCode(phone, p.get("code"))) {
                    return error(20018);
                }
                account.put("phone", phone);
                account.put("username", phone + "@" + data.getString("accountDomain"));
                log("account converted to " + account.getString("username"));
                return credentials(account);
            }
            case "/client/giftCardSignup": {
                if (!paid) {
                    return error(20040);
                }
                JSONObject card = find(data.getJSONArray("cards"), "number", p.get("number"));
                if (card == null || card.getBoolean("used")) {
                    return error(20041);
                }
                JSONObject created = newAccount("card" + p.get("number") + "@" + data.getString("accountDomain"), "", p.get("deviceId"));
                redeem(created, card);
                return credentials(created);
            }
            case "/client/api/redeemGiftCard": {
                if (account == null) {
                    return error(20004);
                }
                if (!paid) {
                    return error(20040);
                }
                JSONObject card = find(data.getJSONArray("cards"), "number", p.get("number"));
                if (card == null || card.getBoolean("used")) {
                    return error(20041);
                }
                return ok().put("name", card.getString("name")).put("date", redeem(account, card));
            }
            case "/client/api/getServerSettings": {
                JSONObject settings = data.getJSONObject("settings");
                JSONObject image = settings.getJSONObject("screensaver");
                return ok().put("screensaver", new JSONObject().put("id", image.getString("id")).put("url", base + "/files/" + image.getString("file")))
                        .put("savingTime1", settings.getInt("savingTime1")).put("savingTime2", settings.getInt("savingTime2"))
                        .put("savingStayTime", settings.getInt("savingStayTime")).put("marquee", settings.getString("marquee"));
            }
            case "/client/api/getLiveGroup":
                return groups("liveGroups", false);
            case "/client/api/getAdultGroup":
                return groups("liveGroups", true);
            case "/client/api/getVodGroup":
                return groups("vodGroups", false);
            case "/client/api/getAdultVodGroup":
                return groups("vodGroups", true);
            case "/client/api/getLiveChannelsByGroup":
                return streams("liveGroups", false, p.get("groupid"), base);
            case "/client/api/getAdultChannelsByGroup":
                return streams("liveGroups", true, p.get("groupid"), base);
            case "/client/api/getVodsByGroup":
                return streams("vodGroups", false, p.get("groupid"), base);
            case "/client/api/getAdultVodsByGroup":
                return streams("vodGroups", true, p.get("groupid"), base);
            case "/client/api/getVodData":
                return vodData(false, p.get("vodid"), base);
            case "/client/api/getAdultVodData":
                return vodData(true, p.get("adultvodid"), base);
            case "/client/api/getLiveChannelURL":
                return liveUrl(false, p.get("channelid"), account, base);
            case "/client/api/getAdultChannelURL":
                return liveUrl(true, p.get("channelid"), account, base);
            case "/client/api/getVodURL":
                return vodUrl(false, p.get("vodid"), p.get("videoid"), account, base);
            case "/client/api/getAdultVodURL":
                return vodUrl(true, p.get("adultvodid"), p.get("videoid"), account, base);
            case "/client/api/getLiveEPG":
                return epg(false, p);
            case "/client/api/getAdultEPG":
                return epg(true, p);
            case "/client/api/getProduct":
                return ok().put("products", data.getJSONArray("products"));
            case "/client/api/payByCskynet":
                if (account == null) {
                    return error(20004);
                }
                if (find(data.getJSONArray("products"), "id", p.get("productid")) == null) {
                    return error(20100);
                }
                return ok().put("url", base + "/pay/" + p.get("productid"));
            case "/client/api/getBuysafeHistory":
                return records("buysafe", p, account);
            case "/client/api/getCskynetHistory":
                return records("cskynet", p, account);
            case "/client/api/getActivityHistory":
                return records("activity", p, account);
            case "/client/api/getGiftCardHistory":
                return records("giftcard", p, account);
            case "/client/api/getPincode":
                if (account == null) {
                    return error(20004);
                }
                return ok().put("status", account.optBoolean("pinReset") ? "True" : "False");
            case "/client/api/updatePincode":
                if (account == null) {
                    return error(20004);
                }
                account.put("pinReset", false);
                return ok();
            default:
                return null;
        }
    }

    private static JSONObject ok() {
        return error(0);
    }

    private static JSONObject error(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String format(long time) {
        return sdf.format(new Date(time)) + "Z";
    }

    /** Reads "2016-01-01T00:00:00Z" and the app's "2016-01-01T00:00:00.00Z" alike, as UTC. */
    private static long parse(String text) throws ParseException {
        return sdf.parse(text.substring(0, 19)).getTime();
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject byPhone(String phone) throws JSONException {
        return phone == null || phone.isEmpty() ? null : find(data.getJSONArray("accounts"), "phone", phone);
    }

    private static JSONObject login(Map<String, String> p, boolean changeDevice) throws JSONException {
        JSONObject account = find(data.getJSONArray("accounts"), "username", p.get("username"));
        if (account == null || !account.getString("password").equals(p.get("password"))) {
            return error(20001);
        }
        String device = account.optString("device");
        if (changeDevice || device.isEmpty()) {
            account.put("device", p.get("deviceId"));
            log(account.getString("username") + " bound to device " + p.get("deviceId"));
        } else if (!device.equals(p.get("deviceId"))) {
            return error(20003);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return ok().put("token", token).put("normalExpiration", account.getString("normalExpiration"))
                .put("specialExpiration", account.getString("specialExpiration")).put("serverTime", format(now()));
    }

    private static JSONObject sendCode(String phone, boolean resend) throws JSONException {
        if (phone == null || !phone.matches("[0-9]+")) {
            return error(20021);
        }
        if (phone.length() < 8 || phone.length() > 15) {
            return error(20022);
        }
        JSONArray blocked = data.getJSONArray("blockedPhones");
        for (int i = 0; i < blocked.length(); i++) {
            if (blocked.getString(i).equals(phone)) {
                return error(20901);
            }
        }
        if (resend) {
            int count = resends.getOrDefault(phone, 0);
            if (count >= data.getInt("resendLimit")) {
                return error(20016);
            }
            resends.put(phone, count + 1);
        } else if (byPhone(phone) != null) {
            return error(20020);
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        log("SMS to " + phone + ": verification code " + code);
        return ok();
    }

    private static boolean checkCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(codes.get(phone))) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    /** A new account has no paid time: its time ended the day before it was made. */
    private static JSONObject newAccount(String username, String phone, String device) throws JSONException {
        long time = now() - DAY;
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        JSONObject account = new JSONObject().put("username", username).put("password", password.toString())
                .put("phone", phone).put("device", device).put("normalExpiration", format(time))
                .put("specialExpiration", format(time)).put("pinReset", false).put("records", new JSONArray());
        data.getJSONArray("accounts").put(account);
        log("account created: " + username);
        return account;
    }

    private static JSONObject credentials(JSONObject account) throws JSONException {
        return ok().put("account", account.getString("username")).put("password", account.getString("password"));
    }

    /** Adds the card's days to the account's time (from now when it has ended) and returns the new end. */
    private static String redeem(JSONObject account, JSONObject card) throws JSONException, ParseException {
        String key = card.getString("kind").equals("special") ? "specialExpiration" : "normalExpiration";
        long end = Math.max(parse(account.getString(key)), now()) + card.getInt("days") * DAY;
        account.put(key, format(end));
        card.put("used", true);
        account.getJSONArray("records").put(new JSONObject().put("kind", "giftcard")
                .put("number", card.getString("number")).put("name", card.getString("name")).put("time", format(now())));
        return format(end);
    }

    private static JSONObject ads(String service, String base) throws JSONException, ParseException {
        JSONArray videos = new JSONArray();
        JSONArray images = new JSONArray();
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (!String.valueOf(ad.getInt("service")).equals(service) || parse(ad.getString("start")) > now() || parse(ad.getString("end")) < now()) {
                continue;
            }
            boolean isVideo = ad.getString("kind").equals("video");
            JSONObject item = new JSONObject().put("id", ad.getString("id")).put("start", ad.getString("start"))
                    .put("end", ad.getString("end")).put("time", ad.getInt("time"))
                    .put("url", base + (isVideo ? "/media/ad/" : "/files/") + ad.getString("file"))
                    .put("reportUrl", base + "/report/" + ad.getString("id"));
            (isVideo ? videos : images).put(item);
        }
        return ok().put("videos", videos).put("images", images);
    }

    private static JSONObject group(String key, boolean adult, String id) throws JSONException {
        JSONObject group = find(data.getJSONArray(key), "id", id);
        return group != null && group.getBoolean("adult") == adult ? group : null;
    }

    private static JSONObject item(String key, boolean adult, String id) throws JSONException {
        JSONArray groups = data.getJSONArray(key);
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONObject item = find(group.getJSONArray("items"), "id", id);
            if (item != null && group.getBoolean("adult") == adult) {
                return item;
            }
        }
        return null;
    }

    /** A copy of json without the given keys. */
    private static JSONObject copy(JSONObject json, String... skip) throws JSONException {
        JSONObject copy = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!java.util.Arrays.asList(skip).contains(key)) {
                copy.put(key, json.get(key));
            }
        }
        return copy;
    }

    private static JSONObject groups(String key, boolean adult) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray groups = data.getJSONArray(key);
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getBoolean("adult") == adult) {
                list.put(copy(groups.getJSONObject(i), "items", "adult"));
            }
        }
        return ok().put("groups", list);
    }

    private static JSONObject stream(JSONObject item, String base) throws JSONException {
        JSONObject stream = copy(item, "epg", "episodes", "image", "youtube", "available");
        if (!stream.has("type")) {
            stream.put("type", item.has("youtube") ? "youtube" : "live");
        }
        if (item.has("image")) {
            stream.put("imageUrl", base + "/files/" + item.getString("image"));
            try {
                stream.put("imageHash", hash(resource(item.getString("image"))));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return stream;
    }

    private static JSONObject streams(String key, boolean adult, String groupId, String base) throws JSONException {
        JSONObject group = group(key, adult, groupId);
        if (group == null) {
            return error(20100);
        }
        JSONArray list = new JSONArray();
        JSONArray items = group.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            list.put(stream(items.getJSONObject(i), base));
        }
        return ok().put("streams", list);
    }

    private static JSONObject vodData(boolean adult, String id, String base) throws JSONException {
        JSONObject vod = item("vodGroups", adult, id);
        if (vod == null) {
            return error(20100);
        }
        JSONArray episodes = new JSONArray();
        JSONArray items = vod.getJSONArray("episodes");
        for (int i = 0; i < items.length(); i++) {
            episodes.put(copy(items.getJSONObject(i), "youtube", "available"));
        }
        return ok().put("vod", stream(vod, base).put("episodes", episodes));
    }

    /** Paid content plays only in its free period or while the account's time lasts. */
    private static boolean entitled(JSONObject item, JSONObject account, boolean adult) throws JSONException, ParseException {
        if (!item.optBoolean("isPaidContent")) {
            return true;
        }
        if (item.has("freeEnd") && parse(item.getString("freeStart")) <= now() && now() < parse(item.getString("freeEnd"))) {
            return true;
        }
        return parse(account.getString(adult ? "specialExpiration" : "normalExpiration")) > now();
    }

    private static String newHash() {
        String hash = UUID.randomUUID().toString().replace("-", "");
        hashes.add(hash);
        return hash;
    }

    private static JSONObject liveUrl(boolean adult, String id, JSONObject account, String base) throws JSONException, ParseException {
        if (account == null) {
            return error(20004);
        }
        JSONObject channel = item("liveGroups", adult, id);
        if (channel == null) {
            return error(20100);
        }
        if (!channel.optBoolean("available", true)) {
            return error(20108);
        }
        if (!entitled(channel, account, adult)) {
            return error(20107);
        }
        if (channel.has("youtube")) {
            return ok().put("url", "https://www.youtube.com/watch?v=" + channel.getString("youtube")).put("hash", "");
        }
        String hash = newHash();
        return ok().put("url", base + "/media/live/" + id + ".ts?hash=" + hash + "&expires=" + (now() / 1000 + 10800)).put("hash", hash);
    }

    private static JSONObject vodUrl(boolean adult, String vodId, String videoId, JSONObject account, String base) throws JSONException, ParseException {
        if (account == null) {
            return error(20004);
        }
        JSONObject vod = item("vodGroups", adult, vodId);
        JSONObject episode = vod == null ? null : find(vod.getJSONArray("episodes"), "id", videoId);
        if (episode == null) {
            return error(20100);
        }
        if (!episode.optBoolean("available", true)) {
            return error(20108);
        }
        if (!entitled(vod, account, adult)) {
            return error(20107);
        }
        String hash = newHash();
        if (episode.has("youtube")) {
            return ok().put("url", "https://www.youtube.com/watch?v=" + episode.getString("youtube")).put("auth", base + "/media/auth?hash=" + hash);
        }
        return ok().put("url", base + "/media/vod/" + vodId + "/" + videoId + ".mp4?hash=" + hash + "&expires=" + (now() / 1000 + 10800))
                .put("auth", base + "/media/auth?hash=" + hash);
    }

    /** The channel's daily schedule (UTC) laid out over the days that meet [timestart, timeend]. */
    private static JSONObject epg(boolean adult, Map<String, String> p) throws JSONException, ParseException {
        JSONObject channel = item("liveGroups", adult, p.get("id"));
        if (channel == null) {
            return error(20100);
        }
        long start = parse(p.get("timestart"));
        long end = parse(p.get("timeend"));
        JSONArray schedule = channel.getJSONArray("epg");
        JSONArray list = new JSONArray();
        for (long day = start - start % DAY - DAY; day < end; day += DAY) {
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject slot = schedule.getJSONObject(i);
                String[] time = slot.getString("time").split(":");
                long from = day + (Integer.parseInt(time[0]) * 60L + Integer.parseInt(time[1])) * 60000L;
                long to = from + slot.getInt("minutes") * 60000L;
                if (to > start && from < end) {
                    list.put(new JSONObject().put("id", p.get("id") + "-" + format(from)).put("name", slot.getString("name"))
                            .put("rating", slot.optString("rating")).put("start", format(from)).put("end", format(to)));
                }
            }
        }
        return ok().put("id", p.get("id")).put("epg", list);
    }

    private static JSONObject records(String kind, Map<String, String> p, JSONObject account) throws JSONException, ParseException {
        if (account == null) {
            return error(20004);
        }
        long start = parse(p.get("start"));
        long end = parse(p.get("end"));
        JSONArray list = new JSONArray();
        JSONArray records = account.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            long time = parse(record.getString("time"));
            if (record.getString("kind").equals(kind) && time >= start && time <= end) {
                list.put(copy(record, "kind"));
            }
        }
        return ok().put("records", list);
    }

    /** Shipped images, the payment page, and generated bytes standing in for media files. */
    private static byte[] file(String path, Map<String, String> p) {
        try {
            if (path.startsWith("/files/")) {
                return resource(path.substring("/files/".length()));
            }
            if (path.startsWith("/pay/")) {
                JSONObject product = find(data.getJSONArray("products"), "id", path.substring("/pay/".length()));
                if (product == null) {
                    return null;
                }
                return ("<html><body><h1>" + product.getString("name") + " (" + product.getString("price") + ")</h1>"
                        + "<p>Payment is not taken here: this is the server stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            }
            if (path.startsWith("/media/live/") || path.startsWith("/media/vod/") || path.equals("/media/auth")) {
                if (!hashes.contains(p.get("hash"))) {
                    return null;
                }
                if (path.equals("/media/auth")) {
                    return "OK".getBytes(StandardCharsets.UTF_8);
                }
            } else if (!(path.startsWith("/media/ad/") && find(data.getJSONArray("ads"), "file", path.substring("/media/ad/".length())) != null)
                    && !path.equals("/media/" + data.getJSONObject("latestVersion").getString("file"))) {
                return null;
            }
            byte[] bytes = new byte[path.endsWith(".apk") ? 65536 : 16384];
            new java.util.Random(path.hashCode()).nextBytes(bytes);
            return bytes;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The length in seconds that data.json gives the VOD of a /media/vod/ path, else 0. */
    private static int duration(String path) {
        if (!path.startsWith("/media/vod/")) {
            return 0;
        }
        try {
            String id = path.split("/")[3];
            JSONObject vod = item("vodGroups", false, id);
            if (vod == null) {
                vod = item("vodGroups", true, id);
            }
            return vod == null ? 0 : vod.optInt("duration");
        } catch (JSONException e) {
            return 0;
        }
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = Server.class.getResourceAsStream("/server/" + name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String hash(byte[] bytes) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
