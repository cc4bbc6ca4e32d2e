/*
 * Stand-in for the app's backend (development and tests only): the account part of the app's HTTP
 * API - cmiajax mod=login, register, profile and photo - and the .php scripts (get_check_code,
 * push_sms_log, get_register_phone_number, update_client).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AccountApi extends ApiBase {
    AccountApi(BackendServer server) { super(server); }

    @Override
    BackendServer.Reply handle(String mod, String func, Req r) {
        switch (mod) {
            case "login": return login(func, r);
            case "register": return register(func, r);
            case "profile": return profile(func, r);
            default: return photo(func, r);
        }
    }

    static boolean validMobile(String m) { return m != null && m.matches("1\\d{10}"); }

    static boolean validPassword(String p) { return p != null && p.matches("[A-Za-z0-9]{6,16}"); }

    static boolean validNick(String n) {
        return n != null && !n.isBlank() && n.codePointCount(0, n.length()) <= 20 && !n.matches("(?s).*[<>\"\\p{Cntrl}].*");
    }

    private BackendServer.Reply loggedIn(Store.User u, BackendServer.Reply reply) {
        Store.Session s = store.newSession(u);
        server.setSessionCookies(reply, s, u);
        return reply;
    }

    private static void position(Store.User u, Map<String, Object> form) {
        try {
            double lat = Double.parseDouble(Req.f(form, "lat")), lng = Double.parseDouble(Req.f(form, "lng"));
            if (lat != 0 || lng != 0) { u.lat = lat; u.lng = lng; }
        } catch (RuntimeException ignored) {
            // no position sent
        }
    }

    /** Binds (or rebinds) a platform account; expiresIn is seconds left. */
    private void bindOpenid(Store.User u, String type, String openid, String token, String refresh, String expiresIn) {
        Store.User other = store.userByOpenid(type, openid);
        if (other != null && other != u) other.openids.remove(type);
        Store.OpenId o = new Store.OpenId();
        o.type = type;
        o.openid = openid;
        o.token = token;
        o.refresh = refresh.isEmpty() ? token : refresh;
        long left;
        try {
            left = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            left = 90L * 86400;
        }
        o.expiresAt = System.currentTimeMillis() / 1000 + left;
        u.openids.put(type, o);
    }

    // ---- mod=login -------------------------------------------------------------------------

    private BackendServer.Reply login(String func, Req r) {
        Map<String, Object> f = r.form();
        switch (func) {
            case "login": {
                Store.User u = store.userByPhone(Req.f(f, "name"));
                if (u == null || !Req.f(f, "password").equals(u.password)) return fail(-1, "-1");
                position(u, f);
                return loggedIn(u, ok("1"));
            }
            case "bind": {
                String type = Req.f(f, "openid_type"), openid = Req.f(f, "openid");
                if (type.isEmpty() || openid.isEmpty()) return fail(-10, "-10");
                Store.User u;
                if (f.containsKey("name")) {
                    u = store.userByPhone(Req.f(f, "name"));
                    if (u == null || !Req.f(f, "password").equals(u.password)) return fail(-1, "-1");
                } else {
                    u = store.userByOpenid(type, openid);
                    if (u == null) return fail(0, "0");
                }
                bindOpenid(u, type, openid, Req.f(f, "access_token"), Req.f(f, "refresh_token"), Req.f(f, "expires_in"));
                position(u, f);
                return loggedIn(u, ok("1"));
            }
            case "find": {
                String mobile = Req.f(f, "mobile");
                if (!validMobile(mobile)) return ok(500);
                if (store.userByPhone(mobile) == null) return fail(-2, -2);
                List<Store.Code> sent = store.codesOf(mobile, "find");
                long now = System.currentTimeMillis();
                int today = 0;
                for (Store.Code c : sent) if (now - c.issued < 86400_000L) today++;
                if (today >= 3) return ok(300);
                if (!sent.isEmpty() && now - sent.get(sent.size() - 1).issued < 60_000L) return ok(400);
                store.issueCode(mobile, "find", 5);
                return ok(1);
            }
            case "checkcode": {
                String mobile = Req.f(f, "mobile");
                Store.Code c = store.lastCodeOf(mobile, "find");
                Store.User u = store.userByPhone(mobile);
                if (c == null || c.used || u == null || !c.code.equals(Req.f(f, "code"))) return fail(-1, -1);
                c.used = true;
                u.password = store.randomDigits(6);
                store.sms(mobile, "新密码：" + u.password, u.password);
                return ok(1);
            }
            default: return unknown("login", func);
        }
    }

    // ---- mod=register ----------------------------------------------------------------------

    private BackendServer.Reply register(String func, Req r) {
        Map<String, Object> f = r.form();
        String mobile = Req.f(f, "mobile");
        switch (func) {
            case "mobileExists":
                if (!validMobile(mobile)) return fail(-1, "-1");
                return store.userByPhone(mobile) == null ? ok(1) : fail(-3, "-3");
            case "sendMobileCode":
                if (!validMobile(mobile)) return fail(-2, "-2");
                if (store.userByPhone(mobile) != null) return fail(-1, "-1");
                store.issueCode(mobile, "register", 6);
                return ok(1);
            case "valMobileCode": {
                Store.Code c = store.lastCodeOf(mobile, "register");
                if (c == null || c.used || !c.code.equals(Req.f(f, "mobile_code"))) return fail(-7, 0);
                c.used = true;
                return ok(1);
            }
            case "doRegisterAll":
            case "doRegForMobile":
                return doRegister(f, r, "doRegisterAll".equals(func));
            default: return unknown("register", func);
        }
    }

    private BackendServer.Reply doRegister(Map<String, Object> f, Req r, boolean withCode) {
        String mobile = Req.f(f, "mobile"), nick = Req.f(f, "nick"), sex = Req.f(f, "sex");
        String birthday = normDate(Req.f(f, "birthday"));
        if (!validMobile(mobile)) return ok("-1");
        if (store.userByPhone(mobile) != null) return ok("-3");
        if (!validPassword(Req.f(f, "password")) && Req.f(f, "openid").isEmpty()) return ok("-4");
        if (!validNick(nick)) return ok("-5");
        if (withCode && !Req.f(f, "mobile_code").matches("\\d{6}")) return ok("-7");
        if (birthday == null || !(sex.equals("0") || sex.equals("1"))) return ok("-1");
        Store.User u = store.newUser(mobile);
        u.password = validPassword(Req.f(f, "password")) ? Req.f(f, "password") : null;
        u.nick = nick;
        u.sex = sex;
        u.birthday = birthday;
        if (!Req.f(f, "city").isEmpty()) u.sublocation = Req.f(f, "city");
        if (!Req.f(f, "salary").isEmpty()) u.salary = Req.f(f, "salary");
        u.channel = Req.f(f, "f");
        u.phoneUnique = Req.f(f, "phone_unique");
        u.gid = "1";
        position(u, f);
        if (!Req.f(f, "openid").isEmpty() && !Req.f(f, "openid_type").isEmpty())
            bindOpenid(u, Req.f(f, "openid_type"), Req.f(f, "openid"), Req.f(f, "access_token"),
                    Req.f(f, "refresh_token"), Req.f(f, "expires_in"));
        byte[] avatar = r.upload();
        if (avatar != null) u.avatarFile = store.putFile(avatar);
        return loggedIn(u, ok(userInfo(u, u, false)));
    }

    // ---- mod=profile -----------------------------------------------------------------------

    private BackendServer.Reply profile(String func, Req r) {
        Store.User me = r.me;
        if (func.equals("get_user_info")) {
            // the system notices' sender (ChatMain with chatUid 10001 opens it like a user)
            if (Store.SYSTEM_UID.equals(r.get("uid")))
                return ok(Json.obj("uid", Store.SYSTEM_UID, "nick", "系统通知", "sex", "0", "avatar", 0, "avatars", avatars(null)));
            Store.User u = r.has("uid") ? store.user(r.get("uid")) : me;
            if (u == null) return r.has("uid") ? fail(-1, "no such user") : noSession();
            Store.User viewer = r.has("cur_uid") ? store.user(r.get("cur_uid")) : me;
            if (viewer != null && viewer == me && r.has("lat") && r.has("lng"))
                position(me, Json.obj("lat", r.get("lat"), "lng", r.get("lng")));
            return ok(userInfo(u, viewer, "true".equals(r.get("dict"))));
        }
        if (func.equals("get_openid_list")) {
            Store.User u = r.has("show_uid") ? store.user(r.get("show_uid")) : me;
            if (u == null) return r.has("show_uid") ? fail(-1, new ArrayList<>()) : noSession();
            List<Object> l = new ArrayList<>();
            for (Store.OpenId o : u.openids.values())
                l.add(Json.obj("type", Integer.parseInt(o.type), "token", o.token, "expires_in", o.expiresAt, "openid", o.openid));
            return ok(l);
        }
        if (me == null) return noSession();
        switch (func) {
            case "update_user_info": {
                Map<String, Object> fields = r.json("fields");
                if (fields.containsKey("nick")) {
                    String nick = Req.f(fields, "nick");
                    if (!validNick(nick)) return fail(-5, "-5");
                    me.nick = nick;
                }
                if (fields.containsKey("birthday")) {
                    String b = normDate(Req.f(fields, "birthday"));
                    if (b == null) return fail(-1, "-1");
                    me.birthday = b;
                }
                if (fields.containsKey("sex")) me.sex = "1".equals(Req.f(fields, "sex")) ? "1" : "0";
                if (fields.containsKey("live_location")) me.location = Req.f(fields, "live_location");
                if (fields.containsKey("live_sublocation")) me.sublocation = Req.f(fields, "live_sublocation");
                if (fields.containsKey("salary")) me.salary = Req.f(fields, "salary");
                if (fields.containsKey("school_name")) me.school = Req.f(fields, "school_name");
                if (fields.containsKey("template")) me.template = Req.f(fields, "template");
                if (!me.nick.isEmpty() && !me.birthday.isEmpty()) me.gid = "1"; // a completed profile leaves group "0"
                byte[] avatar = r.upload();
                if (avatar != null) me.avatarFile = store.putFile(avatar);
                return ok(userInfo(me, me, false));
            }
            case "update_user_intro":
                me.intro = r.get("comment");
                return ok(true);
            case "get_my_tags": {
                Store.User u = r.has("uid") ? store.user(r.get("uid")) : me;
                return u == null ? fail(-1, new ArrayList<>()) : ok(tagList(u));
            }
            case "add_my_tags": {
                List<Object> tags = Json.parseArray(r.get("tags"));
                if (tags == null) return fail(-1, "-1");
                List<String> add = new ArrayList<>();
                for (Object t : tags) {
                    String s = Json.str(t).trim();
                    boolean dup = s.isEmpty() || add.contains(s);
                    for (Store.Tag x : me.tags) dup |= x.tag.equals(s);
                    if (!dup) add.add(s);
                }
                if (me.tags.size() + add.size() > 10) return fail(-2, "-2");
                for (String s : add) me.tags.add(new Store.Tag(store.newId(), s));
                return ok(tagList(me));
            }
            case "del_my_tags":
                return me.tags.removeIf(t -> t.id.equals(r.get("tag_id"))) ? ok(true) : fail(-1, false);
            case "add_openid": {
                String type = r.get("openid_type"), openid = r.get("openid");
                if (type.isEmpty() || openid.isEmpty()) return fail(-1, false);
                Store.User other = store.userByOpenid(type, openid);
                if (other != null && other != me && !"true".equals(r.get("replace"))) return ok(false);
                bindOpenid(me, type, openid, r.get("access_token"), r.get("refresh_token"), r.get("expires_in"));
                return ok(true);
            }
            case "del_openid_list": {
                // an account with no password of its own keeps its last platform login
                boolean onlyLogin = (me.password == null || me.password.isEmpty()) && me.openids.size() == 1;
                if (onlyLogin && me.openids.containsKey(r.get("type"))) return fail(-2, false);
                me.openids.remove(r.get("type"));
                return ok(true);
            }
            case "get_default_age": {
                Store.User u = r.has("uid") && store.user(r.get("uid")) != null ? store.user(r.get("uid")) : me;
                int a = age(u), least = Math.max(18, a - 5), biggest = Math.max(least + 5, a + 5);
                return ok(Json.obj("least_age", least, "biggest_age", biggest, "is_has_avatar", u.avatarFile != null));
            }
            case "get_phone_code": {
                String phone = r.get("phone");
                if (!validMobile(phone)) return fail(-1, "-1");
                if (store.userByPhone(phone) != null) return fail(-3, "-3");
                Store.Code last = store.lastCodeOf(phone, "phone");
                if (last != null && System.currentTimeMillis() - last.issued < 60_000L) return fail(-2, "-2");
                store.issueCode(phone, "phone", 6);
                return ok(1);
            }
            case "change_phone": {
                String phone = r.get("phone");
                Store.Code c = store.lastCodeOf(phone, "phone");
                if (c == null || c.used || System.currentTimeMillis() - c.issued > 600_000L) return fail(-2, "-2");
                if (!c.code.equals(r.get("vcode"))) return fail(-3, "-3");
                if (store.userByPhone(phone) != null) return fail(-4, "-4");
                c.used = true;
                me.phone = phone;
                return ok(true);
            }
            case "update_password": {
                if (!r.get("old_password").equals(me.password)) return fail(-1, false);
                if (!validPassword(r.get("password"))) return fail(-2, false);
                me.password = r.get("password");
                return ok(true);
            }
            case "update_conditions": {
                String sex = r.get("sex");
                if (!sex.equals("1") && !sex.equals("2")) return fail(-1, false);
                me.matchSex = sex;
                return ok(true);
            }
            default: return unknown("profile", func);
        }
    }

    // ---- mod=photo -------------------------------------------------------------------------

    Map<String, Object> photoView(Store.Photo p, Store.User viewer) {
        int comments = store.commentsOn("2", p.pid).size();
        return Json.obj("pid", p.pid, "pic270", fileUrl(p.file, "270"), "pic600", fileUrl(p.file, "600"),
                "like_sum", p.likes.size(), "comment_sum", comments, "is_like", viewer != null && p.likes.contains(viewer.uid));
    }

    private BackendServer.Reply photo(String func, Req r) {
        Store.User me = r.me;
        if (func.equals("get_photo_list")) {
            Store.User u = r.has("uid") ? store.user(r.get("uid")) : me;
            if (u == null) return fail(-1, new ArrayList<>());
            int page = Math.max(1, r.num("page", 1)), size = Math.max(1, r.num("pageSize", 20));
            List<Store.Photo> all = store.photosOf(u.uid);
            List<Object> l = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) l.add(photoView(all.get(i), me));
            return ok(l);
        }
        if (me == null) return noSession();
        switch (func) {
            case "upload_photo": {
                byte[] b = r.upload();
                if (b == null) return fail(-5, "-5");
                Store.Photo p = store.addPhoto(me.uid, store.putFile(b));
                return ok(Json.obj("pid", p.pid, "pic270", fileUrl(p.file, "270"), "pic600", fileUrl(p.file, "600")));
            }
            case "upload_useravatar": {
                byte[] b = r.upload();
                if (b == null) return fail(-5, "-5");
                me.avatarFile = store.putFile(b);
                Map<String, Object> m = Json.obj();
                for (String s : new String[] {"20", "50", "50b", "70", "100", "130"}) m.put("pic" + s, fileUrl(me.avatarFile, s));
                return ok(m);
            }
            case "delete_photo": {
                Store.Photo p = store.photos.get(r.get("pid"));
                if (p == null || p.deleted || !p.uid.equals(me.uid)) return fail(-1, false);
                p.deleted = true;
                return ok(true);
            }
            case "like": {
                Store.Photo p = store.photos.get(r.get("pid"));
                if (p == null || p.deleted) return fail(-1, false);
                if (p.likes.add(me.uid) && !p.uid.equals(me.uid)) {
                    store.addMsg(p.uid, me.uid, "photo", "13").fields.put("pid", p.pid);
                    Map<String, Object> f = pushFrame(307, me);
                    f.put("type", 1);
                    push(p.uid, f);
                    pushCounts(p.uid);
                }
                return ok(p.likes.size());
            }
            default: return unknown("photo", func);
        }
    }

    // ---- .php scripts ----------------------------------------------------------------------

    BackendServer.Reply script(String name, Req r) {
        String uniqueId = r.get("uniqueId");
        switch (name) {
            case "get_check_code.php": {
                if (uniqueId.length() < 32) return BackendServer.Reply.text(200, "0");
                String digits = store.randomDigits(4);
                StringBuilder id = new StringBuilder(uniqueId);
                for (int i = 0; i < digits.length(); i++) {
                    int at = i * 8 + (digits.charAt(i) - '0') % 8;
                    id.setCharAt(at, "jued".charAt(i));
                }
                store.checkCodes.put(uniqueId, id.toString());
                return BackendServer.Reply.text(200, digits);
            }
            case "push_sms_log.php":
                return ok(1);
            case "get_register_phone_number.php": {
                String phone = store.smsSenders.get(uniqueId);
                for (Map.Entry<String, String> e : store.checkCodes.entrySet())
                    if (phone == null && e.getValue().equals(uniqueId)) phone = store.smsSenders.get(e.getKey());
                if (phone == null) return fail(0, "0");
                if (store.userByPhone(phone) != null) return fail(0, "-2");
                return ok(Json.obj("phone", phone));
            }
            case "update_client.php": {
                Store.Release rel = store.release;
                if (rel == null) return BackendServer.Reply.json(Json.obj("retcode", 0, "retmean", FAIL));
                return BackendServer.Reply.json(Json.obj("retcode", 1, "retmean", SUCC, "vername", rel.name,
                        "vercode", rel.code, "content", rel.text == null ? "" : rel.text, "url", fileUrl(rel.apkFile, "app")));
            }
            default: return BackendServer.Reply.text(404, "not found");
        }
    }
}
