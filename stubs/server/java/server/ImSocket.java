// Stand-in for the app's back-end server (not served anywhere): the IM WebSocket channel.
package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The IM channel at /websocket/servlet/WebSocketServlet.socket. A socket belongs to the user whose
 * login cookie it brings. Text frames {"status","from","time","target","msg"} go to the target user,
 * or to every member of the target group, with a "creationtime" added; the sender gets status 130
 * with its "time" and that "creationtime". Frames for users who are not connected are kept: text
 * ones for queryNewMsg.do/queryHistory.do, binary ones (101-byte header, see Global.onMessage) until
 * the user connects again. A log-in of the same user from another device (equip) sends 122 to the
 * older socket and ends that older log-in.
 */
final class ImSocket extends WebSocketServer {
    static final String PATH = "/websocket/servlet/WebSocketServlet.socket";
    private static final Pattern HEAD = Pattern.compile("(\\d{3})-(\\w+)\\$+-(\\w+)\\$+-(\\d{4}\\$\\d{2}\\$\\d{2}\\s\\d{2}:\\d{2}:\\d{2}:\\d{3})");

    private final State st;
    private final Map<WebSocket, State.Session> conns = new HashMap<>();
    private final Map<String, WebSocket> online = new HashMap<>();

    ImSocket(State st, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.st = st;
    }

    @Override
    public void onOpen(final WebSocket conn, ClientHandshake handshake) {
        synchronized (st) {
            State.Session s = st.session(Server.sessionToken(handshake.getFieldValue("Cookie"), st));
            if (s == null || !handshake.getResourceDescriptor().startsWith(PATH)) {
                // closed once the handshake is done (closing inside onOpen trips Java-WebSocket 1.3.4)
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                        conn.close(CloseFrame.POLICY_VALIDATION, "not logged in");
                    }
                }.start();
                return;
            }
            conns.put(conn, s);
            WebSocket old = online.put(s.user, conn);
            State.Session oldSession = old == null ? null : conns.get(old);
            // a log-in from another device (not the same app reconnecting) pushes the older socket out
            if (old != null && old.isOpen() && oldSession != null && !oldSession.token.equals(s.token) && !oldSession.equip.equals(s.equip)) {
                old.send(frame(122, "0", State.now("yyyy-MM-dd HH:mm:ss:SSS"), s.user, "您的帐号在别处登录", null));
                st.sessions.remove(oldSession.token);
            }
            List<byte[]> kept = st.offlineBytes.remove(s.user);
            if (kept != null) {
                for (byte[] b : kept) {
                    conn.send(b);
                }
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (st) {
            State.Session s = conns.remove(conn);
            if (s != null && online.get(s.user) == conn) {
                online.remove(s.user);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Map<String, Object> f;
        try {
            f = new Gson().fromJson(message, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (RuntimeException e) {
            return;
        }
        synchronized (st) {
            State.Session s = conns.get(conn);
            if (s == null || f == null) {
                return;
            }
            int status = Integer.parseInt(State.s(f, "status"));
            switch (status) {
                case 302:
                    st.sessions.remove(s.token);
                    break;
                case 342:
                    st.pushTokens.put(s.user, State.s(f, "msg"));
                    break;
                default:
                    String ct = relay(s.user, status, State.s(f, "time"), State.s(f, "target"), State.s(f, "msg"));
                    if (ct != null) {
                        conn.send(frame(130, "0", State.s(f, "time"), s.user, "", ct));
                    }
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        byte[] b = new byte[bytes.remaining()];
        bytes.get(b);
        synchronized (st) {
            State.Session s = conns.get(conn);
            if (s != null && b.length > 101) {
                relayBytes(s.user, b);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }

    /** Sends a text frame from a user to its target; returns the creationtime, or null when the target is unknown. */
    String relay(String from, int status, String time, String target, String msg) {
        State.Group g = st.groups.get(target);
        List<String> to;
        if (g != null) {
            to = st.groupRecipients(g, status, msg);
        } else if (st.users.containsKey(target)) {
            to = State.listOf(target);
        } else {
            return null;
        }
        State.Msg m = new State.Msg();
        m.from = from;
        m.target = target;
        m.status = status;
        m.time = time;
        m.msg = msg;
        m.group = g != null;
        m.creationtime = st.creationTime();
        st.history.add(m);
        String out = frame(status, from, time, target, msg, m.creationtime);
        for (String u : to) {
            if (u.equals(from)) {
                continue;
            }
            WebSocket c = online.get(u);
            if (c != null && c.isOpen()) {
                c.send(out);
            } else {
                List<State.Msg> kept = st.offline.get(u);
                if (kept == null) {
                    kept = new ArrayList<>();
                    st.offline.put(u, kept);
                }
                kept.add(m);
            }
        }
        return m.creationtime;
    }

    /** Sends an image/voice frame ("203-from$$-target$$-yyyy$MM$dd HH:mm:ss:SSS" head, then content) to its target. */
    void relayBytes(String from, byte[] b) {
        Matcher ma = HEAD.matcher(new String(Arrays.copyOfRange(b, 0, 101), Server.UTF8));
        if (!ma.find()) {
            return;
        }
        String target = ma.group(3);
        State.Group g = st.groups.get(target);
        List<String> to = g != null ? new ArrayList<>(g.members) : st.users.containsKey(target) ? State.listOf(target) : new ArrayList<String>();
        for (String u : to) {
            if (u.equals(from)) {
                continue;
            }
            WebSocket c = online.get(u);
            if (c != null && c.isOpen()) {
                c.send(b);
            } else {
                List<byte[]> kept = st.offlineBytes.get(u);
                if (kept == null) {
                    kept = new ArrayList<>();
                    st.offlineBytes.put(u, kept);
                }
                kept.add(b);
            }
        }
    }

    /** Sends a frame to every connected user. */
    void broadcast(String frame) {
        for (WebSocket c : online.values()) {
            if (c.isOpen()) {
                c.send(frame);
            }
        }
    }

    boolean isOnline(String user) {
        WebSocket c = online.get(user);
        return c != null && c.isOpen();
    }

    static String frame(int status, String from, String time, String target, String msg, String creationtime) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("status", status);
        f.put("from", from);
        f.put("time", time);
        f.put("target", target);
        f.put("msg", msg);
        if (creationtime != null) {
            f.put("creationtime", creationtime);
        }
        return Server.GSON.toJson(f);
    }
}
