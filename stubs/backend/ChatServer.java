/*
 * Stand-in for the app's chat-push socket server (development and tests only), on 127.0.0.1.
 *
 * Handshake: the client writes one text request ending in an empty line,
 *   get /live?user=<uid>&uid=<uid>&hash=<RAW_HASH>&common_hash=<COMMON_HASH>&mid=..&cid=..&ver=.. HTTP/1.0\n\n
 * and the server answers "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n" followed by
 * the first frame: {"cmd":54,"data":"ConnectAck"} when uid/hash/common_hash name a live session, else
 * {"cmd":13,"data":"LoginFail"} and the socket is closed.
 * Frames both ways: a 4-byte big-endian length, then that many bytes of UTF-8 JSON with "cmd".
 * Client -> server: 14 heartbeat (answered {"cmd":14}), 62 offline request (answered by one cmd 62
 * frame per sender, or one empty list). Server -> client: 122 chat, 302-308 pushes, 135 counts.
 */
package backend;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ChatServer {
    private final Store store;
    private final ServerSocket serverSocket;
    private final Map<String, List<Conn>> online = new ConcurrentHashMap<>();
    private final List<Conn> all = new CopyOnWriteArrayList<>();
    private final ExecutorService pushes = Executors.newSingleThreadExecutor(r -> daemon(r, "chat-push"));
    private volatile boolean running = true;

    ChatServer(BackendServer server, int port) throws IOException {
        this.store = server.store();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop, "chat-accept").start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    int port() { return serverSocket.getLocalPort(); }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Conn c : all) c.close();
        pushes.shutdownNow();
    }

    /** Sends a frame to every connection of the user (nothing when the user is offline). */
    void push(String uid, Map<String, Object> frame) {
        if (!running) return;
        pushes.execute(() -> {
            List<Conn> l = online.get(uid);
            if (l != null) for (Conn c : l) c.send(frame);
        });
    }

    /** Pushes a chat message as cmd 122; one nobody received stays for the next {"cmd":62}. */
    void deliver(Store.Chat chat, Map<String, Object> frame) {
        if (!running) return;
        pushes.execute(() -> {
            boolean sent = false;
            List<Conn> l = online.get(chat.to);
            if (l != null) for (Conn c : l) sent |= c.send(frame);
            if (sent) synchronized (store) {
                chat.delivered = true;
            }
        });
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                Conn c = new Conn(s);
                all.add(c);
                daemon(c, "chat-conn").start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private final class Conn implements Runnable {
        final Socket socket;
        DataOutputStream out;
        String uid;

        Conn(Socket socket) { this.socket = socket; }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                Map<String, String> q = handshake(in);
                String user = q.get("uid") != null ? q.get("uid") : q.get("user");
                boolean ok;
                synchronized (store) {
                    Store.Session s = null;
                    for (Store.Session x : store.sessions.values())
                        if (x.uid.equals(user) && x.rawHash.equals(q.get("hash"))) s = x;
                    ok = s != null && store.user(user) != null && user.equals(q.get("common_hash"));
                }
                synchronized (this) {
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                if (!ok) {
                    send(Json.obj("cmd", 13, "data", "LoginFail"));
                    return;
                }
                uid = user;
                online.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(this);
                send(Json.obj("cmd", 54, "data", "ConnectAck"));
                while (running) {
                    int len = in.readInt();
                    if (len < 0 || len > 1 << 20) throw new IOException("bad frame length " + len);
                    byte[] b = new byte[len];
                    in.readFully(b);
                    Map<String, Object> frame = Json.parseObject(new String(b, StandardCharsets.UTF_8));
                    if (frame == null) continue;
                    String cmd = Json.str(frame.get("cmd"));
                    if (cmd.equals("14")) send(Json.obj("cmd", 14));
                    else if (cmd.equals("62")) sendOffline();
                }
            } catch (EOFException ignored) {
                // client went away
            } catch (IOException | RuntimeException e) {
                if (running) System.err.println("chat connection: " + e);
            } finally {
                close();
            }
        }

        /** Reads the request line and headers up to the empty line; returns the query parameters. */
        private Map<String, String> handshake(InputStream in) throws IOException {
            List<String> lines = new ArrayList<>();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int total = 0;
            while (true) {
                int b = in.read();
                if (b < 0) throw new EOFException();
                if (++total > 8192) throw new IOException("handshake too long");
                if (b == '\n') {
                    String s = line.toString(StandardCharsets.UTF_8).replace("\r", "");
                    line.reset();
                    if (s.isEmpty()) {
                        if (!lines.isEmpty()) break;
                        continue;
                    }
                    lines.add(s);
                } else {
                    line.write(b);
                }
            }
            Map<String, String> q = new LinkedHashMap<>();
            String[] parts = lines.get(0).split(" ");
            String target = parts.length > 1 ? parts[1] : "";
            int at = target.indexOf('?');
            if (at >= 0) {
                for (String p : target.substring(at + 1).split("&")) {
                    int eq = p.indexOf('=');
                    if (eq > 0) q.put(p.substring(0, eq), Req.decode(p.substring(eq + 1)));
                }
            }
            return q;
        }

        private void sendOffline() {
            Map<String, List<Object>> bySender = new LinkedHashMap<>();
            Map<String, String> nicks = new LinkedHashMap<>();
            List<Store.Chat> taken = new ArrayList<>();
            synchronized (store) {
                for (Store.Chat c : store.chats) {
                    if (!c.to.equals(uid) || c.delivered) continue;
                    Store.User from = store.user(c.from);
                    nicks.put(c.from, from == null ? "" : from.nick);
                    bySender.computeIfAbsent(c.from, k -> new ArrayList<>()).add(Json.obj("content", c.content,
                            "stime", String.valueOf(c.time), "msgtype", "1", "msgid", c.iid, "attachmentdata", ""));
                    taken.add(c);
                }
            }
            if (bySender.isEmpty()) {
                send(Json.obj("cmd", 62, "data", Json.obj("msg", new ArrayList<>())));
                return;
            }
            boolean ok = true;
            for (Map.Entry<String, List<Object>> e : bySender.entrySet()) {
                List<Object> msg = new ArrayList<>();
                msg.add(Json.obj("uid", e.getKey(), "nick", nicks.get(e.getKey()), "con", e.getValue()));
                ok &= send(Json.obj("cmd", 62, "data", Json.obj("msg", msg)));
            }
            if (ok) synchronized (store) {
                for (Store.Chat c : taken) c.delivered = true;
            }
        }

        /** Writes one frame: 4-byte big-endian length + UTF-8 JSON. False when the socket failed. */
        synchronized boolean send(Map<String, Object> frame) {
            try {
                byte[] b = Json.write(frame).getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
                out.flush();
                return true;
            } catch (IOException | RuntimeException e) {
                close();
                return false;
            }
        }

        void close() {
            if (uid != null) {
                List<Conn> l = online.get(uid);
                if (l != null) l.remove(this);
            }
            all.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
