// Stand-in for the app's back-end server (not served anywhere): the HTTP API, its pages and files, and the mail server (GreenMail), for tests and the start command.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's back-end server (the HTTP API of constant.Global.mapUrl, its web pages and
 * files, the IM WebSocket and, through GreenMail, the mail server). State lives in memory, seeded
 * from server-data.json. Point the app at it with the system properties newfn.host, newfn.port and
 * newfn.imPort, set before constant.Global loads, and newfn.imapPort/newfn.smtpPort for the mail
 * server ({@link #startLocal()} does all of it).
 */
public final class Server implements HttpHandler {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String COOKIE = "JSESSIONID";

    final State state = new State();
    final String host;
    final int httpPort, wsPort;
    private final HttpServer http;
    private final ImSocket im;
    private final Api api;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private GreenMail mail;

    private Server(int httpPort, int wsPort) throws IOException {
        this.host = System.getProperty("newfn.host", "127.0.0.1");
        this.httpPort = httpPort;
        this.wsPort = wsPort;
        this.api = new Api(this);
        this.im = new ImSocket(state, wsPort);
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this);
        http.setExecutor(threads);
    }

    /** Starts the HTTP server on httpPort and the IM socket on wsPort (0: a free port), both on 127.0.0.1. */
    public static Server start(int httpPort, int wsPort) throws IOException {
        Server s = new Server(httpPort == 0 ? freePort() : httpPort, wsPort == 0 ? freePort() : wsPort);
        s.http.start();
        s.im.start();
        return s;
    }

    /** Picks free ports, points the app at them (newfn.host/port/imPort/imapPort/smtpPort) and starts the server and the mail server. */
    public static Server startLocal() throws IOException {
        int p = freePort(), w = freePort();
        System.setProperty("newfn.host", "127.0.0.1");
        System.setProperty("newfn.port", String.valueOf(p));
        System.setProperty("newfn.imPort", String.valueOf(w));
        Server s = start(p, w);
        s.startMail(0, 0);
        System.setProperty("newfn.imapPort", String.valueOf(s.mailImapPort()));
        System.setProperty("newfn.smtpPort", String.valueOf(s.mailSmtpPort()));
        return s;
    }

    public static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
        try {
            im.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mail != null) {
            mail.stop();
        }
    }

    /** "http://host:port", the address the pages and files it hands out start with. */
    public String baseUrl() {
        return "http://" + host + ":" + httpPort;
    }

    /**
     * Starts GreenMail (SMTP and IMAP, no SSL) on 127.0.0.1 with the seed mail accounts and their
     * inbox mails; a port of 0 takes a free one. The mailbox configs getConfigs.do serves point at it.
     */
    public GreenMail startMail(int imapPort, int smtpPort) {
        // The app's javax.mail jar brings a META-INF/mailcap naming javax handlers, which jakarta.mail
        // would pick first; give jakarta its own handlers.
        MailcapCommandMap handlers = new MailcapCommandMap();
        handlers.addMailcap("text/plain;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_plain");
        handlers.addMailcap("text/html;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_html");
        handlers.addMailcap("text/xml;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_xml");
        handlers.addMailcap("multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed; x-java-fallback-entry=true");
        handlers.addMailcap("message/rfc822;; x-java-content-handler=org.eclipse.angus.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(handlers);
        ServerSetup smtp = new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        ServerSetup imap = new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        // GreenMail runs in the app's JVM here: a client hanging up throws in its connection thread,
        // which would reach the app's crash handler (com.fn.ExceptionCollectionUtil) as an app crash.
        // Its threads are made in a group of their own that only prints such failures.
        ThreadGroup mailThreads = new ThreadGroup("greenmail") {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.err.println("mail server, " + t.getName() + ": " + e);
            }
        };
        final GreenMail[] made = new GreenMail[1];
        Thread starter = new Thread(mailThreads, () -> {
            made[0] = new GreenMail(new ServerSetup[]{smtpPort == 0 ? smtp.dynamicPort() : smtp, imapPort == 0 ? imap.dynamicPort() : imap});
            made[0].start();
        });
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException("mail server start", e);
        }
        GreenMail g = made[0];
        synchronized (state) {
            for (Map<String, Object> a : State.list(state.seed, "mailAccounts")) {
                g.setUser(State.s(a, "mailaddress"), State.s(a, "mailaddress"), State.s(a, "password"));
            }
            try {
                for (Map<String, Object> m : State.list(state.seed, "mails")) {
                    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
                    msg.setFrom(new InternetAddress(State.s(m, "from")));
                    msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(State.s(m, "to")));
                    msg.setSubject(State.s(m, "subject"), "UTF-8");
                    msg.setText(State.s(m, "body"), "UTF-8");
                    g.getUserManager().getUserByEmail(State.s(m, "to")).deliver(msg);
                }
            } catch (Exception e) {
                throw new IllegalStateException("seed mail", e);
            }
            mail = g;
        }
        return g;
    }

    public GreenMail mail() {
        return mail;
    }

    /** Unread mails in the GreenMail inbox of this address; 0 when GreenMail has no such user. */
    int unseenMails(String address) {
        try {
            GreenMailUser u = mail == null ? null : mail.getUserManager().getUserByEmail(address);
            return u == null ? 0 : mail.getManagers().getImapHostManager().getInbox(u).getUnseenCount();
        } catch (FolderException e) {
            return 0;
        }
    }

    int mailImapPort() {
        return mail == null ? 143 : mail.getImap().getPort();
    }

    int mailSmtpPort() {
        return mail == null ? 25 : mail.getSmtp().getPort();
    }

    // ---- read access for tests ----

    /** The last SMS code sent to this mobile (sendSms.do / sendSmsNk.do), null if none is open. */
    public String smsCode(String mobile) {
        synchronized (state) {
            return state.smsCodes.get(mobile);
        }
    }

    /** A copy of a user's record: the seed fields (password, pwdState, equip, mobile, ...) as changed since. */
    public Map<String, Object> user(String usercode) {
        synchronized (state) {
            Map<String, Object> u = state.users.get(usercode);
            return u == null ? null : new LinkedHashMap<>(u);
        }
    }

    /** The user's tasks as getTaskList.do lists them: taskType "T" pending, "Y" done. */
    public List<Map<String, Object>> tasks(String usercode, String taskType) {
        synchronized (state) {
            return api.taskRows(usercode, taskType, "");
        }
    }

    /** Sends the bill to the user again: a new pending task at the first flow step that lists them; its pk_taskuser, null if none. */
    public String sendTask(String billPk, String usercode) {
        synchronized (state) {
            for (Map<String, Object> b : state.bills) {
                List<Map<String, Object>> flow = State.list(b, "flow");
                for (int step = 0; billPk.equals(State.s(b, "billPk")) && step < flow.size(); step++) {
                    if (((List<?>) flow.get(step).get("psns")).contains(usercode)) {
                        String pk = state.nextId("TU");
                        State.list(b, "tasks").add(Api.map("pk_taskuser", pk, "step", step, "userCode", usercode, "state", "T",
                                "sendtime", State.now("yyyy-MM-dd HH:mm:ss"), "preUser", "", "preProcess", ""));
                        return pk;
                    }
                }
            }
            return null;
        }
    }

    /** The approval history of a bill as getFlowHis.do gives it. */
    public List<Map<String, Object>> flowHistory(String billPk) {
        synchronized (state) {
            return api.flowHistory(billPk);
        }
    }

    public Set<String> friends(String usercode) {
        synchronized (state) {
            return new LinkedHashSet<>(state.friendsOf(usercode));
        }
    }

    /** Members of a group, null when there is no such group or it was dissolved. */
    public List<String> groupMembers(String groupId) {
        synchronized (state) {
            State.Group g = state.groups.get(groupId);
            return g == null || g.dissolved ? null : new ArrayList<>(g.members);
        }
    }

    /** Ids of the user's groups (not dissolved). */
    public List<String> groups(String usercode) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            for (State.Group g : state.groups.values()) {
                if (!g.dissolved && g.members.contains(usercode)) {
                    out.add(g.id);
                }
            }
            return out;
        }
    }

    /** Every text frame relayed so far: from, target, status, msg, time, creationtime. */
    public List<Map<String, Object>> messages() {
        synchronized (state) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (State.Msg m : state.history) {
                out.add(Api.msgJson(m));
            }
            return out;
        }
    }

    public boolean online(String usercode) {
        synchronized (state) {
            return im.isOnline(usercode);
        }
    }

    /** Who confirmed this log-in QR code with loginQRCode.do, null if nobody. */
    public String qrLogin(String code) {
        synchronized (state) {
            return state.qrLogins.get(code);
        }
    }

    /** Module ids the user opened (saveAppRecord.do), in order. */
    public List<String> appRecords(String usercode) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            for (String[] r : state.appRecords) {
                if (r[0].equals(usercode)) {
                    out.add(r[1]);
                }
            }
            return out;
        }
    }

    /** The mailbox configs of a user as getConfigs.do serves them. */
    public List<Map<String, Object>> mailConfigs(String usercode) {
        synchronized (state) {
            return api.mailConfigs(usercode);
        }
    }

    /** Forgets every log-in, so the next call that needs one answers code 300. */
    public void expireSessions() {
        synchronized (state) {
            state.sessions.clear();
        }
    }

    /** Sends a text frame as if user `from` had sent it on its socket (relayed, kept for offline users). */
    public String sendAs(String from, int status, String target, String msg) {
        synchronized (state) {
            return im.relay(from, status, State.now("yyyy-MM-dd HH:mm:ss:SSS"), target, msg);
        }
    }

    /** Answers an API call ("/mobile/im/addGroup.do?gname=..&members=..") as if user `as` had made it logged in; the JSON answer. */
    public String callAs(String as, String pathAndQuery) {
        Req r = new Req();
        int q = pathAndQuery.indexOf('?');
        r.method = "GET";
        r.path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        parseQuery(q < 0 ? null : pathAndQuery.substring(q + 1), r.params);
        synchronized (state) {
            r.session = new State.Session("", as, "");
            return GSON.toJson(api.answer(r));
        }
    }

    /** Sends an image (203 group / 209 single) or voice (204 / 210) frame as if `from` had sent it. */
    public void sendBytesAs(String from, int status, String target, byte[] content) {
        String head = status + "-" + from + "$-" + target + "$-" + State.now("yyyy$MM$dd HH:mm:ss:SSS");
        byte[] h = head.getBytes(UTF8);
        byte[] b = new byte[101 + content.length];
        for (int i = 0; i < 101; i++) {
            b[i] = i < h.length ? h[i] : (byte) ' ';
        }
        System.arraycopy(content, 0, b, 101, content.length);
        synchronized (state) {
            im.relayBytes(from, b);
        }
    }

    /** Pushes the resource config (socket status 321) to every connected app whose version starts with versionPrefix. */
    public void pushConfig(String versionPrefix) {
        synchronized (state) {
            im.broadcast(ImSocket.frame(321, versionPrefix, State.now("yyyy-MM-dd HH:mm:ss:SSS"), "", GSON.toJson(api.resCfg()), null));
        }
    }

    // ---- HTTP ----

    /** One HTTP request: query parameters (percent-decoded, '+' kept), cookies, multipart parts. */
    static final class Req {
        String method, path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        State.Session session;
        final List<String> setCookies = new ArrayList<>();

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int n(String name, int def) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** A non-JSON answer: bytes with a type, and a file name for Content-Disposition when it is a download. */
    static final class Reply {
        final byte[] body;
        final String type, fileName;

        Reply(byte[] body, String type, String fileName) {
            this.body = body;
            this.type = type;
            this.fileName = fileName;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, r);
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, UTF8), r.params);
            }
            Object answer;
            synchronized (state) {
                r.session = state.session(sessionToken(join(ex.getRequestHeaders().get("Cookie")), state));
                answer = api.answer(r);
            }
            for (String c : r.setCookies) {
                ex.getResponseHeaders().add("Set-Cookie", c);
            }
            byte[] out;
            int code = 200;
            if (answer instanceof Reply) {
                Reply reply = (Reply) answer;
                out = reply.body;
                ex.getResponseHeaders().set("Content-Type", reply.type);
                if (reply.fileName != null) {
                    ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + reply.fileName);
                }
            } else {
                if (answer == null) {
                    code = 404;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("code", 404);
                    m.put("msg", "not found: " + r.path);
                    answer = m;
                }
                out = GSON.toJson(answer).getBytes(UTF8);
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            }
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] out = ("{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(UTF8);
            ex.sendResponseHeaders(500, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static String join(List<String> values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append(v).append(';');
        }
        return sb.toString();
    }

    /** The first JSESSIONID in a Cookie header that names a live session (the header may carry attribute-like junk). */
    static String sessionToken(String cookieHeader, State st) {
        if (cookieHeader == null) {
            return null;
        }
        String any = null;
        for (String c : cookieHeader.split(";")) {
            int i = c.indexOf('=');
            if (i > 0 && COOKIE.equals(c.substring(0, i).trim())) {
                String v = c.substring(i + 1).trim();
                if (st.sessions.containsKey(v)) {
                    return v;
                }
                any = v;
            }
        }
        return any;
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            if (!k.isEmpty() && !into.containsKey(k)) {
                into.put(decode(k), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
    }

    /** Percent-decoding as UTF-8; a '+' stays a '+'. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(UTF8);
                b.write(bytes, 0, bytes.length);
            }
        }
        return new String(b.toByteArray(), UTF8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private static void parseMultipart(byte[] body, String type, Req r) {
        int bi = type.indexOf("boundary=");
        if (bi < 0) {
            return;
        }
        String boundary = type.substring(bi + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, UTF8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            if (name != null) {
                String file = attr(head, "filename");
                if (file != null) {
                    r.fileNames.put(name, file);
                    r.parts.put(name, data);
                } else {
                    r.params.put(name, new String(data, UTF8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
