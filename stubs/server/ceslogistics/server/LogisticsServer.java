// Stand-in for the company's logistics server: the HTTP front, one path /K for every key K of the app's config.properties.
package ceslogistics.server;

import ceslogistics.server.Store.Dispatch;
import ceslogistics.server.Store.Driver;
import ceslogistics.server.Store.Event;
import ceslogistics.server.Store.Session;
import ceslogistics.server.Store.Sms;
import ceslogistics.server.Store.Task;
import ceslogistics.server.Store.Upload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Replies are JSON (UTF-8, HTTP 200) with "errno" 0 on success, or a bare errno the app's
 * errorCode knows. Start it in-process with {@link #start(int)}, or from the command line with
 * main (port 8086 unless given).
 */
public class LogisticsServer {
    /** What /serverUpdate offers: the app's own version (manifest versionCode 1) until a newer one is set. */
    public volatile int versionCode = 1;
    public volatile String versionName = "1.0";
    /** Print one line per request (main turns it on). */
    public volatile boolean verbose;
    /** All state; lock on it while reading or changing it. */
    public final Store store = new Store();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Route> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final byte[] apk = placeholderApk();

    interface Route {
        Object run(Req q);
    }

    /** A refusal: the reply is {"errno": errno}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int errno;

        Fail(int errno) {
            super("errno " + errno, null, false, false);
            this.errno = errno;
        }
    }

    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }
    }

    // ---------------------------------------------------------------- life cycle and test hooks

    public static LogisticsServer start(int port) {
        try {
            return new LogisticsServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private LogisticsServer(int port) throws IOException {
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "logistics-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last SMS code sent to phone, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            Sms s = store.sms.get(phone);
            return s == null ? null : s.code;
        }
    }

    /** The last picture code drawn, or null. */
    public String lastPictureCode() {
        synchronized (store) {
            return store.lastPictureCode;
        }
    }

    public Dispatch dispatch(String id) {
        synchronized (store) {
            return store.dispatches.get(id);
        }
    }

    public Driver driver(String phone) {
        synchronized (store) {
            return store.drivers.get(phone);
        }
    }

    public List<Upload> uploads() {
        synchronized (store) {
            return new ArrayList<>(store.uploads);
        }
    }

    public List<Event> events() {
        synchronized (store) {
            return new ArrayList<>(store.events);
        }
    }

    public static void main(String[] args) throws Exception {
        LogisticsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        s.verbose = true;
        System.out.println("Logistics stand-in server on http://127.0.0.1:" + s.port() + "/ (Ctrl-C stops it); SMS codes print here.");
        for (Driver d : s.store.drivers.values()) {
            System.out.println("  driver " + d.phone + " / " + d.pwd + " " + d.name + (d.activated ? "" : " (not activated: login answers 45)"));
        }
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req q = new Req();
            form(ex.getRequestURI().getRawQuery(), q.p);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), q.p);
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) for (String c : cookieHeaders) q.cookies.putAll(cookies(c));
            String path = ex.getRequestURI().getPath();
            if (path.equals("/serverCode")) {
                send(ex, q, 200, "image/png", pictureCode(q));
                return;
            }
            if (path.equals("/download/app.apk")) {
                send(ex, q, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            Route r = routes.get(path.substring(1));
            Object reply;
            if (r == null) {
                reply = m("errno", 404, "errMsg", "没有这个接口: " + path);
            } else {
                synchronized (store) {
                    try {
                        reply = r.run(q);
                    } catch (Fail f) {
                        reply = m("errno", f.errno);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        reply = m("errno", 2);
                    }
                }
            }
            String json = gson.toJson(reply);
            if (verbose) System.out.println(ex.getRequestMethod() + " " + path + " " + shorten(q.p) + " -> " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
            send(ex, q, r == null ? 404 : 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Req q, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        for (String c : q.setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
    }

    static Map<String, String> cookies(String header) {
        Map<String, String> r = new HashMap<>();
        if (header == null) return r;
        for (String part : header.split(";")) {
            int i = part.indexOf('=');
            if (i > 0) r.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
        }
        return r;
    }

    private static String shorten(Map<String, String> p) {
        Map<String, String> r = new TreeMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = e.getValue();
            r.put(e.getKey(), v.length() > 60 ? v.substring(0, 60) + "...(" + v.length() + " chars)" : v);
        }
        return r.toString();
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> ok(Object data) {
        return data == null ? m("errno", 0) : m("errno", 0, "data", data);
    }

    private static String s(long v) {
        return String.valueOf(v);
    }

    // ---------------------------------------------------------------- sessions and codes

    private byte[] pictureCode(Req q) {
        String code = PictureCode.digits(4);
        synchronized (store) {
            Session s = store.sessions.get(q.cookies.get("sid"));
            if (s == null) s = newSession(q, null);
            s.picCode = code;
            store.lastPictureCode = code;
        }
        if (verbose) System.out.println("GET /serverCode -> picture code " + code);
        return PictureCode.png(code);
    }

    private Session newSession(Req q, String phone) {
        Session s = new Session(PictureCode.digits(8) + Long.toHexString(PictureCode.RANDOM.nextLong()));
        s.phone = phone;
        store.sessions.put(s.sid, s);
        if (phone != null) q.setCookies.add("uin=" + phone + "; Path=/");
        q.setCookies.add("sid=" + s.sid + "; Path=/; HttpOnly");
        return s;
    }

    /** The logged-in driver, or errno 1 (no valid session) / 45 (not activated). */
    private Driver me(Req q) {
        Session s = store.sessions.get(q.cookies.get("sid"));
        String uin = q.cookies.get("uin");
        if (s == null || s.phone == null || (uin != null && !uin.equals(s.phone))) throw new Fail(1);
        Driver d = store.drivers.get(s.phone);
        if (d == null) throw new Fail(1);
        if (!d.activated) throw new Fail(45);
        return d;
    }

    private void endSessions(String phone) {
        store.sessions.values().removeIf(s -> phone.equals(s.phone));
    }

    /** Checks and uses up the SMS code last sent to phone: 39 number unknown, 5 wrong or expired code. */
    private Driver smsChecked(Req q) {
        Driver d = store.drivers.get(q.get("phone"));
        if (d == null) throw new Fail(39);
        Sms s = store.sms.get(d.phone);
        if (s == null || s.used || s.expires < Store.now() || !s.code.equals(q.get("code"))) throw new Fail(5);
        s.used = true;
        return d;
    }

    /** A new password: 76 shorter than 6, 79 same as the present one. */
    private static void setPassword(Driver d, String pwd) {
        if (pwd.length() < 6) throw new Fail(76);
        if (pwd.equals(d.pwd)) throw new Fail(79);
        d.pwd = pwd;
    }

    // ---------------------------------------------------------------- dispatch helpers

    private Dispatch dispatch(Req q, Driver me) {
        String id = q.get("dispatchId");
        if (id.isEmpty() || id.equals("null")) throw new Fail(10019);
        Dispatch d = store.dispatches.get(id);
        if (d == null || !d.driver.equals(me.phone)) throw new Fail(10020);
        return d;
    }

    /** Only a running dispatch takes steps: 100202 after a truck-change report, else 100201. */
    private static void running(Dispatch d) {
        if (d.status != 30) throw new Fail(d.halted == 10 ? 100202 : 100201);
    }

    private static void step(Dispatch d, int... allowed) {
        for (int a : allowed) if (d.step == a) return;
        throw new Fail(100200);
    }

    private static int type(Req q) {
        String t = q.get("type");
        if (t.equals("10")) return 10;
        if (t.equals("20")) return 20;
        throw new Fail(100101);
    }

    private static int taskIndex(Req q) {
        String v = q.get("taskIndex");
        if (v.isEmpty()) throw new Fail(10016);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fail(10018);
        }
    }

    /** The point being worked on (type 10 or 20); 100102 when taskIndex is not it. */
    private static Task current(Dispatch d, int type, int index) {
        Task t = type == 10 ? d.nextPick() : d.nextSend();
        if (t == null || Store.seq(t, type) != index) throw new Fail(100102);
        return t;
    }

    /** A back task of d still to return: 10016 no taskId, 100109 not one. */
    private static Task backTask(Req q, Dispatch d) {
        String id = q.get("taskId");
        if (id.isEmpty()) throw new Fail(10016);
        Task t = d.task(id);
        if (t == null || !t.back || t.statusFlag >= 60) throw new Fail(100109);
        return t;
    }

    private static void finish(Dispatch d) {
        d.step = 100;
        d.status = 60;
    }

    private static void afterPickup(Dispatch d) {
        d.step = d.nextPick() != null ? 30 : d.customs ? 40 : 50;
    }

    private static void afterDelivery(Dispatch d) {
        if (d.nextSend() != null) d.step = 60;
        else if (d.nextBack() != null) d.step = 90;
        else finish(d);
    }

    private static String nextseq(Dispatch d) {
        Task t = d.step == 30 || d.step == 35 ? d.nextPick() : d.step == 60 || d.step == 65 ? d.nextSend() : null;
        return t == null ? "" : String.valueOf(Store.seq(t, d.step < 50 ? 10 : 20));
    }

    private static String seqText(Task t, int type) {
        return t == null ? "" : String.valueOf(Store.seq(t, type));
    }

    private Map<String, Object> summary(Dispatch d) {
        Task send = d.nextSend(), back = d.nextBack();
        return m("dispatchId", d.id, "status", d.status, "step", d.step, "taskcount", d.taskcount(),
                "opname", d.opname, "optel", d.optel, "odate", s(d.odate), "trucktype", d.trucktype,
                "nextpickseq", seqText(d.nextPick(), 10), "nextsendseq", seqText(send, 20),
                "nextbackTask", back == null ? "" : back.taskId,
                "warehouseflag", send != null && send.warehouse() ? 1 : 0, "servetypes", d.servetypes);
    }

    private Map<String, Object> details(Dispatch d) {
        Map<String, Object> infos = new LinkedHashMap<>();
        for (Task t : d.tasks) {
            infos.put(t.taskId, m("taskId", t.taskId, "basecode", t.basecode, "statusFlag", t.statusFlag, "back", t.back ? 1 : 0,
                    "pickArr", m("qty", t.qty, "platenum", t.platenum, "company", t.shipper, "pickTime", s(t.pickTime),
                            "changeadd", t.changeadd, "shipperadd", t.shipperadd, "shipTel", t.shipTel, "shipLinkman", t.shipLinkman),
                    "sendArr", m("qty", t.qty, "platenum", t.platenum, "company", t.consignee, "sendTime", s(t.sendTime),
                            "shiptoadd", t.shiptoadd, "consigneeTel", t.consigneeTel, "consigneeLinkman", t.consigneeLinkman)));
        }
        Map<String, Object> r = summary(d);
        r.put("newshipAddr", d.newshipAddr);
        r.put("taskInfos", infos);
        return r;
    }

    private static Map<String, Object> point(Task t, int type) {
        boolean pick = type == 10;
        String addr = pick ? (t.changeadd.isEmpty() ? t.shipperadd : t.changeadd) : t.shiptoadd;
        return m("taskIds", t.taskId, "basecodes", t.basecode, "seqindex", Store.seq(t, type), "qty", t.qty, "platenum", t.platenum,
                "company", pick ? t.shipper : t.consignee, "companyaddr", addr,
                "linkman", pick ? t.shipLinkman : t.consigneeLinkman, "linkmantel", pick ? t.shipTel : t.consigneeTel,
                "time", s(pick ? t.pickTime : t.sendTime), "loading", t.loading, "unloading", t.unloading,
                "changeindex", t.changeindex);
    }

    /** Keeps a photo upload ({"21":[{content, type}]}); 100110 bad groups, 10010 bad content. */
    private void keepUpload(Req q, Dispatch d, Task t, int type, boolean back) {
        JsonObject groups;
        try {
            groups = JsonParser.parseString(q.get("img")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(100110);
        }
        if (groups.size() == 0) throw new Fail(100110);
        List<Upload> got = new ArrayList<>();
        for (Map.Entry<String, JsonElement> g : groups.entrySet()) {
            if (!g.getKey().matches("20|21|22|99") || !g.getValue().isJsonArray()) throw new Fail(100110);
            Upload u = new Upload();
            u.dispatchId = d.id;
            u.taskId = t.taskId;
            u.group = g.getKey();
            u.back = back;
            u.type = type;
            readImages(g.getValue().getAsJsonArray(), u.lengths, u.types);
            got.add(u);
        }
        for (Upload u : got) {
            store.uploads.add(u);
            if (u.group.equals("21")) t.signed += u.count();
        }
    }

    private static void readImages(JsonArray images, List<Integer> lengths, List<String> types) {
        for (JsonElement e : images) {
            try {
                JsonObject o = e.getAsJsonObject();
                String content = o.get("content").getAsString();
                if (content.isEmpty() || Base64.getMimeDecoder().decode(content).length == 0) throw new Fail(10010);
                lengths.add(content.length());
                if (types != null) types.add(o.has("type") ? o.get("type").getAsString() : "");
            } catch (IllegalStateException | IllegalArgumentException | NullPointerException | UnsupportedOperationException x) {
                throw new Fail(10010);
            }
        }
    }

    private void keepEvent(Req q, Dispatch d, boolean back) {
        running(d);
        int reportType;
        try {
            reportType = Integer.parseInt(q.get("reportType"));
        } catch (NumberFormatException e) {
            throw new Fail(16);
        }
        if (reportType < 1 || reportType > 10) throw new Fail(16);
        Event ev = new Event();
        if (back) {
            ev.taskId = backTask(q, d).taskId;
        } else {
            ev.taskId = q.get("taskId");
            if (!ev.taskId.isEmpty()) for (String id : ev.taskId.split(",")) if (d.task(id.trim()) == null) throw new Fail(10018);
        }
        if (!q.get("img").isEmpty()) {
            try {
                readImages(JsonParser.parseString(q.get("img")).getAsJsonArray(), ev.lengths, null);
            } catch (IllegalStateException | com.google.gson.JsonParseException e) {
                throw new Fail(10010);
            }
        }
        ev.dispatchId = d.id;
        ev.back = back;
        ev.reportType = reportType;
        ev.type = q.get("type");
        ev.taskIndex = q.get("taskIndex");
        ev.remark = q.get("remark");
        ev.coordinate = q.get("coordinate");
        ev.address = q.get("address");
        store.events.add(ev);
        if (reportType == 8 || reportType == 10) { // empty run / truck change: the dispatch ends here
            d.status = 50;
            d.halted = reportType;
        }
    }

    // ---------------------------------------------------------------- routes

    private void on(String key, Route r) {
        routes.put(key, r);
    }

    private void routes() {
        on("serverLoginUrl", q -> {
            Driver d = store.drivers.get(q.get("phone"));
            if (d == null || !d.pwd.equals(q.get("pwd"))) throw new Fail(4);
            if (!q.get("channelId").isEmpty()) d.channelId = q.get("channelId");
            newSession(q, d.phone);
            if (!d.activated) throw new Fail(45);
            return ok(m("uin", d.phone, "name", d.name));
        });
        on("serverLogininfo", q -> {
            Driver d = me(q);
            return ok(m("name", d.name, "serverType", d.serverType, "status", d.status, "workStatus", d.workStatus, "phone", d.phone));
        });
        on("serverMyOrder", q -> {
            Driver me = me(q);
            List<Dispatch> mine = new ArrayList<>();
            for (Dispatch d : store.dispatches.values()) if (d.driver.equals(me.phone) && (d.status == 20 || d.status == 30)) mine.add(d);
            // running first, the latest started first (the main screen shows the first running one)
            mine.sort(Comparator.comparing((Dispatch d) -> -d.status).thenComparing(d -> -d.started).thenComparing(d -> d.odate));
            List<Object> data = new ArrayList<>();
            for (Dispatch d : mine) data.add(summary(d));
            return ok(data);
        });
        on("serverMyOrderDetails", q -> ok(details(dispatch(q, me(q)))));
        on("strChangeUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            if (d.status != 20) throw new Fail(100200);
            d.status = 30;
            d.step = 10;
            d.started = Store.now();
            return ok(m("step", d.step));
        });
        on("strPoinUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            int type = type(q);
            if (type == 10) step(d, 10, 20, 30);
            else step(d, 50, 60);
            List<Task> list = d.leg(type, true);
            list.sort(Comparator.comparing(t -> Store.seq(t, type)));
            List<Task> open = d.leg(type, false);
            open.sort(Comparator.comparing(t -> Store.seq(t, type) == 0 ? Integer.MAX_VALUE : Store.seq(t, type)));
            list.addAll(open);
            List<Object> data = new ArrayList<>();
            for (Task t : list) {
                data.add(m("taskId", t.taskId, "seqindex", String.valueOf(Store.seq(t, type)), "statusFlag", t.statusFlag,
                        "delivery_time", s(t.pickTime), "sgdate", s(t.sendTime), "shipperadd", t.changeadd.isEmpty() ? t.shipperadd : t.changeadd,
                        "shiptoadd", t.shiptoadd, "basecode", t.basecode));
            }
            return m("errno", 0, "trucktype", d.trucktype, "cid", d.cid, "sealNo", d.sealNo, "data", data);
        });
        on("changePoinUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            int type = type(q);
            if (type == 10) step(d, 10, 20, 30);
            else step(d, 50, 60);
            List<Task> open = d.leg(type, false);
            int base = d.leg(type, true).size();
            Map<Integer, Task> order = new TreeMap<>();
            try {
                JsonObject seq = JsonParser.parseString(q.get(type == 10 ? "pickseq" : "sendseq")).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : seq.entrySet()) {
                    Task t = d.task(e.getValue().getAsString());
                    if (t == null || !open.contains(t) || order.containsValue(t)) throw new Fail(100104);
                    order.put(Integer.parseInt(e.getKey().trim()), t);
                }
            } catch (RuntimeException e) {
                if (e instanceof Fail) throw e;
                throw new Fail(100104);
            }
            // every open point exactly once, numbered on from the points already left
            if (order.size() != open.size()) throw new Fail(100104);
            int want = base + 1;
            for (int k : order.keySet()) if (k != want++) throw new Fail(100104);
            if (type == 10 && Store.CONTAINER_TRUCKS.contains(d.trucktype)) {
                if (q.get("cid").isEmpty() || q.get("sealNo").isEmpty()) throw new Fail(100115);
                d.cid = q.get("cid");
                d.sealNo = q.get("sealNo");
            }
            for (Map.Entry<Integer, Task> e : order.entrySet()) {
                if (type == 10) e.getValue().pickseq = e.getKey();
                else e.getValue().sendseq = e.getKey();
            }
            d.step = type == 10 ? 30 : 60;
            return ok(m("step", d.step, "nextseq", nextseq(d)));
        });
        on("showPointUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            int type = type(q);
            if (type == 10) step(d, 30, 35);
            else step(d, 60, 65);
            int index = taskIndex(q);
            for (Task t : d.tasks) if (!t.back && Store.seq(t, type) == index) return ok(point(t, type));
            throw new Fail(10018);
        });
        on("arrivePointUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            int type = type(q);
            step(d, type == 10 ? 30 : 60);
            Task t = current(d, type, taskIndex(q));
            t.statusFlag = type == 10 ? 10 : 40;
            d.step = type == 10 ? 35 : 65;
            return ok(m("step", d.step));
        });
        on("imgUp", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            int type = type(q);
            step(d, type == 10 ? 35 : 65);
            keepUpload(q, d, current(d, type, taskIndex(q)), type, false);
            return ok(null);
        });
        on("leavePointUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            int type = type(q);
            step(d, type == 10 ? 35 : 65);
            Task t = current(d, type, taskIndex(q));
            if (type == 20 && !t.warehouse() && t.signed == 0) throw new Fail(100111);
            t.statusFlag = type == 10 ? 20 : 50;
            if (type == 10) afterPickup(d);
            else afterDelivery(d);
            return ok(m("step", d.step, "nextseq", nextseq(d)));
        });
        on("nextTaskUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            if (d.status != 60) running(d);
            return ok(m("step", d.step, "nextseq", nextseq(d)));
        });
        on("passcustomsPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            step(d, 40);
            for (Task t : d.tasks) if (!t.back && t.statusFlag == 20) t.statusFlag = 30;
            d.step = 50;
            return ok(m("step", d.step));
        });
        on("showBackPointUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            step(d, 90, 95);
            Task t = backTask(q, d);
            return ok(m("taskId", t.taskId, "basecode", t.basecode, "shipper", t.shipper, "shipperadd", t.shipperadd,
                    "companyaddr", t.shipperadd, // where the goods go back to: the factory they came from
                    "shipLinkman", t.shipLinkman, "shipTel", t.shipTel, "odate", s(t.pickTime), "qty", t.qty,
                    "platenum", t.platenum, "loading", t.loading, "changeindex", new ArrayList<String>()));
        });
        on("arriveBackPointUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            step(d, 90);
            Task t = backTask(q, d);
            if (t != d.nextBack()) throw new Fail(100102);
            t.statusFlag = 55;
            d.step = 95;
            return ok(m("step", d.step));
        });
        on("imgBackUp", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            step(d, 95);
            Task t = backTask(q, d);
            if (t.statusFlag != 55) throw new Fail(100102);
            keepUpload(q, d, t, 10, true);
            return ok(null);
        });
        on("leaveBackPointUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            step(d, 95);
            Task t = backTask(q, d);
            if (t.statusFlag != 55) throw new Fail(100102);
            t.statusFlag = 60;
            boolean last = d.nextBack() == null;
            if (last) finish(d);
            else d.step = 90;
            return ok(m("isthelast", last ? 1 : 0, "step", d.step));
        });
        on("nextBackTaskUrlPath", q -> {
            Dispatch d = dispatch(q, me(q));
            running(d);
            Task t = d.nextBack();
            if (t == null) throw new Fail(100109);
            return ok(m("nextbackTask", t.taskId));
        });
        on("eventUpPath", q -> {
            keepEvent(q, dispatch(q, me(q)), false);
            return ok(null);
        });
        on("eventUpBackPath", q -> {
            keepEvent(q, dispatch(q, me(q)), true);
            return ok(null);
        });
        on("getTaskPath", q -> {
            List<String> ids = new ArrayList<>();
            for (Task t : dispatch(q, me(q)).tasks) ids.add(t.taskId);
            return ok(ids);
        });
        on("hisUrlPath", q -> {
            Driver me = me(q);
            int page = Math.max(1, intOr(q.get("page"), 1)), per = Math.min(100, Math.max(1, intOr(q.get("perpage"), 10)));
            int status = intOr(q.get("status"), 0);
            long from = fromTime(q.get("toTime"));
            List<Dispatch> all = new ArrayList<>();
            for (Dispatch d : store.dispatches.values()) {
                if (d.driver.equals(me.phone) && d.odate >= from && (status == 0 || d.status == status)) all.add(d);
            }
            all.sort(Comparator.comparing((Dispatch d) -> -d.odate));
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) {
                Dispatch d = all.get(i);
                list.add(m("dispatchId", d.id, "status", d.status, "odate", s(d.odate), "taskcount", d.taskcount()));
            }
            return ok(m("totalPage", (all.size() + per - 1) / per, "dispatchList", list));
        });
        on("serverLoginOut", q -> {
            Session s = store.sessions.get(q.cookies.get("sid"));
            if (s != null) store.sessions.remove(s.sid);
            return ok(null);
        });
        on("sendCode", q -> {
            Session s = store.sessions.get(q.cookies.get("sid"));
            String pic = s == null ? null : s.picCode;
            if (s != null) s.picCode = null; // one try per picture
            if (pic == null || !pic.equals(q.get("checkCode"))) throw new Fail(8001);
            String phone = q.get("phone");
            if (!phone.matches("1\\d{10}")) throw new Fail(37);
            if (!store.drivers.containsKey(phone)) throw new Fail(39);
            String code = PictureCode.digits(6);
            store.sms.put(phone, new Sms(code, Store.now() + 600));
            System.out.println("SMS to " + phone + ": " + code);
            return ok(null);
        });
        on("serverLoginCode", q -> {
            Driver d = smsChecked(q);
            setPassword(d, q.get("pwd"));
            d.activated = true;
            if (!q.get("channelId").isEmpty()) d.channelId = q.get("channelId");
            endSessions(d.phone);
            return ok(null);
        });
        on("forgotPath", q -> {
            Driver d = smsChecked(q);
            setPassword(d, q.get("pwd"));
            endSessions(d.phone);
            return ok(null);
        });
        on("serverPWDChange", q -> {
            Driver d = me(q);
            if (!d.pwd.equals(q.get("oldPwd"))) throw new Fail(8);
            setPassword(d, q.get("pwd"));
            endSessions(d.phone);
            return ok(null);
        });
        on("serverUpdate", q -> ok(m("versionCode", versionCode, "versionName", versionName,
                "url", "http://127.0.0.1:" + port() + "/download/app.apk")));
    }

    private static int intOr(String v, int dflt) {
        try {
            return v.isEmpty() ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** toTime: the start of the history period, Unix seconds (none when missing). */
    private static long fromTime(String toTime) {
        try {
            return toTime.isEmpty() ? 0 : Long.parseLong(toTime);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A stand-in download: a small zip holding a note, not an installable app. */
    private static byte[] placeholderApk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Placeholder for the app update served by the stand-in logistics server.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
