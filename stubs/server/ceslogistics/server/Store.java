// Stand-in for the company's logistics server: its in-memory state (drivers, dispatches, tasks, sessions, codes, uploads, events) and the seed data.
package ceslogistics.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows. Callers lock on the Store instance while reading or changing it
 * (the HTTP front does so for every request).
 */
public class Store {
    /** Truck types that carry a container: their pickup ordering needs cid and sealNo. */
    public static final Set<Integer> CONTAINER_TRUCKS = new HashSet<>(Arrays.asList(150, 160, 170, 180, 200));
    /** Delivery addresses that are warehouses: leaving them needs no signed delivery note. */
    public static final Set<String> WAREHOUSES = new HashSet<>(Arrays.asList("大浪仓库", "落马洲仓"));

    public static class Driver {
        public String phone, pwd, name, channelId = "";
        public int serverType = 10, status = 1, workStatus = 1;
        public boolean activated;
    }

    /** Task statusFlag: 0 waiting, 10 at pickup, 20 picked, 30 declared, 40 at delivery, 50 delivered, 55 back at factory, 60 returned. */
    public static class Task {
        public String taskId, basecode;
        public int statusFlag;
        /** A back task goes back to its shipper (the factory) instead of being delivered. */
        public boolean back;
        public String shipper, shipperadd, changeadd = "", shipLinkman, shipTel;
        public String consignee, shiptoadd, consigneeLinkman, consigneeTel;
        public int qty, platenum, loading = 1, unloading = 1;
        public long pickTime, sendTime;
        /** Place in the pickup / delivery order (0 = not ordered yet). */
        public int pickseq, sendseq;
        /** Signed delivery notes (photo group 21) received for this task. */
        public int signed;
        /** Fields the dispatcher changed, shown in red by the app. */
        public List<String> changeindex = new ArrayList<>();

        public boolean warehouse() { return WAREHOUSES.contains(shiptoadd); }
    }

    /** Dispatch status: 20 waiting, 30 running, 40 cancelled, 50 terminated, 60 done. */
    public static class Dispatch {
        public String id, driver, opname, optel, cid = "", sealNo = "", newshipAddr = "";
        public int status, step, trucktype, servetypes = 10;
        /** reportType (8 or 10) of the event report that terminated it, else 0. */
        public int halted;
        public boolean customs;
        /** Unix seconds: when the dispatcher made it; when the driver started it (0 = not started). */
        public long odate, started;
        public final List<Task> tasks = new ArrayList<>();

        public Task task(String taskId) {
            for (Task t : tasks) if (t.taskId.equals(taskId)) return t;
            return null;
        }
        public int taskcount() {
            int n = 0;
            for (Task t : tasks) if (!t.back) n++;
            return n;
        }
        /** The pickup point to go to (or being at): smallest pickseq not yet left. */
        public Task nextPick() { return next(10); }
        /** The delivery point to go to (or being at): smallest sendseq not yet left. */
        public Task nextSend() { return next(20); }
        /** The first back task not yet returned. */
        public Task nextBack() {
            for (Task t : tasks) if (t.back && t.statusFlag < 60) return t;
            return null;
        }
        /** Tasks still to order (remaining) or already past this leg (done), for type 10 or 20. */
        public List<Task> leg(int type, boolean done) {
            List<Task> r = new ArrayList<>();
            for (Task t : tasks) {
                if (t.back) continue;
                boolean past = type == 10 ? t.statusFlag >= 20 : t.statusFlag >= 50;
                boolean open = type == 10 ? t.statusFlag < 20 : t.statusFlag >= 20 && t.statusFlag < 50;
                if (done ? past : open) r.add(t);
            }
            return r;
        }
        private Task next(int type) {
            Task best = null;
            for (Task t : leg(type, false)) {
                int s = seq(t, type);
                if (s > 0 && (best == null || s < seq(best, type))) best = t;
            }
            return best;
        }
    }

    public static int seq(Task t, int type) { return type == 10 ? t.pickseq : t.sendseq; }

    public static class Session {
        public final String sid;
        /** The driver logged in through this session, or null (picture-code only session). */
        public String phone;
        public String picCode;
        public Session(String sid) { this.sid = sid; }
    }

    public static class Sms {
        public final String code;
        public final long expires;
        public boolean used;
        Sms(String code, long expires) { this.code = code; this.expires = expires; }
    }

    /** One photo group received by imgUp / imgBackUp. */
    public static class Upload {
        public String dispatchId, taskId, group;
        public boolean back;
        public int type;
        public List<Integer> lengths = new ArrayList<>();
        public List<String> types = new ArrayList<>();
        public int count() { return lengths.size(); }
    }

    /** One event report received by eventUp / eventUpBack. */
    public static class Event {
        public String dispatchId, type, taskIndex, taskId, remark, coordinate, address;
        public int reportType;
        public boolean back;
        public List<Integer> lengths = new ArrayList<>();
    }

    public final Map<String, Driver> drivers = new LinkedHashMap<>();
    public final Map<String, Dispatch> dispatches = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Sms> sms = new HashMap<>();
    public final List<Upload> uploads = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public String lastPictureCode;

    public static long now() { return System.currentTimeMillis() / 1000; }

    public Store() { seed(); }

    // ---------------------------------------------------------------- seed data

