// Stand-in for the app's back-end server (not served anywhere): the server's data, in memory, seeded from server-data.json.
package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * What the server stand-in knows, in memory only: seeded from server-data.json on the class path,
 * changed by the requests. Callers lock on the State object around every use.
 */
final class State {
    final Map<String, Object> seed;
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> depts = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> orgs = new LinkedHashMap<>();
    final Map<String, Set<String>> friends = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<Map<String, Object>> bills;
    final List<Map<String, Object>> news;
    final List<Map<String, Object>> notices;
    final Map<String, Set<String>> readBy = new HashMap<>();
    final List<Map<String, Object>> mailConfigs = new ArrayList<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Map<String, Integer> avatarVersions = new HashMap<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();

    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> qrLogins = new LinkedHashMap<>();
    final List<String[]> appRecords = new ArrayList<>();
    final Map<String, String> pushTokens = new HashMap<>();
    final Map<String, String> devices = new HashMap<>();

    final List<Msg> history = new ArrayList<>();
    final Map<String, List<Msg>> offline = new HashMap<>();
    final Map<String, List<byte[]>> offlineBytes = new HashMap<>();

    private final Random random = new Random();
    private long lastCreation;
    private int counter = 1000;

    static final class Session {
        final String token, user, equip;

        Session(String token, String user, String equip) {
            this.token = token;
            this.user = user;
            this.equip = equip;
        }
    }

    static final class Group {
        String id, owner, name;
        final List<String> members = new ArrayList<>();
        final Map<String, Boolean> enabled = new HashMap<>();
        boolean dissolved;
    }

    /** One relayed text frame. */
    static final class Msg {
        String from, target, msg, time, creationtime;
        int status;
        boolean group;
    }

    @SuppressWarnings("unchecked")
    State() {
        InputStream in = State.class.getClassLoader().getResourceAsStream("server-data.json");
        if (in == null) {
            throw new IllegalStateException("server-data.json is not on the class path");
        }
        seed = new Gson().fromJson(new InputStreamReader(in, Server.UTF8), new TypeToken<Map<String, Object>>() {
        }.getType());
        for (Map<String, Object> u : list(seed, "users")) {
            users.put(s(u, "usercode"), u);
        }
        for (Map<String, Object> d : list(seed, "depts")) {
            depts.put(s(d, "pk_dept"), d);
        }
        indexOrgs(list(seed, "orgs"));
        for (Object pair : (List<Object>) seed.get("friends")) {
            List<String> p = (List<String>) pair;
            befriend(p.get(0), p.get(1));
        }
        for (Map<String, Object> g : list(seed, "groups")) {
            Group group = new Group();
            group.id = s(g, "id");
            group.owner = s(g, "userId");
            group.name = s(g, "gName");
            group.members.addAll((List<String>) g.get("members"));
            groups.put(group.id, group);
        }
        bills = list(seed, "bills");
        news = list(seed, "news");
        notices = list(seed, "notices");
        for (Map<String, Object> a : list(seed, "mailAccounts")) {
            if (Boolean.TRUE.equals(a.get("config"))) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("usermailconfigid", nextId("mc"));
                c.put("usercode", s(a, "usercode"));
                c.put("mailaddress", s(a, "mailaddress"));
                c.put("plainPassword", s(a, "password"));
                c.put("ismainmail", "Y");
                c.put("mailtype", "IMAP");
                c.put("keepCopy", "Y");
                c.put("seeded", true);
                mailConfigs.add(c);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void indexOrgs(List<Map<String, Object>> list) {
        for (Map<String, Object> o : list) {
            orgs.put(s(o, "pk_org"), o);
            indexOrgs((List<Map<String, Object>>) o.get("children"));
        }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) v;
    }

    /** The value as text, "" when absent; whole numbers without ".0". */
    static String s(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof Double && (Double) v == Math.floor((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return String.valueOf(v);
    }

    static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        for (String p : csv.split(",")) {
            if (!p.trim().isEmpty()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    String nextId(String prefix) {
        return prefix + (++counter);
    }

    String smsCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    /** A creation time no other frame has, "yyyy-MM-dd HH:mm:ss:SSS". */
    String creationTime() {
        long t = System.currentTimeMillis();
        if (t <= lastCreation) {
            t = lastCreation + 1;
        }
        lastCreation = t;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date(t));
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    Map<String, Object> userByLogin(String login) {
        for (Map<String, Object> u : users.values()) {
            if (login.equals(s(u, "mobile")) || login.equals(s(u, "usercode"))) {
                return u;
            }
        }
        return null;
    }

    Map<String, Object> userByMobile(String mobile) {
        for (Map<String, Object> u : users.values()) {
            if (mobile.equals(s(u, "mobile"))) {
                return u;
            }
        }
        return null;
    }

    Map<String, Object> orgOf(Map<String, Object> user) {
        Map<String, Object> d = depts.get(s(user, "pk_dept"));
        return orgs.get(s(d, "pk_org"));
    }

    void befriend(String a, String b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
    }

    Set<String> friendsOf(String user) {
        Set<String> f = friends.get(user);
        if (f == null) {
            f = new LinkedHashSet<>();
            friends.put(user, f);
        }
        return f;
    }

    boolean isRead(String id, String user) {
        Set<String> r = readBy.get(id);
        return r != null && r.contains(user);
    }

    void markRead(String id, String user) {
        Set<String> r = readBy.get(id);
        if (r == null) {
            r = new LinkedHashSet<>();
            readBy.put(id, r);
        }
        r.add(user);
    }

    /** Users a frame to this group goes to: its members, and for 221 also the removed ones named before "#@bl;". */
    List<String> groupRecipients(Group g, int status, String msg) {
        Set<String> to = new LinkedHashSet<>(g.members);
        if (status == 221 && msg.contains("#@bl;")) {
            to.addAll(split(msg.substring(0, msg.indexOf("#@bl;"))));
        }
        return new ArrayList<>(to);
    }

    Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    static List<String> listOf(String... s) {
        return new ArrayList<>(Arrays.asList(s));
    }
}
