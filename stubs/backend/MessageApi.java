/*
 * Stand-in for the app's backend (development and tests only): the message part of the app's HTTP
 * API - cmiajax mod=msg (message lists and their read state), mod=chat (chat sent over HTTP and
 * handed to the chat-push socket server), mod=relation, mod=police, mod=feedback and mod=cms.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MessageApi extends ApiBase {
    MessageApi(BackendServer server) { super(server); }

    @Override
    BackendServer.Reply handle(String mod, String func, Req r) {
        if (mod.equals("cms")) return cms(func, r);
        if (r.me == null) return noSession();
        switch (mod) {
            case "msg": return msg(func, r);
            case "chat": return chat(func, r);
            case "relation": return relation(func, r);
            case "feedback": return feedback(func, r);
            default: return police(func, r);
        }
    }

    /** A system notice: listed under type=sys (contact 10001) and pushed as cmd 303. */
    Store.Msg systemMessage(String uid, String text) {
        Store.Msg m = store.addMsg(uid, Store.SYSTEM_UID, "sys", "1");
        m.fields.put("content", text);
        push(uid, Json.obj("cmd", 303, "from", Store.SYSTEM_UID, "nick", "系统通知", "sex", 0, "c", text,
                "t", secs(m.time), "iid", m.iid));
        pushCounts(uid);
        return m;
    }

    // ---- mod=msg ---------------------------------------------------------------------------

    private Map<String, Object> msgView(Store.Msg m) {
        Store.User from = store.user(m.from);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("iid", m.iid);
        v.put("oid", m.from);
        v.put("type", m.type);
        v.put("sendtime", ago(m.time));
        v.put("readtime", ago(m.time));
        v.put("timer", secs(m.time));
        v.put("avatar", avatar(from, "70"));
        v.put("nick", from == null ? "系统通知" : from.nick);
        v.put("status", m.read ? "1" : "0");
        for (String k : new String[] {"qid", "pid", "cid", "title", "photo_img", "flag", "reply", "answer", "content",
                "targetid", "targettype", "targetuid"}) v.put(k, "");
        v.putAll(m.fields);
        Store.Question q = store.questions.get(Json.str(m.fields.get("qid")));
        if (q != null) {
            v.put("title", q.deleted ? "该题目已被删除" : q.content);
            v.put("photo_img", fileUrl(q.picFile, "160"));
            v.put("flag", q.flag);
        }
        Store.Photo p = store.photos.get(Json.str(m.fields.get("pid")));
        if (p != null) v.put("photo_img", p.deleted ? "" : fileUrl(p.file, "270"));
        Store.Question target = "2".equals(v.get("targettype")) ? null : store.questions.get(Json.str(m.fields.get("targetid")));
        if (target != null && target.deleted) v.put("targetid", ""); // a reply about a deleted question
        return v;
    }

    private BackendServer.Reply msg(String func, Req r) {
        Store.User me = r.me;
        String type = r.get("type");
        switch (func) {
            case "countnew":
                return ok(Json.obj("all", store.unread(me.uid, null), "sys", store.unread(me.uid, "sys"),
                        "call", store.unread(me.uid, "call")));
            case "listsys": {
                List<Store.Msg> mine = new ArrayList<>();
                for (Store.Msg m : store.msgs) if (m.to.equals(me.uid) && m.kind.equals(type) && !m.deleted) mine.add(0, m);
                List<Object> l = new ArrayList<>();
                for (Store.Msg m : QuestionApi.page(mine, r.num("page", 1), r.num("pageSize", 10))) l.add(msgView(m));
                return ok(l);
            }
            case "set_onread": {
                List<String> iids = r.has("iid") ? Arrays.asList(r.get("iid").split(",")) : null;
                int n = 0;
                if ("chat".equals(type)) {
                    for (Store.Chat c : store.chats)
                        if (c.to.equals(me.uid) && !c.read && (iids == null || iids.contains(c.iid))) { c.read = true; n++; }
                } else {
                    for (Store.Msg m : store.msgs)
                        if (m.to.equals(me.uid) && !m.read && (iids != null ? iids.contains(m.iid) : m.kind.equals(type))) { m.read = true; n++; }
                }
                return ok(n);
            }
            case "del_msg": {
                List<String> iids = Arrays.asList(r.get("iid").split(","));
                int n = 0;
                for (Store.Chat c : store.chats)
                    if (iids.contains(c.iid) && (c.to.equals(me.uid) || c.from.equals(me.uid)) && c.hiddenFor.add(me.uid)) n++;
                for (Store.Msg m : store.msgs)
                    if (iids.contains(m.iid) && m.to.equals(me.uid) && !m.deleted) { m.deleted = true; n++; }
                return n > 0 ? ok(true) : fail(-1, false);
            }
            default: return unknown("msg", func);
        }
    }

    // ---- mod=chat --------------------------------------------------------------------------

    /** Why a message from me to the other user is refused: "1".."5" as the app reads them, or null. */
    private static String chatBlock(Store.User me, Store.User to) {
        if (!matches(to, me)) return "1";
        if (to.blacklist.contains(me.uid)) return "4";
        if (me.blacklist.contains(to.uid)) return "5";
        return null;
    }

    /** Stores a chat message and hands it to the socket server (cmd 122, then 302 and 135). */
    Store.Chat sendChat(Store.User me, Store.User to, String content) {
        Store.Chat c = store.addChat(me.uid, to.uid, content);
        server.chat.deliver(c, Json.obj("cmd", 122, "data", Json.obj("from", me.uid, "to", to.uid, "fromnick", me.nick,
                "chatmsg", content, "time", secs(c.time), "iid", c.iid, "msgtype", "1", "code", 0,
                "avatar", avatar(me, "70"), "sex", sexInt(me))));
        push(to.uid, Json.obj("cmd", 302, "data", Json.write(Json.obj("from", me.uid, "nick", me.nick, "sex", sexInt(me)))));
        pushCounts(to.uid);
        return c;
    }

    private BackendServer.Reply chat(String func, Req r) {
        Store.User me = r.me;
        Map<String, Object> f = r.form();
        Store.User to = store.user(Req.f(f, "touid"));
        switch (func) {
            case "send_chat_msg": {
                if (to == null || to == me) return fail(-1, "-1");
                String content = Req.f(f, "content");
                if (content.isEmpty()) return fail(-1, "-1");
                String block = chatBlock(me, to);
                if (block != null) return ok(block);
                Store.Chat c = sendChat(me, to, content);
                return ok(Json.obj("status", true, "time", secs(c.time), "iid", c.iid));
            }
            case "report_chat_msg": {
                String other = Req.f(f, "oid");
                List<Store.Chat> between = new ArrayList<>();
                for (Store.Chat c : store.chats)
                    if (!c.hiddenFor.contains(me.uid) && ((c.from.equals(me.uid) && c.to.equals(other)) || (c.from.equals(other) && c.to.equals(me.uid))))
                        between.add(0, c);
                int start = Math.max(0, QuestionApi.toInt(f.get("start"))), limit = Math.max(1, QuestionApi.toInt(f.get("limit")));
                List<Object> l = new ArrayList<>();
                for (int i = start; i < Math.min(between.size(), start + limit); i++) {
                    Store.Chat c = between.get(i);
                    l.add(Json.obj("iid", c.iid, "oid", other, "type", c.to.equals(me.uid) ? "1" : "2", "content", c.content,
                            "sendtime", fmt(c.time), "status", c.read ? "1" : "0"));
                }
                return ok(l);
            }
            case "is_can_chat": {
                if (to == null || to.blacklist.contains(me.uid)) return ok(-1);
                if (!matches(to, me)) return ok(1);
                return ok(me.blacklist.contains(to.uid) ? 5 : 0);
            }
            case "send_invite_upload": {
                if (to == null || to == me) return ok("-2");
                if (!to.invitedUploadBy.add(me.uid)) return ok("-1");
                Store.Chat c = sendChat(me, to, "邀请你上传照片");
                return ok(Json.obj("touid", to.uid, "iid", c.iid, "time", secs(c.time)));
            }
            default: return unknown("chat", func);
        }
    }

    // ---- mod=relation, police, cms ---------------------------------------------------------

    private BackendServer.Reply relation(String func, Req r) {
        switch (func) {
            case "in_black_list": {
                Store.User other = store.user(r.get("to_uid"));
                return other == null ? fail(-1, false) : ok(other.blacklist.contains(r.me.uid));
            }
            case "get_instep_detail": {
                List<Object> l = new ArrayList<>();
                for (String qid : r.get("qids").split(",")) {
                    Store.Question q = store.questions.get(qid.trim());
                    if (q != null) l.add(Json.obj("qid", q.qid, "content", q.content, "options", new ArrayList<Object>(q.options)));
                }
                return l.isEmpty() ? fail(-4, Json.obj("data", l)) : ok(Json.obj("data", l));
            }
            case "get_black_list": {
                List<Object> l = new ArrayList<>();
                for (String uid : r.me.blacklist) {
                    Store.User u = store.user(uid);
                    if (u != null) l.add(Json.obj("uid", u.uid, "nick", u.nick, "sex", u.sex, "age", String.valueOf(age(u)), "avatar", avatar(u, "70")));
                }
                return ok(l);
            }
            case "del_black_list":
                return r.me.blacklist.remove(r.get("to_uid")) ? ok(true) : fail(-1, false);
            default: return unknown("relation", func);
        }
    }

    private BackendServer.Reply feedback(String func, Req r) {
        if (!func.equals("add_feedback")) return unknown("feedback", func);
        String content = r.get("content").trim();
        if (content.isEmpty()) return fail(-1, false);
        store.feedbacks.add(new Store.Feedback(r.me.uid, content));
        return ok(true);
    }

    private BackendServer.Reply police(String func, Req r) {
        if (!func.equals("add_complain")) return unknown("police", func);
        String target = r.get("target_uid");
        if (store.user(target) == null) return fail(-1, false);
        boolean block = "1".equals(r.get("black"));
        store.complaints.add(new Store.Complaint(r.me.uid, target, r.has("target_id") ? r.get("target_id") : r.get("tagget_id"),
                r.get("sort_key"), r.get("detail_sort_key"), block));
        if (block && !target.equals(r.me.uid)) r.me.blacklist.add(target);
        return ok(true);
    }

    private BackendServer.Reply cms(String func, Req r) {
        if (!func.equals("get_app_advert")) return unknown("cms", func);
        List<Object> l = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = store.adverts.size() - 1; i >= 0 && l.size() < Math.max(1, r.num("num", 1)); i--) {
            Store.Advert a = store.adverts.get(i);
            if (a.endTime < now) continue;
            l.add(Json.obj("end_time", fmt(a.endTime), "thumb", fileUrl(a.imageFile, "320"), "pic2", fileUrl(a.imageFile, "480"),
                    "pic3", fileUrl(a.imageFile, "800"), "pic4", fileUrl(a.imageFile, "1080"), "question_id", a.questionId, "url", a.url));
        }
        return ok(l);
    }
}