    private static final String[] SHIPPERS = {
        "深圳华强电子有限公司|深圳市福田区华强北路1001号|刘先生|13900000011",
        "深圳科技园精密制造有限公司|深圳市南山区科技园南区6号|孙先生|13900000012",
        "东莞长安五金制品厂|东莞市长安镇振安路88号|周先生|13900000013"};
    private static final String[] CONSIGNEES = {
        "香港葵涌物流中心|香港新界葵涌货柜码头路9号|黄小姐|85291234567",
        "广州白云国际货运站|广州市白云区机场路300号|赵女士|13900000021",
        "落马洲仓储服务有限公司|落马洲仓|吴先生|13900000022",
        "大浪仓储有限公司|大浪仓库|郑先生|13900000023"};

    private void seed() {
        long now = now(), h = 3600, day = 86400;
        driver("13800000001", "张伟", true);
        driver("13800000002", "李强", false);
        driver("13800000003", "王磊", true);

        // Waiting (20, step 10), container truck: its pickup ordering needs cid and sealNo.
        Dispatch d1 = dispatch("1001", "13800000001", 20, 10, 200, false, now - 5 * h);
        task(d1, 1, 0, 1, 120, 4, now + 2 * h, now + 6 * h);
        task(d1, 2, 1, 3, 80, 2, now + 3 * h, now + 7 * h);
        task(d1, 3, 2, 1, 60, 2, now + 4 * h, now + 8 * h);

        // Running (30) at step 30, needs customs; the first of three pickup points already left.
        Dispatch d2 = dispatch("1002", "13800000001", 30, 30, 170, true, now - day);
        d2.started = now - 4 * h;
        d2.cid = "TGHU1234567";
        d2.sealNo = "SL778899";
        d2.newshipAddr = "香港葵涌货柜码头3号闸口";
        Task a = task(d2, 1, 0, 0, 100, 3, now - 3 * h, now + 5 * h);
        a.pickseq = 1;
        a.statusFlag = 20;
        Task b = task(d2, 2, 1, 2, 50, 1, now + h, now + 6 * h);
        b.pickseq = 2;
        b.changeadd = "深圳市南山区科技园北区12号";
        b.changeindex.add("shipperadd");
        Task c = task(d2, 3, 2, 0, 75, 2, now + 2 * h, now + 7 * h);
        c.pickseq = 3;

        // Running (30) at step 90: one task delivered, two going back to the factory.
        Dispatch d3 = dispatch("1003", "13800000003", 30, 90, 10, false, now - 2 * day);
        d3.started = now - 31 * h;
        Task x = task(d3, 1, 0, 1, 40, 1, now - 30 * h, now - 26 * h);
        x.pickseq = x.sendseq = 1;
        x.statusFlag = 50;
        x.signed = 1;
        for (int i = 2; i <= 3; i++) {
            Task y = task(d3, i, i - 1, 1, 20 * i, 1, now - 29 * h, now - 25 * h);
            y.pickseq = i;
            y.statusFlag = 20;
            y.back = true;
        }

        // History of the first driver: done (60), cancelled (40) and terminated (50) dispatches.
        int[] ages = {2, 12, 20, 45, 75, 120, 200};
        int[] statuses = {60, 60, 40, 60, 50, 60, 60};
        for (int i = 0; i < ages.length; i++) {
            int st = statuses[i];
            Dispatch d = dispatch(String.valueOf(901 + i), "13800000001", st, st == 60 ? 100 : st == 40 ? 10 : 30,
                    i % 2 == 0 ? 20 : 160, false, now - ages[i] * day);
            Task t = task(d, 1, i % 3, i % 2, 30 + 10 * i, 1 + i % 3, d.odate + 2 * h, d.odate + 6 * h);
            t.statusFlag = st == 60 ? 50 : st == 40 ? 0 : 20;
            t.pickseq = st == 40 ? 0 : 1;
            t.sendseq = st == 60 ? 1 : 0;
        }
    }

    private void driver(String phone, String name, boolean activated) {
        Driver d = new Driver();
        d.phone = phone;
        d.pwd = "123456";
        d.name = name;
        d.activated = activated;
        drivers.put(phone, d);
    }

    private Dispatch dispatch(String id, String driver, int status, int step, int trucktype, boolean customs, long odate) {
        Dispatch d = new Dispatch();
        d.id = id;
        d.driver = driver;
        d.status = status;
        d.step = step;
        d.trucktype = trucktype;
        d.customs = customs;
        d.odate = odate;
        d.opname = "陈调度";
        d.optel = "075583000001";
        dispatches.put(id, d);
        return d;
    }

    private Task task(Dispatch d, int n, int shipper, int consignee, int qty, int platenum, long pickTime, long sendTime) {
        String[] s = SHIPPERS[shipper].split("\\|"), c = CONSIGNEES[consignee].split("\\|");
        Task t = new Task();
        t.taskId = "T" + d.id + "0" + n;
        t.basecode = "ZH" + d.id + "0" + n;
        t.shipper = s[0];
        t.shipperadd = s[1];
        t.shipLinkman = s[2];
        t.shipTel = s[3];
        t.consignee = c[0];
        t.shiptoadd = c[1];
        t.consigneeLinkman = c[2];
        t.consigneeTel = c[3];
        t.qty = qty;
        t.platenum = platenum;
        t.pickTime = pickTime;
        t.sendTime = sendTime;
        d.tasks.add(t);
        return t;
    }
}
