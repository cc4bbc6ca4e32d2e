/*
 * Stand-in for the app's backend (development and tests only): what the stand-in HTTP API's
 * handlers share - reply envelopes (retcode / retmean / content), the views of users and files the
 * app reads, time and distance texts, and the pushes sent through the chat-push socket server.
 */
package backend;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class ApiBase {
    static final String SUCC = "CMI_AJAX_RET_CODE_SUCC";
    static final String FAIL = "CMI_AJAX_RET_CODE_FAIL";
    /** retcode for a request that needs a logged-in user and has none. */
    static final int NO_SESSION = -2002;
    static final String OTHER_ANSWER = "我有其它答案";

    final BackendServer server;
    final Store store;

    ApiBase(BackendServer server) {
        this.server = server;
        this.store = server.store();
    }

    abstract BackendServer.Reply handle(String mod, String func, Req r);

    // ---- envelopes -------------------------------------------------------------------------

    static BackendServer.Reply ok(Object data) {
        return BackendServer.Reply.json(Json.obj("retcode", 1, "retmean", SUCC, "content", SUCC, "data", data));
    }

    static BackendServer.Reply fail(int code, Object data) {
        return BackendServer.Reply.json(Json.obj("retcode", code, "retmean", FAIL, "content", FAIL, "data", data));
    }

    static BackendServer.Reply noSession() { return fail(NO_SESSION, "not logged in"); }

    static BackendServer.Reply unknown(String mod, String func) {
        return fail(-404, "unknown function " + mod + "/" + func);
    }

    // ---- users -----------------------------------------------------------------------------

    String fileUrl(String fileId, String size) { return server.fileUrl(fileId, size); }

    Map<String, Object> avatars(Store.User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        // a user without an avatar is shown the default picture (ChatMain looks for "default_" in its own avatar URL)
        for (String size : new String[] {"20", "50", "50b", "70", "100", "130", "200"})
            m.put(size, u != null && u.avatarFile == null ? server.baseUrl() + "files/default_" + ("1".equals(u.sex) ? "m" : "f") + "_" + size + ".png" : avatar(u, size));
        return m;
    }

    String avatar(Store.User u, String size) {
        return u == null || u.avatarFile == null ? "" : fileUrl(u.avatarFile, size);
    }

    static int avatarState(Store.User u) { return u.avatarFile == null ? 0 : 2; }

    static int sexInt(Store.User u) { return u != null && "1".equals(u.sex) ? 1 : 0; }

    static String sexText(Store.User u) { return "1".equals(u.sex) ? "男" : "女"; }

    static int age(Store.User u) {
        try {
            String[] p = u.birthday.split("-");
            LocalDate b = LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            LocalDate now = LocalDate.now();
            int age = now.getYear() - b.getYear();
            if (now.getDayOfYear() < b.getDayOfYear()) age--;
            return Math.max(age, 0);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Normalises Y-M-D to YYYY-MM-DD; null when it is not a date. */
    static String normDate(String s) {
        try {
            String[] p = s.trim().split("-");
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String star(String birthday) {
        String[] names = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        int[] starts = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        try {
            String[] p = birthday.split("-");
            int m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
            return d < starts[m - 1] ? names[m - 1] : names[m];
        } catch (RuntimeException e) {
            return "";
        }
    }

    static String birthpet(String birthday) {
        String animals = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
        try {
            int y = Integer.parseInt(birthday.split("-")[0]);
            return String.valueOf(animals.charAt(Math.floorMod(y - 1900, 12)));
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Great-circle distance in km, one decimal; 0 when either side has no position. */
    static double distance(Store.User a, Store.User b) {
        if (a == null || b == null || (a.lat == 0 && a.lng == 0) || (b.lat == 0 && b.lng == 0)) return 0;
        double r = 6371, dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(2 * r * Math.asin(Math.sqrt(h)) * 10) / 10.0;
    }

    static String dist(Store.User a, Store.User b) {
        double d = distance(a, b);
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** Display text of a moment: 刚刚 / N分钟前 / N小时前 / N天前. */
    static String ago(long ms) {
        long s = Math.max(0, (System.currentTimeMillis() - ms) / 1000);
        if (s < 60) return "刚刚";
        if (s < 3600) return s / 60 + "分钟前";
        if (s < 86400) return s / 3600 + "小时前";
        return s / 86400 + "天前";
    }

    static String fmt(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    static long secs(long ms) { return ms / 1000; }

    /** Whether the viewer's "only the opposite sex" filter lets this user through. */
    static boolean matches(Store.User viewer, Store.User other) {
        return viewer == null || other == null || !"1".equals(viewer.matchSex) || !viewer.sex.equals(other.sex);
    }

    String tagsText(Store.User u) {
        List<String> l = new ArrayList<>();
        if (u != null) for (Store.Tag t : u.tags) l.add(t.tag);
        return String.join(" ", l);
    }

    List<Object> tagList(Store.User u) {
        List<Object> l = new ArrayList<>();
        for (Store.Tag t : u.tags) l.add(Json.obj("id", t.id, "tag", t.tag));
        return l;
    }

    /** Charm: likes on the user's photos and comments plus answers to the user's questions. */
    int meili(Store.User u) {
        int n = 0;
        for (Store.Photo p : store.photos.values()) if (!p.deleted && p.uid.equals(u.uid)) n += p.likes.size();
        for (Store.Comment c : store.comments.values()) if (!c.deleted && c.uid.equals(u.uid)) n += c.likes.size();
        for (Store.Question q : store.questions.values()) if (!q.deleted && q.uid.equals(u.uid)) n += q.answers.size();
        return n;
    }

    /** get_user_info's data: self / other user, or the profile page's display form (dict). */
    Map<String, Object> userInfo(Store.User u, Store.User viewer, boolean dict) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", u.uid);
        m.put("sex", dict ? sexText(u) : u.sex);
        m.put("nick", u.nick);
        m.put("score", String.valueOf(meili(u)));
        m.put("birthday", u.birthday);
        m.put("birthpet", birthpet(u.birthday));
        m.put("star", star(u.birthday));
        for (String k : new String[] {"height", "weight", "body", "household", "household_sub", "hometown", "hometown_sub",
                "marriage", "education", "house", "car"}) m.put(k, "0");
        m.put("live_location", dict ? Dict.province(u.location) : u.location);
        m.put("live_sublocation", dict ? Dict.city(u.sublocation) : u.sublocation);
        m.put("salary", dict ? Dict.income(u.salary) : u.salary);
        m.put("status", "1");
        m.put("gid", u.gid);
        m.put("completed", "0".equals(u.gid) ? "0" : "1");
        m.put("modreason", "");
        m.put("mark", "");
        m.put("update_time", fmt(u.lastLogin));
        m.put("updatetime", fmt(u.lastLogin));
        m.put("template", u.template);
        m.put("age", String.valueOf(age(u)));
        m.put("avatar", avatarState(u));
        m.put("avatars", avatars(u));
        m.put("photocount", String.valueOf(store.photosOf(u.uid).size()));
        m.put("user_match", Json.obj("sex", u.matchSex));
        m.put("school", u.school);
        m.put("intro", u.intro);
        m.put("tags", tagList(u));
        m.put("meili", meili(u));
        m.put("distance", distance(viewer, u));
        m.put("lastLoginTime", ago(u.lastLogin));
        m.put("login_time", ago(u.lastLogin));
        m.put("inviteUpload", viewer != null && u.invitedUploadBy.contains(viewer.uid) ? "1" : "0");
        return m;
    }

    // ---- pushes ----------------------------------------------------------------------------

    /** A top-level push frame (303-308) naming its sender. */
    static Map<String, Object> pushFrame(int cmd, Store.User from) {
        return Json.obj("cmd", cmd, "from", from.uid, "nick", from.nick, "sex", sexInt(from));
    }

    void push(String uid, Map<String, Object> frame) {
        server.chat.push(uid, frame);
    }

    /** The cmd 135 counters of a user, pushed after every new message-list entry. */
    void pushCounts(String uid) {
        Map<String, Object> counts = Json.obj("sys", store.unread(uid, "sys"), "invite", store.unread(uid, "call"),
                "question", store.unread(uid, "answer"), "chat", store.unreadChats(uid),
                "like", store.unread(uid, "photo"), "discuss", store.unread(uid, "reply"));
        push(uid, Json.obj("cmd", 135, "data", Json.write(counts)));
    }
}
