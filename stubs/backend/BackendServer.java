/*
 * Stand-in for the app's backend (development and tests only): a small working server on loopback
 * that speaks the app's HTTP API (POST <base>cmiajax/?mod=..&func=.., the .php scripts, plain GET of
 * the files it was sent at /files/...) and runs the chat-push socket server (ChatServer) whose
 * address it hands out in the IM_SERVER_HOST cookie. State is kept in memory (Store).
 *
 * By hand:  java -cp <classes> backend.BackendServer [httpPort [socketPort]]
 *           (or -Dbackend.port=8090 -Dbackend.socketPort=8091); defaults 8090 and httpPort + 1.
 * In tests: BackendServer s = BackendServer.start(0, 0); ... s.stop();   (0 = any free port)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    private final Store store = new Store();
    private HttpServer http;
    private ExecutorService httpThreads;
    ChatServer chat;
    private AccountApi account;
    private QuestionApi questionApi;
    private MessageApi messageApi;
    /** How long each HTTP reply is held back, as a phone's network would hold it; 0 answers at once. */
    public volatile int latencyMillis;

    /** A reply: JSON or plain text, plus the Set-Cookie values to send. */
    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        final List<String> cookies = new ArrayList<>();

        static Reply json(Object o) {
            Reply r = new Reply();
            r.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply text(int status, String s) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = "text/plain; charset=utf-8";
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8090);
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("backend.socketPort", port + 1);
        BackendServer s = start(port, socketPort);
        System.out.println("backend HTTP on " + s.baseUrl() + " , chat socket on 127.0.0.1:" + s.socketPort());
    }

    /** Starts both servers on 127.0.0.1; a port of 0 picks a free one. */
    public static BackendServer start(int httpPort, int socketPort) throws IOException {
        BackendServer s = new BackendServer();
        s.account = new AccountApi(s);
        s.questionApi = new QuestionApi(s);
        s.messageApi = new MessageApi(s);
        s.chat = new ChatServer(s, socketPort);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
        s.httpThreads = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.httpThreads);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (httpThreads != null) httpThreads.shutdownNow();
        if (chat != null) chat.stop();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int socketPort() { return chat.port(); }

    /** The base URL the app's http_config points at: http://127.0.0.1:port/ */
    public String baseUrl() { return "http://127.0.0.1:" + httpPort() + "/"; }

    public Store store() { return store; }

    /** The last code (or reset password) an SMS to this phone would have carried, or null. */
    public String lastCode(String phone) {
        Store.Sms s = store.lastSms(phone);
        return s == null ? null : s.code;
    }

    /** The full text of the last SMS to this phone, or null. */
    public String lastSms(String phone) {
        Store.Sms s = store.lastSms(phone);
        return s == null ? null : s.text;
    }

    /** The SMS gateway received a text from a phone (the register-by-SMS path sends its uniqueId). */
    public void smsReceived(String fromPhone, String text) {
        synchronized (store) {
            store.smsSenders.put(text.trim(), fromPhone);
        }
    }

    /** An editor's question for the system list (flag 2). */
    public Store.Question addSystemQuestion(String content, List<String> options, byte[] picture) {
        synchronized (store) {
            Store.Question q = store.newQuestion(Store.SYSTEM_UID, true);
            q.content = content;
            q.flag = "2";
            q.options.addAll(options);
            if (picture != null) q.picFile = store.putFile(picture);
            return q;
        }
    }

    /** A system notice to a user: listed by msg/listsys type=sys and pushed as cmd 303. */
    public Store.Msg sendSystemMessage(String uid, String text) {
        synchronized (store) {
            return messageApi.systemMessage(uid, text);
        }
    }

    public Store.Advert addAdvert(byte[] image, String questionId, String url, long endTimeMillis) {
        synchronized (store) {
            Store.Advert a = new Store.Advert();
            a.imageFile = store.putFile(image);
            a.questionId = questionId == null ? "" : questionId;
            a.url = url == null ? "" : url;
            a.endTime = endTimeMillis;
            store.adverts.add(a);
            return a;
        }
    }

    public void publishRelease(String versionName, int versionCode, String text, byte[] apk) {
        synchronized (store) {
            Store.Release r = new Store.Release();
            r.name = versionName;
            r.code = versionCode;
            r.text = text;
            r.apkFile = store.putFile(apk);
            store.release = r;
        }
    }

    String fileUrl(String fileId, String size) {
        if (fileId == null) return "";
        Store.StoredFile f = store.files.get(fileId);
        return baseUrl() + "files/" + fileId + "/" + size + "." + (f == null ? "bin" : f.ext);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            if (latencyMillis > 0) Thread.sleep(latencyMillis);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path);
                return;
            }
            Req r = Req.read(ex);
            synchronized (store) {
                identify(r);
                reply = route(r, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        for (String c : reply.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req r, String path) {
        String script = path.substring(path.lastIndexOf('/') + 1);
        if (script.endsWith(".php")) return account.script(script, r);
        if (!path.contains("cmiajax")) return Reply.text(404, "not found");
        String mod = r.get("mod"), func = r.get("func");
        switch (mod) {
            case "login": case "register": case "profile": case "photo":
                return account.handle(mod, func, r);
            case "question": case "recommend": case "comment":
                return questionApi.handle(mod, func, r);
            case "msg": case "chat": case "relation": case "police": case "feedback": case "cms":
                return messageApi.handle(mod, func, r);
            default:
                return Reply.json(Json.obj("retcode", -404, "retmean", "CMI_AJAX_RET_CODE_UNKNOWN", "data", mod + "/" + func));
        }
    }

    /** Who is calling: the PHPSESSID cookie of a live session; else COMMON_HASH (uid) + RAW_HASH; else nobody. */
    private void identify(Req r) {
        Store.Session s = store.sessions.get(r.cookies.getOrDefault("PHPSESSID", ""));
        if (s == null) {
            String uid = r.cookies.get("COMMON_HASH"), raw = r.cookies.get("RAW_HASH");
            for (Store.Session x : store.sessions.values())
                if (x.uid.equals(uid) && x.rawHash.equals(raw)) s = x;
        }
        r.session = s;
        r.me = s == null ? null : store.user(s.uid);
    }

    /** The six Set-Cookie headers of a login or registration reply. */
    void setSessionCookies(Reply reply, Store.Session s, Store.User u) {
        String avatar = u.avatarFile == null ? "" : fileUrl(u.avatarFile, "130");
        String userinfo = String.join("|", u.uid, u.nick, u.sex, avatar, u.phone == null ? "" : u.phone);
        reply.cookies.add("PHPSESSID=" + s.sid + "; path=/");
        reply.cookies.add("USERINFO=" + URLEncoder.encode(userinfo, StandardCharsets.UTF_8) + "; path=/");
        reply.cookies.add("COMMON_HASH=" + u.uid + "; path=/");
        reply.cookies.add("RAW_HASH=" + s.rawHash + "; path=/");
        reply.cookies.add("HASH=" + s.hash + "; path=/");
        reply.cookies.add("IM_SERVER_HOST=127.0.0.1%3A" + socketPort() + "; path=/");
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Store.StoredFile f;
        synchronized (store) {
            f = parts.length > 2 ? store.files.get(parts[2]) : null;
        }
        if (f == null || !("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()))) {
            byte[] b = "not found".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
            return;
        }
        ex.getResponseHeaders().set("Content-Type", f.contentType);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(f.bytes.length));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, f.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(f.bytes);
        }
    }
}
