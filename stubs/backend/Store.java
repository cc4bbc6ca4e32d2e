/*
 * Stand-in for the app's backend (development and tests only): the in-memory state the stand-in
 * HTTP API and chat-push socket server keep from request to request. Every reply is computed from
 * what is kept here. Tests read it through BackendServer.store(); callers lock on the store.
 */
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {
    public static final String SYSTEM_UID = "10001";

    public static final class User {
        public final String uid;
        public String phone, password, nick = "", sex = "1", birthday = "", location = "0", sublocation = "0";
        public String salary = "0", school = "", intro = "", gid = "0", template = "1", phoneUnique = "", channel = "";
        public String avatarFile;                 // file id of the avatar, null when none
        public String matchSex = "2";             // "1" = show only the opposite sex
        public double lat, lng;
        public long created = System.currentTimeMillis(), lastLogin = created;
        public final List<Tag> tags = new ArrayList<>();
        public final Map<String, OpenId> openids = new LinkedHashMap<>();   // by type "1".."5"
        public final Set<String> blacklist = new LinkedHashSet<>();         // uids I blocked
        public final Set<String> invitedUploadBy = new LinkedHashSet<>();   // uids that asked me for photos

        User(String uid) { this.uid = uid; }
    }

    public static final class Tag {
        public final String id, tag;
        Tag(String id, String tag) { this.id = id; this.tag = tag; }
    }

    public static final class OpenId {
        public String type, openid, token, refresh;
        public long expiresAt;                    // epoch seconds
    }

    public static final class Session {
        public final String sid, uid, rawHash, hash;
        public final long created = System.currentTimeMillis();
        Session(String sid, String uid, String rawHash, String hash) {
            this.sid = sid; this.uid = uid; this.rawHash = rawHash; this.hash = hash;
        }
    }

    /** A code sent by SMS: purpose register / find / phone; used once checked. */
    public static final class Code {
        public final String phone, purpose, code;
        public final long issued = System.currentTimeMillis();
        public boolean used;
        Code(String phone, String purpose, String code) { this.phone = phone; this.purpose = purpose; this.code = code; }
    }

    /** What an SMS to a phone would carry. */
    public static final class Sms {
        public final String phone, text, code;
        public final long time = System.currentTimeMillis();
        Sms(String phone, String text, String code) { this.phone = phone; this.text = text; this.code = code; }
    }

    public static final class Question {
        public final String qid, uid;             // uid of the asker; SYSTEM_UID for editor questions
        public final boolean system;
        public String content, flag, picFile, videoFile, location = "";
        public final List<String> options = new ArrayList<>();
        public int ownerOption;                   // 1-based, 0 for system questions
        public boolean priv, deleted;
        public int ageMin, ageMax;
        public final long created = System.currentTimeMillis();
        public final Map<String, Answer> answers = new LinkedHashMap<>();   // by answerer uid
        public final Set<String> invited = new LinkedHashSet<>();           // uids invited to answer
        Question(String qid, String uid, boolean system) { this.qid = qid; this.uid = uid; this.system = system; }
    }

    public static final class Answer {
        public final String uid;
        public final int option;                  // 1-based; options.size()+1 for a free-text answer
        public final String text;                 // the free text, or the chosen option's text
        public final boolean free;
        public final long time = System.currentTimeMillis();
        Answer(String uid, int option, String text, boolean free) { this.uid = uid; this.option = option; this.text = text; this.free = free; }
    }

    public static final class Comment {
        public final String id, type, targetId, targetUid, uid, content, replyTo, replyUid;
        public final long time = System.currentTimeMillis();
        public final Set<String> likes = new LinkedHashSet<>();
        public boolean deleted;
        Comment(String id, String type, String targetId, String targetUid, String uid, String content, String replyTo, String replyUid) {
            this.id = id; this.type = type; this.targetId = targetId; this.targetUid = targetUid;
            this.uid = uid; this.content = content; this.replyTo = replyTo; this.replyUid = replyUid;
        }
    }

    public static final class Photo {
        public final String pid, uid, file;
        public final long time = System.currentTimeMillis();
        public final Set<String> likes = new LinkedHashSet<>();
        public boolean deleted;
        Photo(String pid, String uid, String file) { this.pid = pid; this.uid = uid; this.file = file; }
    }

    /** An entry of a message list (msg/listsys): kind sys, call, reply, photo or answer. */
    public static final class Msg {
        public final String iid, to, from, kind, type;
        public final Map<String, Object> fields = new LinkedHashMap<>();
        public final long time = System.currentTimeMillis();
        public boolean read, deleted;
        Msg(String iid, String to, String from, String kind, String type) {
            this.iid = iid; this.to = to; this.from = from; this.kind = kind; this.type = type;
        }
    }

    public static final class Chat {
        public final String iid, from, to, content;
        public final long time = System.currentTimeMillis();
        public boolean read, delivered;
        public final Set<String> hiddenFor = new LinkedHashSet<>();
        Chat(String iid, String from, String to, String content) { this.iid = iid; this.from = from; this.to = to; this.content = content; }
    }

    public static final class Complaint {
        public final String from, targetUid, targetId, sortKey, detailKey;
        public final boolean block;
        public final long time = System.currentTimeMillis();
        Complaint(String from, String targetUid, String targetId, String sortKey, String detailKey, boolean block) {
            this.from = from; this.targetUid = targetUid; this.targetId = targetId;
            this.sortKey = sortKey; this.detailKey = detailKey; this.block = block;
        }
    }

    public static final class Feedback {
        public final String from, content;
        public final long time = System.currentTimeMillis();
        Feedback(String from, String content) { this.from = from; this.content = content; }
    }

    public static final class Advert {
        public String imageFile, questionId = "", url = "";
        public long endTime;                       // epoch ms
    }

    public static final class Release {
        public String name, text, apkFile;
        public int code;
    }

    public static final class StoredFile {
        public final String id, ext, contentType;
        public final byte[] bytes;
        StoredFile(String id, String ext, String contentType, byte[] bytes) {
            this.id = id; this.ext = ext; this.contentType = contentType; this.bytes = bytes;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final List<Code> codes = new ArrayList<>();
    public final List<Sms> smsLog = new ArrayList<>();
    public final Map<String, Question> questions = new LinkedHashMap<>();
    public final Map<String, Comment> comments = new LinkedHashMap<>();
    public final Map<String, Photo> photos = new LinkedHashMap<>();
    public final List<Msg> msgs = new ArrayList<>();
    public final List<Chat> chats = new ArrayList<>();
    public final List<Complaint> complaints = new ArrayList<>();
    public final List<Feedback> feedbacks = new ArrayList<>();
    public final List<Advert> adverts = new ArrayList<>();
    public final Map<String, String> checkCodes = new LinkedHashMap<>();      // uniqueId -> scrambled id
    public final Map<String, String> smsSenders = new LinkedHashMap<>();      // uniqueId -> phone that texted it
    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    public Release release;

    private final SecureRandom random = new SecureRandom();
    private long nextUid = 1000001, nextId = 1000;

    public synchronized String newId() { return String.valueOf(nextId++); }

    public synchronized User newUser(String phone) {
        User u = new User(String.valueOf(nextUid++));
        u.phone = phone;
        users.put(u.uid, u);
        return u;
    }

    public synchronized User user(String uid) { return uid == null ? null : users.get(uid); }

    public synchronized User userByPhone(String phone) {
        if (phone == null) return null;
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    public synchronized User userByOpenid(String type, String openid) {
        for (User u : users.values()) {
            OpenId o = u.openids.get(type);
            if (o != null && o.openid.equals(openid)) return u;
        }
        return null;
    }

    public synchronized String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    public synchronized String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public synchronized Session newSession(User u) {
        Session s = new Session(randomHex(16), u.uid, randomHex(16), randomHex(16));
        sessions.put(s.sid, s);
        u.lastLogin = System.currentTimeMillis();
        return s;
    }

    public synchronized Session sessionOf(String uid) {
        Session found = null;
        for (Session s : sessions.values()) if (s.uid.equals(uid)) found = s;
        return found;
    }

    /** Issues a code of n digits for the phone and records the SMS that carries it. */
    public synchronized Code issueCode(String phone, String purpose, int digits) {
        Code c = new Code(phone, purpose, randomDigits(digits));
        codes.add(c);
        smsLog.add(new Sms(phone, "验证码：" + c.code, c.code));
        return c;
    }

    public synchronized List<Code> codesOf(String phone, String purpose) {
        List<Code> l = new ArrayList<>();
        for (Code c : codes) if (c.phone.equals(phone) && c.purpose.equals(purpose)) l.add(c);
        return l;
    }

    public synchronized Code lastCodeOf(String phone, String purpose) {
        List<Code> l = codesOf(phone, purpose);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public synchronized void sms(String phone, String text, String code) { smsLog.add(new Sms(phone, text, code)); }

    public synchronized Sms lastSms(String phone) {
        for (int i = smsLog.size() - 1; i >= 0; i--) if (smsLog.get(i).phone.equals(phone)) return smsLog.get(i);
        return null;
    }

    /** Keeps the bytes of an uploaded file and returns its id. */
    public synchronized String putFile(byte[] bytes) {
        String ext = "bin", type = "application/octet-stream";
        if (bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') { ext = "png"; type = "image/png"; }
        else if (bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) { ext = "jpg"; type = "image/jpeg"; }
        else if (bytes.length > 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') { ext = "gif"; type = "image/gif"; }
        else if (bytes.length > 12 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') { ext = "mp4"; type = "video/mp4"; }
        else if (bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K') { ext = "apk"; type = "application/vnd.android.package-archive"; }
        String id = "f" + newId();
        files.put(id, new StoredFile(id, ext, type, bytes));
        return id;
    }

    public synchronized Msg addMsg(String to, String from, String kind, String type) {
        Msg m = new Msg(newId(), to, from, kind, type);
        msgs.add(m);
        return m;
    }

    public synchronized Chat addChat(String from, String to, String content) {
        Chat c = new Chat(newId(), from, to, content);
        chats.add(c);
        return c;
    }

    public synchronized Question newQuestion(String uid, boolean system) {
        Question q = new Question(newId(), system ? SYSTEM_UID : uid, system);
        questions.put(q.qid, q);
        return q;
    }

    public synchronized Question question(String qid) {
        Question q = qid == null ? null : questions.get(qid);
        return q == null || q.deleted ? null : q;
    }

    public synchronized Comment addComment(String type, String targetId, String targetUid, String uid, String content, String replyTo, String replyUid) {
        Comment c = new Comment(newId(), type, targetId, targetUid, uid, content, replyTo, replyUid);
        comments.put(c.id, c);
        return c;
    }

    public synchronized Photo addPhoto(String uid, String file) {
        Photo p = new Photo(newId(), uid, file);
        photos.put(p.pid, p);
        return p;
    }

    public synchronized List<Photo> photosOf(String uid) {
        List<Photo> l = new ArrayList<>();
        for (Photo p : photos.values()) if (!p.deleted && p.uid.equals(uid)) l.add(0, p);
        return l;
    }

    public synchronized List<Comment> commentsOn(String type, String targetId) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments.values())
            if (!c.deleted && c.type.equals(type) && c.targetId.equals(targetId)) l.add(0, c);
        return l;
    }

    /** Unread message-list entries of a kind for a user (kind null = all kinds). */
    public synchronized int unread(String uid, String kind) {
        int n = 0;
        for (Msg m : msgs) if (!m.read && !m.deleted && m.to.equals(uid) && (kind == null || kind.equals(m.kind))) n++;
        return n;
    }

    public synchronized int unreadChats(String uid) {
        int n = 0;
        for (Chat c : chats) if (!c.read && c.to.equals(uid)) n++;
        return n;
    }
}
