/*
 * Stand-in for the app's backend (development and tests only): the question part of the app's
 * HTTP API - cmiajax mod=question (ask, answer, results, invitations, profile Q&A), mod=recommend
 * (question feeds, nearby users) and mod=comment (question and photo comments).
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class QuestionApi extends ApiBase {
    QuestionApi(BackendServer server) { super(server); }

    @Override
    BackendServer.Reply handle(String mod, String func, Req r) {
        if (r.me == null && !func.equals("get_recommend_systemlist")) return noSession();
        switch (mod) {
            case "question": return question(func, r);
            case "recommend": return recommend(func, r);
            default: return comment(func, r);
        }
    }

    // ---- views -----------------------------------------------------------------------------

    String pic(Store.Question q, String size) { return fileUrl(q.picFile, size); }

    static String letter(int option) { return option < 1 ? "" : String.valueOf((char) ('A' + option - 1)); }

    /** The answer a user gave; for the asker, the option chosen when asking. */
    static Store.Answer answerOf(Store.Question q, String uid) {
        if (uid == null) return null;
        if (!q.system && uid.equals(q.uid) && q.ownerOption > 0 && q.ownerOption <= q.options.size())
            return new Store.Answer(uid, q.ownerOption, q.options.get(q.ownerOption - 1), false);
        return q.answers.get(uid);
    }

    static String optionValue(Store.Question q, Store.Answer a) {
        if (a == null) return "";
        return a.free ? OTHER_ANSWER : q.options.get(a.option - 1);
    }

    static boolean latest(Store.Question q, Store.Answer a) {
        return a != null && (a.free || (a.option == q.options.size() && OTHER_ANSWER.equals(q.options.get(a.option - 1))));
    }

    static String labelled(Store.Question q, Store.Answer a) {
        return a == null ? "" : letter(a.option) + " " + optionValue(q, a);
    }

    List<Object> optionPairs(Store.Question q) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < q.options.size(); i++) l.add(Json.obj("key", i + 1, "value", q.options.get(i)));
        return l;
    }

    /** Whether a user question is shown to the viewer: sex filter, blacklist and audience. */
    boolean visible(Store.Question q, Store.User viewer) {
        if (q.deleted) return false;
        if (q.system) return true;
        if (viewer == null) return false;
        Store.User owner = store.user(q.uid);
        if (owner == null || !matches(viewer, owner) || owner.blacklist.contains(viewer.uid)) return false;
        int a = age(viewer);
        if (a > 0 && ((q.ageMin > 0 && a < q.ageMin) || (q.ageMax > 0 && a > q.ageMax))) return false;
        return q.location.isEmpty() || "0".equals(q.location) || "0".equals(viewer.location) || q.location.equals(viewer.location);
    }

    /** Item of the recommend lists (system list, user list). */
    Map<String, Object> recItem(Store.Question q, Store.User viewer) {
        Store.User owner = store.user(q.uid);
        List<Object> answered = new ArrayList<>();
        List<Store.Answer> all = new ArrayList<>(q.answers.values());
        for (int i = all.size() - 1; i >= 0 && answered.size() < 10; i--) {
            Store.User u = store.user(all.get(i).uid);
            if (u != null) answered.add(Json.obj("avatar", avatar(u, "70"), "uid", u.uid, "sex", sexInt(u)));
        }
        boolean today = q == todaysQuestion();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", q.qid);
        m.put("uid", q.uid);
        m.put("nick", owner == null ? "" : owner.nick);
        m.put("avatar", avatar(owner, "70"));
        m.put("sex", owner == null ? "" : owner.sex);
        m.put("age", owner == null ? "" : String.valueOf(age(owner)));
        m.put("city", owner == null ? "" : owner.sublocation);
        m.put("distance", dist(viewer, owner));
        m.put("login_time", owner == null ? "" : ago(owner.lastLogin));
        m.put("description", q.content);
        m.put("dy_type", "1");
        m.put("options", new ArrayList<Object>(q.options));
        m.put("pic_url", pic(q, "160"));
        m.put("pic_url400", pic(q, "400"));
        m.put("answer_num", String.valueOf(q.answers.size()));
        m.put("answered_users", answered);
        m.put("is_today_question", today ? "1" : "0");
        m.put("flag", q.flag);
        m.put("is_answerd", viewer != null && answerOf(q, viewer.uid) != null ? "1" : "0");
        m.put("video", fileUrl(q.videoFile, "video"));
        m.put("tags", tagsText(owner));
        return m;
    }

    /** The day's editor question (每日一题): the newest system question created today, or null. */
    Store.Question todaysQuestion() {
        Store.Question found = null;
        for (Store.Question q : store.questions.values())
            if (q.system && !q.deleted && LocalDate.now().equals(
                    java.time.Instant.ofEpochMilli(q.created).atZone(ZoneId.systemDefault()).toLocalDate())) found = q;
        return found;
    }

    /** Item of answer_user_3 (the answering screens). */
    Map<String, Object> detailItem(Store.Question q, Store.User viewer, int page) {
        Store.User owner = store.user(q.uid);
        Store.Answer mine = answerOf(q, viewer.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("qid", q.qid);
        m.put("uid", q.uid);
        m.put("flag", q.flag);
        m.put("content", q.content);
        m.put("options", optionPairs(q));
        m.put("pic_big", pic(q, "600"));
        m.put("pic_400", pic(q, "400"));
        m.put("pic_small", pic(q, "160"));
        m.put("video", fileUrl(q.videoFile, "video"));
        m.put("is_answer", mine != null ? "1" : "0");
        m.put("own_option_value", optionValue(q, mine));
        m.put("answer_option", mine == null ? "" : String.valueOf(mine.option));
        m.put("page", String.valueOf(page));
        m.put("sex", owner == null ? "" : owner.sex);
        m.put("age", owner == null ? "" : String.valueOf(age(owner)));
        m.put("login_time", owner == null ? "" : ago(owner.lastLogin));
        m.put("distance", dist(viewer, owner));
        m.put("username", owner == null ? "" : owner.nick);
        m.put("avatar_70", avatar(owner, "70"));
        m.put("tags", tagsText(owner));
        return m;
    }

    /** Questions newest first: system ones, or user ones by others that the viewer may see. */
    List<Store.Question> feed(boolean system, Store.User viewer) {
        List<Store.Question> l = new ArrayList<>();
        for (Store.Question q : store.questions.values())
            if (q.system == system && visible(q, viewer) && (system || !q.uid.equals(viewer.uid))) l.add(0, q);
        return l;
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * Math.max(size, 1));
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---- mod=question ----------------------------------------------------------------------

    private BackendServer.Reply question(String func, Req r) {
        Store.User me = r.me;
        Store.Question q = store.question(r.get("qid"));
        switch (func) {
            case "ask": return ask(r);
            case "answer": {
                List<Object> l = new ArrayList<>();
                for (Store.Question x : store.questions.values())
                    if (!x.deleted && x.uid.equals(me.uid) && (!r.has("qid") || x.qid.equals(r.get("qid"))))
                        l.add(0, Json.obj("qid", x.qid, "content", x.content, "flag", x.flag, "pic_small", pic(x, "160"),
                                "pic_big", pic(x, "600"), "options", new ArrayList<Object>(x.options)));
                return ok(l);
            }
            case "answer_user_3": return answerUser3(r);
            case "add_answer": return addAnswer(r, q);
            case "del": {
                Store.Question d = store.question(r.get("id"));
                if (d == null || !d.uid.equals(me.uid)) return fail(-1, false);
                d.deleted = true;
                return ok(true);
            }
            case "get_qas_new": return qas(r);
            case "get_question_info_single":
                if (q == null) return fail(-4, new ArrayList<>());
                List<Object> one = new ArrayList<>();
                one.add(Json.obj("content", q.content, "tags", tagsText(store.user(q.uid)), "pic_small", pic(q, "160"),
                        "flag", q.flag, "options", optionPairs(q)));
                return ok(one);
            case "get_invite_questions": {
                Store.User target = store.user(r.get("uid"));
                if (target == null) return fail(-1, Json.obj());
                Map<String, Object> m = new LinkedHashMap<>();
                for (Store.Question x : store.questions.values())
                    if (!x.deleted && !x.system && x.uid.equals(me.uid) && answerOf(x, target.uid) == null && !x.invited.contains(target.uid))
                        m.put(x.qid, Json.obj("content", x.content, "pic_100", pic(x, "100"), "flag", x.flag));
                return ok(m);
            }
            case "set_invite_question": {
                Store.User target = store.user(r.get("uid"));
                List<Object> qids = Json.parseArray(r.get("qids"));
                if (target == null || qids == null) return fail(-1, false);
                int n = 0;
                for (Object id : qids) {
                    Store.Question x = store.question(Json.str(id));
                    if (x == null || !x.uid.equals(me.uid) || answerOf(x, target.uid) != null || !x.invited.add(target.uid)) continue;
                    store.addMsg(target.uid, me.uid, "call", "10").fields.put("qid", x.qid);
                    n++;
                }
                if (n > 0) {
                    push(target.uid, pushFrame(304, me));
                    pushCounts(target.uid);
                }
                return n > 0 ? ok(n) : fail(-1, 0);
            }
            case "get_option_by_uids": {
                if (q == null) return fail(-4, Json.obj());
                String u = r.has("uid") ? r.get("uid") : me.uid;
                Store.Answer ua = answerOf(q, u), ta = answerOf(q, r.get("to_uid"));
                return ok(Json.obj("q_uid", q.uid, "u_option_key", ua == null ? "" : String.valueOf(ua.option),
                        "u_option_value", optionValue(q, ua), "t_option_key", ta == null ? "" : String.valueOf(ta.option),
                        "t_option_value", optionValue(q, ta), "content", q.content));
            }
            case "option_users": {
                if (q == null) return fail(-4, Json.obj("users", new ArrayList<>()));
                int option = r.num("option", 0);
                List<Object> users = new ArrayList<>();
                List<String> uids = new ArrayList<>(q.answers.keySet());
                if (!q.system) uids.add(0, q.uid);
                for (String uid : uids) {
                    Store.Answer a = answerOf(q, uid);
                    Store.User u = store.user(uid);
                    if (a != null && u != null && a.option == option)
                        users.add(Json.obj("uid", u.uid, "uname", u.nick, "age", String.valueOf(age(u)),
                                "distance", dist(me, u), "avatar", avatar(u, "70"), "sex", u.sex));
                }
                return ok(Json.obj("users", page(users, r.num("page", 1), r.num("count", 10))));
            }
            case "review": {
                Store.Question x = store.questions.get(r.get("qid"));
                if (x == null) return fail(-4, Json.obj());
                Store.User owner = store.user(x.uid);
                Store.Answer own = answerOf(x, x.uid), my = answerOf(x, me.uid);
                Map<String, Object> tags = new LinkedHashMap<>();
                if (owner != null) for (Store.Tag t : owner.tags) tags.put(t.id, t.tag);
                return ok(Json.obj("content", x.deleted ? "" : x.content, "flag", x.flag, "nick", owner == null ? "" : owner.nick,
                        "own_option", own == null ? 0 : own.option, "own_option_value", optionValue(x, own),
                        "my_option", my == null ? 0 : my.option, "my_option_value", optionValue(x, my),
                        "option_latest", latest(x, my) ? 1 : 0, "pic_small", pic(x, "160"), "tags", tags));
            }
            case "sys_question_result_3": {
                if (q == null) return fail(-4, Json.obj());
                List<Object> options = new ArrayList<>();
                int free = 0;
                for (Store.Answer a : q.answers.values()) if (a.free) free++;
                int count = q.options.size() + (free > 0 && !latestIsOther(q) ? 1 : 0);
                for (int i = 1; i <= count; i++) {
                    List<Object> users = new ArrayList<>();
                    int num = 0;
                    for (Store.Answer a : q.answers.values()) {
                        if (a.option != i) continue;
                        num++;
                        Store.User u = store.user(a.uid);
                        if (u != null && users.size() < 10) users.add(Json.obj("uid", u.uid, "avatar_70", avatar(u, "70")));
                    }
                    boolean other = i > q.options.size() || (i == q.options.size() && latestIsOther(q));
                    options.add(Json.obj("id", i, "option", i > q.options.size() ? OTHER_ANSWER : q.options.get(i - 1),
                            "num", num, "option_latest", other ? 1 : 0, "users", users));
                }
                return ok(Json.obj("comment_num", store.commentsOn("1", q.qid).size(), "options", options));
            }
            case "user_question_result": {
                if (q == null) return fail(-4, Json.obj());
                Store.User other = store.user(r.has("uid") ? r.get("uid") : q.uid);
                Store.Answer mine = answerOf(q, me.uid), theirs = other == null ? null : answerOf(q, other.uid);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("comment_num", String.valueOf(store.commentsOn("1", q.qid).size()));
                m.put("answer_option", mine == null ? 0 : mine.option);
                m.put("answer_option_value", labelled(q, mine));
                m.put("pic_big", pic(q, "600"));
                m.put("content", q.content);
                m.put("visiable", q.priv ? 0 : 1);
                m.put("option_latest", latest(q, mine) ? 1 : 0);
                m.put("own_option", theirs == null ? 0 : theirs.option);
                m.put("own_option_value", labelled(q, theirs));
                m.put("sex", other == null ? "" : other.sex);
                m.put("nick", other == null ? "" : other.nick);
                m.put("avatar_70", avatar(other, "70"));
                m.put("avatar_50b", avatar(other, "50b"));
                m.put("avatar_130", avatar(other, "130"));
                m.put("age", other == null ? "" : String.valueOf(age(other)));
                m.put("distance", dist(me, other));
                return ok(m);
            }
            default: return unknown("question", func);
        }
    }

    static boolean latestIsOther(Store.Question q) {
        return !q.options.isEmpty() && OTHER_ANSWER.equals(q.options.get(q.options.size() - 1));
    }

    private BackendServer.Reply ask(Req r) {
        Store.User me = r.me;
        String content = r.get("content");
        List<Object> options = Json.parseArray(r.get("options"));
        if (content.isEmpty() || options == null) return fail(-1, "-1");
        List<String> opts = new ArrayList<>();
        for (Object o : options) if (!Json.str(o).trim().isEmpty()) opts.add(Json.str(o).trim());
        int my = r.num("my_option", 0);
        if (opts.size() < 2 || my < 1 || my > opts.size()) return fail(-1, "-1");
        boolean video = "4".equals(r.get("flag"));
        byte[] media = r.upload();
        if (video && media == null) return fail(-2, "-2");
        Store.Question q = store.newQuestion(me.uid, false);
        q.content = content;
        q.options.addAll(opts);
        q.ownerOption = my;
        q.priv = "1".equals(r.get("is_private"));
        q.flag = video ? "4" : "1";
        Map<String, Object> point = r.json("point");
        Object ages = point.get("age");
        if (ages instanceof List && ((List<?>) ages).size() == 2) {
            q.ageMin = toInt(((List<?>) ages).get(0));
            q.ageMax = toInt(((List<?>) ages).get(1));
        }
        q.location = Req.f(point, "location");
        if (video) {
            q.videoFile = store.putFile(media);
            q.picFile = store.putFile(videoCover());
        } else if (media != null) {
            q.picFile = store.putFile(media);
        }
        return ok(q.qid);
    }

    static int toInt(Object o) {
        try {
            return Integer.parseInt(Json.str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A cover picture for a video question (the stand-in does not decode video frames). */
    private static byte[] videoCover() {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {170, 170, 240}, new int[] {110, 190, 150}, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private BackendServer.Reply answerUser3(Req r) {
        Store.User me = r.me;
        Store.Question anchor = store.question(r.get("qid"));
        boolean system = anchor != null ? anchor.system : "2".equals(r.get("flag"));
        int top = Math.max(1, r.num("top", r.num("count", 10))), page = r.num("page", 1);
        int ageMin = r.num("age_min", 0), ageMax = r.num("age_max", 0);
        String city = r.get("city");
        List<Object> items = new ArrayList<>();
        if (anchor != null) items.add(detailItem(anchor, me, page));
        int limit = top + items.size();
        for (Store.Question q : feed(system, me)) {
            if (items.size() >= limit) break;
            if (anchor != null && (q == anchor || q.created > anchor.created || (q.created == anchor.created && Long.parseLong(q.qid) > Long.parseLong(anchor.qid))))
                continue;
            Store.User owner = store.user(q.uid);
            if (!q.system && owner != null) {
                int a = age(owner);
                if ((ageMin > 0 && a < ageMin) || (ageMax > 0 && a > ageMax)) continue;
                if (!city.isEmpty() && !"0".equals(city) && !city.equals(owner.sublocation) && !city.equals(owner.location)) continue;
            }
            items.add(detailItem(q, me, page));
        }
        return ok(items);
    }

    private BackendServer.Reply addAnswer(Req r, Store.Question q) {
        Store.User me = r.me;
        if (q == null) return fail(-4, "-4");
        if (!q.system && q.uid.equals(me.uid)) return fail(-1, "-1");
        if (q.answers.containsKey(me.uid)) return fail(-2, "-2");
        Store.User owner = store.user(q.uid);
        if (owner != null && !matches(owner, me)) return fail(-3, "-3");
        int option = r.num("option", 0);
        Store.Answer a;
        if (option == 10 && r.has("content")) {
            a = new Store.Answer(me.uid, q.options.size() + (latestIsOther(q) ? 0 : 1), r.get("content"), true);
        } else {
            if (option < 1 || option > q.options.size()) return fail(-5, "-5");
            a = new Store.Answer(me.uid, option, q.options.get(option - 1), false);
        }
        q.answers.put(me.uid, a);
        if (owner != null) {
            Store.Msg m = store.addMsg(owner.uid, me.uid, "answer", "11");
            m.fields.put("qid", q.qid);
            m.fields.put("answer", a.text);
            push(owner.uid, pushFrame(305, me));
            pushCounts(owner.uid);
        }
        return ok(Json.obj("qid", q.qid, "option", a.option, "option_value", optionValue(q, a), "answer_num", q.answers.size()));
    }

    private BackendServer.Reply qas(Req r) {
        Store.User me = r.me, u = r.has("uid") ? store.user(r.get("uid")) : me;
        if (u == null) return fail(-1, Json.obj("data", new ArrayList<>(), "num_total", 0, "num", 0));
        boolean self = u == me;
        List<Map<String, Object>> all = new ArrayList<>();
        for (Store.Question q : store.questions.values()) {
            if (q.deleted) continue;
            if (q.uid.equals(u.uid) && !q.system && (self || !q.priv)) all.add(qasItem(1, q, q.created, null, null));
            Store.Answer a = q.answers.get(u.uid);
            if (a != null && (self || !q.priv)) all.add(qasItem(2, q, a.time, a, null));
        }
        for (Store.Comment c : store.comments.values()) {
            Store.Question q = store.question(c.targetId);
            if (!c.deleted && c.uid.equals(u.uid) && "1".equals(c.type) && q != null) all.add(qasItem(3, q, c.time, answerOf(q, u.uid), c));
        }
        all.sort(Comparator.comparingLong((Map<String, Object> m) -> (Long) m.get("time")).reversed());
        String type = r.get("type");
        int kind = "2".equals(type) ? 1 : "3".equals(type) ? 2 : "4".equals(type) ? 3 : 0;
        List<Map<String, Object>> typed = new ArrayList<>();
        for (Map<String, Object> m : all) if (kind == 0 || (Integer) m.get("type") == kind) typed.add(m);
        List<Map<String, Object>> shown = page(typed, r.num("page", 1), r.num("count", 10));
        for (Map<String, Object> m : shown) m.remove("time");
        return ok(Json.obj("data", shown, "num_total", all.size(), "num", typed.size()));
    }

    private Map<String, Object> qasItem(int type, Store.Question q, long time, Store.Answer a, Store.Comment c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("qid", q.qid);
        m.put("q_uid", q.uid);
        m.put("flag", q.flag);
        m.put("content", q.content);
        m.put("comment_num", String.valueOf(store.commentsOn("1", q.qid).size()));
        m.put("answer_num", String.valueOf(q.answers.size()));
        m.put("pic", pic(q, "270"));
        m.put("pic_160", pic(q, "160"));
        m.put("pic_600", pic(q, "600"));
        m.put("dtm", ago(time));
        m.put("comment_content", c == null ? "" : c.content);
        m.put("option", optionValue(q, a));
        m.put("option_key", a == null ? "" : letter(a.option));
        m.put("time", time);
        return m;
    }

    // ---- mod=recommend ---------------------------------------------------------------------

    private BackendServer.Reply recommend(String func, Req r) {
        Store.User me = r.me;
        int pageNo = r.num("page", 1), size = r.num("pageSize", 24);
        switch (func) {
            case "get_recommend_systemlist":
            case "get_recommend_userlist":
            case "get_recommend_userlist_lasttime": {
                boolean system = func.equals("get_recommend_systemlist");
                if (me == null && !system) return noSession();
                List<Object> l = new ArrayList<>();
                for (Store.Question q : page(feed(system, me), pageNo, size)) l.add(recItem(q, me));
                return ok(Json.obj("data", l));
            }
            case "get_recommend_userlist_hot":
            case "get_recommend_userlist_near":
            case "get_recommend_userlist_nearhot": {
                if (r.has("lat") && r.has("lng")) {
                    try {
                        me.lat = Double.parseDouble(r.get("lat"));
                        me.lng = Double.parseDouble(r.get("lng"));
                    } catch (NumberFormatException ignored) {
                        // keep the last known position
                    }
                }
                List<Store.User> users = new ArrayList<>();
                for (Store.User u : store.users.values())
                    if (u != me && matches(me, u) && !u.blacklist.contains(me.uid) && !me.blacklist.contains(u.uid)) users.add(u);
                Comparator<Store.User> byDistance = Comparator.comparingDouble(u -> distance(me, u) == 0 && (u.lat == 0 && u.lng == 0) ? Double.MAX_VALUE : distance(me, u));
                Comparator<Store.User> byCharm = Comparator.comparingInt((Store.User u) -> meili(u)).reversed()
                        .thenComparing(Comparator.comparingLong((Store.User u) -> u.lastLogin).reversed());
                users.sort(func.endsWith("_hot") ? byCharm : func.endsWith("_near") ? byDistance : byDistance.thenComparing(byCharm));
                List<Object> l = new ArrayList<>();
                for (Store.User u : page(users, pageNo, r.num("pageSize", 32)))
                    l.add(Json.obj("avatar", avatar(u, "130"), "age", String.valueOf(age(u)), "distance", distance(me, u),
                            "uid", u.uid, "nick", u.nick, "sex", sexText(u), "login_time", ago(u.lastLogin)));
                return ok(Json.obj("data", l));
            }
            default: return unknown("recommend", func);
        }
    }

    // ---- mod=comment -----------------------------------------------------------------------

    private BackendServer.Reply comment(String func, Req r) {
        Store.User me = r.me;
        String type = "2".equals(r.get("type")) ? "2" : "1";
        switch (func) {
            case "get_target_comment": {
                List<Store.Comment> page = page(store.commentsOn(type, r.get("target_id")), r.num("page", 1), 10);
                if (page.isEmpty()) return fail(2203, Json.obj());
                Map<String, Object> data = new LinkedHashMap<>();
                for (int i = 0; i < page.size(); i++) data.put(String.valueOf(i), commentView(page.get(i), me));
                data.put("total", store.commentsOn(type, r.get("target_id")).size());
                return ok(data);
            }
            case "comment":
            case "reply": {
                String text = func.equals("reply") && r.has("retmean") ? r.get("retmean") : r.get("content");
                if (text.isEmpty()) return fail(-1, "-1");
                String targetId = r.get("target_id"), ownerUid = targetOwner(type, targetId);
                if (ownerUid == null) return fail(-4, "-4");
                Store.Comment replied = func.equals("reply") ? store.comments.get(r.get("comment_id")) : null;
                if (func.equals("reply") && (replied == null || replied.deleted)) return fail(-4, "-4");
                Store.Comment c = store.addComment(type, targetId, ownerUid, me.uid, text,
                        replied == null ? "" : replied.id, replied == null ? "" : replied.uid);
                if (replied != null && !replied.uid.equals(me.uid)) {
                    Store.Msg m = store.addMsg(replied.uid, me.uid, "reply", "12");
                    m.fields.putAll(Json.obj("targetid", targetId, "targettype", type, "targetuid", ownerUid,
                            "content", replied.content, "reply", text, "cid", c.id));
                    Map<String, Object> f = pushFrame(308, me);
                    f.put("type", Integer.parseInt(type));
                    push(replied.uid, f);
                    pushCounts(replied.uid);
                } else if (replied == null && !ownerUid.equals(me.uid)) {
                    Store.Msg m = store.addMsg(ownerUid, me.uid, "1".equals(type) ? "answer" : "reply", "1".equals(type) ? "15" : "14");
                    m.fields.put("1".equals(type) ? "qid" : "pid", targetId);
                    m.fields.put("reply", text);
                    m.fields.put("cid", c.id);
                    Map<String, Object> f = pushFrame(306, me);
                    f.put("type", "1".equals(type) ? 2 : 1);
                    f.put("replay", text);
                    push(ownerUid, f);
                    pushCounts(ownerUid);
                }
                Map<String, Object> v = commentView(c, me);
                return ok(Json.obj("result", c.id, "time", v.get("time"), "option_key", v.get("option_key"),
                        "option_value", v.get("option_value"), "option_latest", v.get("option_latest")));
            }
            case "like": {
                Store.Comment c = store.comments.get(r.get("target_id"));
                if (c == null || c.deleted) return fail(-4, false);
                if (c.likes.add(me.uid) && !c.uid.equals(me.uid)) {
                    Store.Msg m = store.addMsg(c.uid, me.uid, "photo", "16");
                    m.fields.put("cid", c.id);
                    m.fields.put("content", c.content);
                    Map<String, Object> f = pushFrame(307, me);
                    f.put("type", 2);
                    push(c.uid, f);
                    pushCounts(c.uid);
                }
                return ok(c.likes.size());
            }
            case "del": {
                Store.Comment c = store.comments.get(r.get("target_id"));
                if (c == null || c.deleted || !(c.uid.equals(me.uid) || c.targetUid.equals(me.uid))) return fail(-1, false);
                c.deleted = true;
                return ok(true);
            }
            default: return unknown("comment", func);
        }
    }

    /** The uid owning a comment target (question or photo), or null when there is none. */
    private String targetOwner(String type, String targetId) {
        if ("2".equals(type)) {
            Store.Photo p = store.photos.get(targetId);
            return p == null || p.deleted ? null : p.uid;
        }
        Store.Question q = store.question(targetId);
        return q == null ? null : q.uid;
    }

    private Map<String, Object> commentView(Store.Comment c, Store.User viewer) {
        Store.User u = store.user(c.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("uid", c.uid);
        m.put("avatar", avatar(u, "70"));
        m.put("nick", u == null ? "" : u.nick);
        m.put("content", c.content);
        m.put("like_num", String.valueOf(c.likes.size()));
        m.put("is_liked", viewer != null && c.likes.contains(viewer.uid));
        m.put("time", ago(c.time));
        m.put("datetime", fmt(c.time));
        Store.Question q = "1".equals(c.type) ? store.questions.get(c.targetId) : null;
        Store.Answer a = q == null ? null : answerOf(q, c.uid);
        m.put("option_key", a == null ? "" : String.valueOf(a.option));
        m.put("option_value", q == null ? "" : optionValue(q, a));
        m.put("option_latest", q != null && latest(q, a) ? "1" : "0");
        return m;
    }
}
