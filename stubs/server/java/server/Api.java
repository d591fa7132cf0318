// Stand-in for the app's back-end server (not served anywhere): the HTTP API endpoints of constant.Global.mapUrl.
package server;

import com.ralvevan.comm.adapter.BAdapterPassword;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.State.list;
import static server.State.s;
import static server.State.split;

/**
 * The endpoints of constant.Global.mapUrl that the app calls, each answered from the state and the
 * request. Replies read by app/* screens carry "code":"200" (text, as their beans and maps expect);
 * the others a numeric 200 (Login casts it to double). Every call but the log-in ones
 * (login.do, sendSms.do, changePwd.do, updateEquip.do) needs the session cookie and answers code 300
 * without it. Called with the State locked.
 */
final class Api {
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("login.do", "sendSms.do", "changePwd.do", "updateEquip.do"));

    private final Server server;
    private final State st;
    private final Media media;

    Api(Server server) {
        this.server = server;
        this.st = server.state;
        this.media = new Media(server, this);
    }

    @SuppressWarnings("unchecked")
    Object answer(Server.Req r) {
        Object page = media.answer(r);
        if (page != null) {
            return page;
        }
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (!name.endsWith(".do")) {
            return null;
        }
        if (!OPEN.contains(name) && r.session == null) {
            return code(300, "登录已失效，请重新登录");
        }
        String me = r.session == null ? null : r.session.user;
        switch (name) {
            // ---- log-in, password, device, mobile ----
            case "login.do":
                return login(r);
            case "sendSms.do": {
                String mobile = r.p("mobile");
                if (st.userByMobile(mobile) == null) {
                    return code(500, "手机号未注册");
                }
                st.smsCodes.put(mobile, st.smsCode());
                return code(200, "验证码已发送至" + mobile);
            }
            case "sendSmsNk.do": {
                String mobile = r.p("mobile");
                if (!mobile.matches("1\\d{10}")) {
                    return code(500, "手机号不正确");
                }
                if (st.userByMobile(mobile) != null) {
                    return code(500, "该手机号已被使用");
                }
                st.smsCodes.put(mobile, st.smsCode());
                return code(200, "验证码已发送至" + mobile);
            }
            case "changePwd.do": {
                Map<String, Object> u = st.userByMobile(r.p("mobile"));
                if (u == null || !checkSms(r.p("mobile"), r.p("smscode"))) {
                    return code(500, "验证码错误");
                }
                if (r.p("password").isEmpty()) {
                    return code(500, "密码不能为空");
                }
                u.put("password", r.p("password"));
                u.put("pwdState", "0");
                st.smsCodes.remove(r.p("mobile"));
                return code(200, "密码修改成功");
            }
            case "updateEquip.do": {
                Map<String, Object> u = st.userByMobile(r.p("mobile"));
                if (u == null || !checkSms(r.p("mobile"), r.p("smscode"))) {
                    return code(500, "验证码错误");
                }
                u.put("equip", r.p("equip"));
                st.smsCodes.remove(r.p("mobile"));
                return code(200, "设备绑定成功");
            }
            case "updatePersionMobile.do": {
                Map<String, Object> u = st.users.get(me);
                if (!s(u, "pk_psndoc").equals(r.p("pkPsndoc"))) {
                    return code(500, "只能修改本人手机号");
                }
                if (!checkSms(r.p("mobile"), r.p("smscode"))) {
                    return code(500, "验证码错误");
                }
                u.put("mobile", r.p("mobile"));
                st.smsCodes.remove(r.p("mobile"));
                return code(200, "手机号修改成功");
            }
            case "upMobile.do":
                st.devices.put(me, r.p("mobile") + "," + r.p("equip") + "," + r.p("supplier"));
                return code(200, "");
            case "keepLogin.do":
                return code(200, "ok");

            // ---- people and organisation ----
            case "queryUserInfo.do": {
                String id = r.p("userid").isEmpty() ? me : r.p("userid");
                Map<String, Object> u = st.users.get(id);
                if (u == null) {
                    return data(500, "用户不存在", new ArrayList<Object>());
                }
                Map<String, Object> info = userInfo(u, me);
                if (id.equals(me) && r.path.startsWith("/mobile/")) {
                    info.put("moduleList", absolute(st.seed.get("modules")));
                }
                return data(200, "", Collections.singletonList(info));
            }
            case "getOrgs.do": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> o : list(st.seed, "orgs")) {
                    out.add(orgTree(o));
                }
                return data(200, "", out);
            }
            case "getDept.do": {
                String org = r.p("orgid").isEmpty() ? s(st.orgOf(st.users.get(me)), "pk_org") : r.p("orgid");
                return data(200, "", deptTree(org, ""));
            }
            case "getPsnList.do": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> u : st.users.values()) {
                    if (s(u, "pk_dept").equals(r.p("pk_dept"))) {
                        out.add(userInfo(u, me));
                    }
                }
                return data(200, "", out);
            }
            case "queryPsn.do": {
                String key = r.p("key");
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> u : st.users.values()) {
                    if (s(u, "name").contains(key) || s(u, "mobile").contains(key) || s(u, "usercode").contains(key)) {
                        rows.add(userInfo(u, me));
                    }
                }
                return data("200", "", pageOf(rows, r.n("pageIndex", 1), r.n("pageSize", 10)));
            }
            case "searchPerson.do": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> u : st.users.values()) {
                    if (s(u, "name").contains(r.p("name"))) {
                        rows.add(map("personname", s(u, "name"), "deptname", s(st.depts.get(s(u, "pk_dept")), "name"), "pk_psndoc", s(u, "pk_psndoc")));
                    }
                }
                return data("200", "", pageOf(rows, r.n("pageIndex", 1), r.n("pageSize", 10)));
            }
            case "uploadHeadimg.do": {
                byte[] file = r.parts.get("file");
                if (file == null || file.length == 0) {
                    return code(500, "没有收到图片");
                }
                st.avatars.put(me, file);
                Integer v = st.avatarVersions.get(me);
                st.avatarVersions.put(me, v == null ? 1 : v + 1);
                return data(200, "上传成功", avatar(me, false));
            }

            // ---- friends, groups, messages ----
            case "getFriends.do": {
                List<Object> out = new ArrayList<>();
                for (String f : st.friendsOf(r.p("uid"))) {
                    Map<String, Object> u = st.users.get(f);
                    out.add(map("id", f, "uName", s(u, "name"), "uHeadImg", avatar(f, false), "uSex", "F".equals(s(u, "sex")) ? 0 : 1, "mobile", s(u, "mobile")));
                }
                return data(200, "", out);
            }
            case "addFriendByID.do":
                if (!st.users.containsKey(r.p("uid")) || !st.users.containsKey(r.p("targetid")) || r.p("uid").equals(r.p("targetid"))) {
                    return code(500, "用户不存在");
                }
                st.befriend(r.p("uid"), r.p("targetid"));
                return code(200, "添加好友成功");
            case "delFriendByID.do":
                st.friendsOf(r.p("uid")).remove(r.p("targetid"));
                st.friendsOf(r.p("targetid")).remove(r.p("uid"));
                return code(200, "删除好友成功");
            case "getGroupsByID.do": {
                List<Object> out = new ArrayList<>();
                for (State.Group g : st.groups.values()) {
                    if (!g.dissolved && g.members.contains(r.p("uid"))) {
                        out.add(groupJson(g, r.p("uid")));
                    }
                }
                return data(200, "", out);
            }
            case "getGroupInfo.do": {
                State.Group g = st.groups.get(r.p("gid"));
                return g == null ? code(500, "群不存在") : data(200, "", groupJson(g, me));
            }
            case "getGroupsMemberList.do": {
                State.Group g = st.groups.get(r.p("uid"));
                if (g == null || g.dissolved) {
                    return code(500, "群不存在");
                }
                List<Object> out = new ArrayList<>();
                for (String m : g.members) {
                    Map<String, Object> u = st.users.get(m);
                    out.add(map("id", m, "uName", s(u, "name"), "uHeadImg", avatar(m, false), "uSex", "F".equals(s(u, "sex")) ? 0 : 1,
                            "mobile", s(u, "mobile"), "orgName", s(st.orgOf(u), "name")));
                }
                return data(200, "", out);
            }
            case "addGroup.do": {
                String owner = r.p("uid").isEmpty() ? me : r.p("uid");
                State.Group g = new State.Group();
                g.name = decodeAgain(r.p("gname"));
                if (g.name.trim().isEmpty()) {
                    return code(500, "群名称不能为空");
                }
                g.id = st.nextId("g");
                g.owner = owner;
                g.members.add(owner);
                for (String m : split(r.p("members"))) {
                    if (st.users.containsKey(m) && !g.members.contains(m)) {
                        g.members.add(m);
                    }
                }
                st.groups.put(g.id, g);
                return data(200, "创建成功", groupJson(g, owner));
            }
            case "addGroupByID.do": {
                State.Group g = st.groups.get(r.p("targetid"));
                if (g == null || g.dissolved) {
                    return code(500, "群不存在");
                }
                for (String m : split(r.p("uid"))) {
                    if (st.users.containsKey(m) && !g.members.contains(m)) {
                        g.members.add(m);
                    }
                }
                return code(200, "邀请成功");
            }
            case "quitGroupByID.do": {
                State.Group g = st.groups.get(r.p("targetid"));
                if (g == null || g.dissolved || !g.members.remove(r.p("uid"))) {
                    return code(500, "不在该群中");
                }
                if (g.owner.equals(r.p("uid"))) {
                    if (g.members.isEmpty()) {
                        g.dissolved = true;
                    } else {
                        g.owner = g.members.get(0);
                    }
                }
                return code(200, "已退出群聊");
            }
            case "delGroup.do": {
                State.Group g = st.groups.get(r.p("targetid"));
                if (g == null || g.dissolved) {
                    return code(500, "群不存在");
                }
                if (!g.owner.equals(r.p("uid"))) {
                    return code(500, "只有群主可以解散群");
                }
                g.dissolved = true;
                return code(200, "群已解散");
            }
            case "updGroupName.do": {
                State.Group g = st.groups.get(r.p("uid"));
                String gname = decodeAgain(r.p("gname"));
                if (g == null || g.dissolved || !g.members.contains(me)) {
                    return code(500, "不是群成员");
                }
                if (gname.trim().isEmpty()) {
                    return code(500, "群名称不能为空");
                }
                g.name = gname;
                return code(200, "修改成功");
            }
            case "delGroupMember.do": {
                State.Group g = st.groups.get(r.p("targetid"));
                if (g == null || g.dissolved) {
                    return code(500, "群不存在");
                }
                if (!g.owner.equals(me) || !g.owner.equals(r.p("fromid"))) {
                    return code(500, "只有群主可以移除成员");
                }
                for (String m : split(r.p("uid"))) {
                    if (!m.equals(g.owner)) {
                        g.members.remove(m);
                    }
                }
                return code(200, "移除成功");
            }
            case "shieldGroup.do": {
                State.Group g = st.groups.get(r.p("groupId"));
                if (g == null) {
                    return code(500, "群不存在");
                }
                g.enabled.put(r.p("userid"), "1".equals(r.p("enabled")));
                return code(200, "");
            }
            case "queryNewMsg.do":
                return data(200, "", newMessages(me));
            case "updMsgReaded.do": {
                List<State.Msg> kept = st.offline.get(me);
                if (kept != null) {
                    for (int i = kept.size() - 1; i >= 0; i--) {
                        if (conversation(kept.get(i)).equals(r.p("gfid"))) {
                            kept.remove(i);
                        }
                    }
                }
                return code(200, "");
            }
            case "queryHistory.do":
                return data(200, "", history(me, r.p("fgid"), r.p("startTime"), r.p("endTime"), r.n("pageSize", 10)));

            // ---- mail ----
            case "getConfigs.do":
                return data(200, "", mailConfigs(r.p("userCode")));
            case "save.do":
                return saveMail(r, me);

            // ---- backlog ----
            case "getTaskSysType.do":
                return map("code", "200", "msg", "", "status", 0, "data", st.seed.get("taskSysTypes"));
            case "getTaskList.do":
                return data("200", "", slice(taskRows(me, r.p("taskType"), r.p("taskSysType")), r.n("startNo", 0), r.n("endNo", 100)));
            case "getLastTask.do":
                return data("200", "", map("taskQty", taskRows(me, "T", r.p("taskSysType")).size()));
            case "getBillInfo.do": {
                Map<String, Object> bill = bill("pk_task", r.p("pk_task"));
                return bill == null ? code("500", "单据不存在") : data("200", "", billInfo(bill));
            }
            case "getFlowHis.do": {
                Map<String, Object> bill = bill("billPk", r.p("billPk"));
                return bill == null ? code("500", "单据不存在") : data("200", "", flowHistory(r.p("billPk")));
            }
            case "getRejectNodes.do": {
                Map<String, Object>[] bt = task(r.p("pk_taskuser"));
                if (bt == null) {
                    return code("500", "任务不存在");
                }
                List<Map<String, Object>> flow = list(bt[0], "flow");
                List<Object> out = new ArrayList<>();
                for (int j = 0; j < step(bt[1]); j++) {
                    out.add(map("id", String.valueOf(j), "name", s(flow.get(j), "name")));
                }
                return data("200", "", out);
            }
            case "getAssignPsnGroupList.do": {
                Map<String, Object>[] bt = task(r.p("pk_taskuser"));
                if (bt == null) {
                    return code("500", "任务不存在");
                }
                List<Map<String, Object>> flow = list(bt[0], "flow");
                List<Object> out = new ArrayList<>();
                int next = step(bt[1]) + 1;
                if (next < flow.size()) {
                    List<Object> psns = new ArrayList<>();
                    for (String u : psns(flow.get(next))) {
                        psns.add(map("id", u, "name", s(st.users.get(u), "name")));
                    }
                    out.add(map("name", s(flow.get(next), "name"), "psns", psns));
                }
                return data("200", "", out);
            }
            case "flowAction.do":
                return flowAction(r, me);
            case "getAppQty.do": {
                Map<String, Object> out = new LinkedHashMap<>();
                Map<String, Object> qty = (Map<String, Object>) st.seed.get("appQty");
                for (String nativeName : qty.keySet()) {
                    out.put(nativeName, count(String.valueOf(qty.get(nativeName)), me));
                }
                return data(200, "", out);
            }

            // ---- news and notices ----
            case "getNewsList.do":
                return data("200", "", slice(news(me, "", "", false, false), r.n("startNo", 0), r.n("endNo", 9)));
            case "getAllNewsList.do":
                return data("200", "", slice(news(me, null, r.p("keyWord"), false, false), r.n("startNo", 0), r.n("endNo", 9)));
            case "getCommonList.do":
                return data("200", "", slice(news(me, r.p("columnType"), r.p("keyWord"), false, false), r.n("startNo", 0), r.n("endNo", 9)));
            case "getImgNewsList.do":
                return data("200", "", slice(news(me, "", "", true, true), r.n("startNo", 0), r.n("endNo", 4)));
            case "getCommonImgList.do":
                return data("200", "", slice(news(me, r.p("columnType"), "", true, true), r.n("startNo", 0), r.n("endNo", 4)));
            case "getInfoList.do": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> n : sorted(st.notices)) {
                    if (s(n, "type").equals(r.p("type")) && s(n, "title").contains(r.p("keyWord"))) {
                        rows.add(map("id", s(n, "id"), "title", s(n, "title"), "sendtime", s(n, "sendtime"),
                                "detailUrl", server.baseUrl() + "/pages/info/detail.html?id=" + s(n, "id"), "newflag", !st.isRead(s(n, "id"), me)));
                    }
                }
                return data("200", "", slice(rows, r.n("startNo", 0), r.n("endNo", 9)));
            }
            case "getInfoCount.do": {
                int n = 0;
                for (Map<String, Object> i : st.notices) {
                    if ("O".equals(s(i, "type"))) {
                        n++;
                    }
                }
                return map("code", "200", "msg", "", "status", "0", "data", n);
            }
            case "markAsReaded.do":
                for (Map<String, Object> i : st.notices) {
                    st.markRead(s(i, "id"), me);
                }
                return code("200", "已全部标为已读");

            // ---- apps, version, resources, scan ----
            case "saveAppRecord.do":
                st.appRecords.add(new String[]{me, r.p("moduleid")});
                return code(200, "");
            case "lastVerison.do": {
                Map<String, Object> v = (Map<String, Object>) st.seed.get("version");
                return data(200, "", map("versionno", s(v, "versionno"), "releasenote", s(v, "releasenote"),
                        "versionurl", server.baseUrl() + "/download/" + s(v, "file")));
            }
            case "getResCfg.do":
                return resCfg();
            case "loginQRCode.do":
                if (st.qrLogins.containsKey(r.p("code"))) {
                    return code(500, "二维码已使用");
                }
                if (!((List<?>) st.seed.get("qrCodes")).contains(r.p("code"))) {
                    return code(500, "二维码无效");
                }
                st.qrLogins.put(r.p("code"), me);
                return code(200, "扫码登录成功");
            default:
                return null;
        }
    }

    // ---- log-in ----

    private Object login(Server.Req r) {
        Map<String, Object> u = st.userByLogin(r.p("userCode"));
        String flag = "0", err = "";
        String pwdState = s(u, "pwdState"), equip = s(u, "equip");
        if (u == null) {
            flag = "1";
            err = "用户不存在";
        } else if (!BAdapterPassword.desEncode(s(u, "password")).equals(r.p("userPwd"))) {
            flag = "1";
            err = "密码错误";
        } else if ("3".equals(pwdState) || "4".equals(pwdState)) {
            flag = pwdState;
            err = "3".equals(pwdState) ? "请修改初始密码" : "密码已过期，请修改密码";
        } else if (!equip.isEmpty() && !equip.equals(r.p("equip"))) {
            flag = "10";
            err = "新设备登录，请验证手机号后绑定";
        } else {
            String token = st.token();
            st.sessions.put(token, new State.Session(token, s(u, "usercode"), r.p("equip")));
            r.setCookies.add(Server.COOKIE + "=" + token + "; Path=/; HttpOnly");
        }
        return data(200, "", map("loginflag", flag, "errmsg", err));
    }

    private boolean checkSms(String mobile, String code) {
        String sent = st.smsCodes.get(mobile);
        return sent != null && sent.equals(code);
    }

    // ---- people ----

    Map<String, Object> userInfo(Map<String, Object> u, String viewer) {
        String code = s(u, "usercode");
        Map<String, Object> dept = st.depts.get(s(u, "pk_dept"));
        Map<String, Object> org = st.orgOf(u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pk_psndoc", s(u, "pk_psndoc"));
        m.put("usercode", code);
        m.put("name", s(u, "name"));
        m.put("shortname", s(u, "name"));
        m.put("code", s(u, "code"));
        m.put("mobile", s(u, "mobile"));
        m.put("officePhone", s(u, "officePhone"));
        m.put("email", s(u, "email"));
        m.put("sex", s(u, "sex"));
        m.put("pk_dept", s(u, "pk_dept"));
        m.put("deptname", s(dept, "name"));
        m.put("zhiwu", s(u, "zhiwu"));
        m.put("gangwei", s(u, "gangwei"));
        m.put("pk_org", s(org, "pk_org"));
        m.put("orgname", s(org, "name"));
        m.put("orgshortname", s(org, "shortname"));
        m.put("isFriend", viewer != null && st.friendsOf(viewer).contains(code) ? "Y" : "N");
        m.put("uHeadImg", avatar(code, false));
        m.put("largeAvatar", avatar(code, true));
        m.put("cardid", s(u, "cardid"));
        m.put("imid", code);
        m.put("pk_company", s(org, "pk_org"));
        m.put("homePhone", s(u, "homePhone"));
        m.put("glbdef3", s(u, "glbdef3"));
        m.put("postalcode", s(u, "postalcode"));
        m.put("isUploadHeadImg", code.equals(viewer) ? "1" : "0");
        m.put("resumeurl", server.baseUrl() + "/pages/im/vita/detail.html?pk_psndoc=" + s(u, "pk_psndoc"));
        m.put("isSeeContacts", code.equals(viewer) || "Y".equals(m.get("isFriend")) ? "Y" : "N");
        return m;
    }

    String avatar(String usercode, boolean big) {
        Integer v = st.avatarVersions.get(usercode);
        return server.baseUrl() + "/upload/head/" + usercode + (big ? "_big" : "") + ".png?v=" + (v == null ? 0 : v);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> orgTree(Map<String, Object> o) {
        List<Object> children = new ArrayList<>();
        for (Map<String, Object> c : (List<Map<String, Object>>) o.get("children")) {
            children.add(orgTree(c));
        }
        return map("pk_org", s(o, "pk_org"), "name", s(o, "name"), "shortname", s(o, "shortname"), "children", children);
    }

    private List<Object> deptTree(String org, String parent) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : st.depts.values()) {
            if (s(d, "pk_org").equals(org) && s(d, "parent").equals(parent)) {
                out.add(map("pk_dept", s(d, "pk_dept"), "name", s(d, "name"), "psnQty", people(s(d, "pk_dept")), "children", deptTree(org, s(d, "pk_dept"))));
            }
        }
        return out;
    }

    /** People in a department and the departments under it. */
    private int people(String dept) {
        int n = 0;
        for (Map<String, Object> u : st.users.values()) {
            if (s(u, "pk_dept").equals(dept)) {
                n++;
            }
        }
        for (Map<String, Object> d : st.depts.values()) {
            if (s(d, "parent").equals(dept)) {
                n += people(s(d, "pk_dept"));
            }
        }
        return n;
    }

    private static Map<String, Object> pageOf(List<Object> rows, int pageIndex, int pageSize) {
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        return map("total", rows.size(), "rows", from >= rows.size() ? new ArrayList<Object>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize))));
    }

    /** Rows startNo..endNo, both inclusive. */
    private static List<Object> slice(List<?> rows, int startNo, int endNo) {
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(0, startNo); i <= endNo && i < rows.size(); i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    // ---- IM ----

    private Map<String, Object> groupJson(State.Group g, String viewer) {
        Boolean enabled = g.enabled.get(viewer);
        return map("id", g.id, "userId", g.owner, "gName", g.name, "members", g.dissolved ? "" : String.join(",", g.members),
                "enabled", enabled == null || enabled);
    }

    /** The conversation a frame belongs to for its receiver: the group, or the sender. */
    private static String conversation(State.Msg m) {
        return m.group ? m.target : m.from;
    }

    private List<Object> newMessages(String me) {
        Map<String, List<State.Msg>> byConversation = new LinkedHashMap<>();
        List<State.Msg> kept = st.offline.get(me);
        if (kept != null) {
            for (State.Msg m : kept) {
                List<State.Msg> l = byConversation.get(conversation(m));
                if (l == null) {
                    l = new ArrayList<>();
                    byConversation.put(conversation(m), l);
                }
                l.add(m);
            }
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<State.Msg>> e : byConversation.entrySet()) {
            State.Msg last = e.getValue().get(e.getValue().size() - 1);
            out.add(map("id", e.getKey(), "status", last.status, "n", e.getValue().size(), "creationtime", last.creationtime,
                    "msg", last.msg, "from", last.from));
        }
        return out;
    }

    /**
     * Frames of one conversation (a group id, or the other user), newest first, at most pageSize.
     * With both times given: those between them (inclusive, either order); with one: those before it.
     */
    private List<Object> history(String me, String fgid, String startTime, String endTime, int pageSize) {
        String lo = "", hi = "";
        boolean before = false;
        startTime = startTime.replace('+', ' ');
        endTime = endTime.replace('+', ' ');
        if (!startTime.isEmpty() && !endTime.isEmpty()) {
            lo = startTime.compareTo(endTime) < 0 ? startTime : endTime;
            hi = startTime.compareTo(endTime) < 0 ? endTime : startTime;
        } else if (!startTime.isEmpty() || !endTime.isEmpty()) {
            hi = startTime.isEmpty() ? endTime : startTime;
            before = true;
        }
        boolean group = st.groups.containsKey(fgid);
        List<Object> out = new ArrayList<>();
        for (int i = st.history.size() - 1; i >= 0 && out.size() < pageSize; i--) {
            State.Msg m = st.history.get(i);
            boolean mine = group ? m.group && m.target.equals(fgid)
                    : !m.group && (m.from.equals(me) && m.target.equals(fgid) || m.from.equals(fgid) && m.target.equals(me));
            String ct = m.creationtime;
            boolean inRange = hi.isEmpty() || (before ? ct.compareTo(hi) < 0 : ct.compareTo(lo) >= 0 && ct.compareTo(hi) <= 0);
            if (mine && inRange) {
                out.add(msgJson(m));
            }
        }
        return out;
    }

    static Map<String, Object> msgJson(State.Msg m) {
        return map("from", m.from, "target", m.target, "status", m.status, "msg", m.msg, "time", m.time, "creationtime", m.creationtime);
    }

    // ---- mail ----

    List<Map<String, Object>> mailConfigs(String usercode) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : st.mailConfigs) {
            if (s(c, "usercode").equals(usercode)) {
                Map<String, Object> m = new LinkedHashMap<>(c);
                if (Boolean.TRUE.equals(m.remove("seeded"))) {
                    m.put("mailpassword", BAdapterPassword.desEncode(String.valueOf(m.get("plainPassword"))));
                    m.put("mailpop", "127.0.0.1");
                    m.put("mailsmtp", "127.0.0.1");
                    m.put("popPort", String.valueOf(server.mailImapPort()));
                    m.put("smtpPort", String.valueOf(server.mailSmtpPort()));
                    m.put("popSSL", "N");
                    m.put("smtpSSL", "N");
                }
                m.remove("plainPassword");
                out.add(m);
            }
        }
        return out;
    }

    private Object saveMail(Server.Req r, String me) {
        String address = decodeAgain(r.p("mailaddress"));
        if (!address.contains("@") || r.p("mailpassword").isEmpty()) {
            return code(500, "邮箱地址或密码为空");
        }
        Map<String, Object> c = null;
        for (Map<String, Object> x : st.mailConfigs) {
            if (s(x, "usermailconfigid").equals(r.p("usermailconfigid")) && !r.p("usermailconfigid").isEmpty()) {
                c = x;
            }
        }
        if (c == null) {
            c = new LinkedHashMap<>();
            c.put("usermailconfigid", st.nextId("mc"));
            st.mailConfigs.add(c);
        }
        c.remove("seeded");
        c.remove("plainPassword");
        c.put("usercode", r.p("userCode").isEmpty() ? me : r.p("userCode"));
        c.put("mailaddress", address);
        c.put("mailpassword", r.p("mailpassword"));
        for (String k : new String[]{"ismainmail", "keepCopy", "mailtype", "mailpop", "mailsmtp", "popPort", "popSSL", "smtpPort", "smtpSSL"}) {
            c.put(k, r.p(k));
        }
        return map("code", 200, "msg", "", "status", 0, "data", s(c, "usermailconfigid"));
    }

    // ---- backlog ----

    private Map<String, Object> bill(String key, String value) {
        for (Map<String, Object> b : st.bills) {
            if (s(b, key).equals(value)) {
                return b;
            }
        }
        return null;
    }

    /** {bill, task} for a pk_taskuser, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object>[] task(String pkTaskuser) {
        for (Map<String, Object> b : st.bills) {
            for (Map<String, Object> t : list(b, "tasks")) {
                if (s(t, "pk_taskuser").equals(pkTaskuser)) {
                    return new Map[]{b, t};
                }
            }
        }
        return null;
    }

    private static int step(Map<String, Object> task) {
        return ((Number) task.get("step")).intValue();
    }

    @SuppressWarnings("unchecked")
    private static List<String> psns(Map<String, Object> flowStep) {
        return (List<String>) flowStep.get("psns");
    }

    /** The user's tasks of one state ("T" pending, "Y" done), newest first, of one task type (the first type is all). */
    List<Map<String, Object>> taskRows(String user, String state, String sysType) {
        String all = s(list(st.seed, "taskSysTypes").get(0), "id");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : st.bills) {
            if (!sysType.isEmpty() && !sysType.equals(all) && !sysType.equals(s(b, "taskSysType"))) {
                continue;
            }
            for (Map<String, Object> t : list(b, "tasks")) {
                if (s(t, "userCode").equals(user) && s(t, "state").equals(state)) {
                    out.add(taskBean(b, t));
                }
            }
        }
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return s(b, "sendtime").compareTo(s(a, "sendtime"));
            }
        });
        return out;
    }

    private Map<String, Object> taskBean(Map<String, Object> b, Map<String, Object> t) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"billPk", "billType", "billTypeName", "asCode", "asCodeName", "title", "senderdept", "taskHeadPreview",
                "taskBodyPreview", "pk_task", "pk_group", "taskTag"}) {
            m.put(k, s(b, k));
        }
        m.put("murl", absolute(s(b, "murl")));
        m.put("sendtime", s(t, "sendtime"));
        m.put("senderman", s(st.users.get(psns(list(b, "flow").get(0)).get(0)), "name"));
        m.put("pk_taskuser", s(t, "pk_taskuser"));
        m.put("preUser", s(t, "preUser"));
        m.put("preProcess", s(t, "preProcess"));
        m.put("userCode", s(t, "userCode"));
        m.put("targetType", "");
        return m;
    }

    private Map<String, Object> billInfo(Map<String, Object> b) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"pk_task", "pk_group", "billType", "asCode", "billPk", "billTypeName", "bodyname"}) {
            m.put(k, s(b, k));
        }
        m.put("billHeadGroups", b.get("billHeadGroups"));
        m.put("billBodys", b.get("billBodys"));
        m.put("attachments", absolute(b.get("attachments")));
        return m;
    }

    /** What was done on the bill, then a 未审批 row for each person it waits for. */
    List<Map<String, Object>> flowHistory(String billPk) {
        Map<String, Object> b = bill("billPk", billPk);
        List<Map<String, Object>> out = new ArrayList<>();
        if (b == null) {
            return out;
        }
        for (Map<String, Object> h : list(b, "history")) {
            out.add(map("userCode", s(h, "userCode"), "userName", s(st.users.get(s(h, "userCode")), "name"), "nodeName", s(h, "nodeName"),
                    "appTime", s(h, "appTime"), "appNote", s(h, "appNote")));
        }
        for (Map<String, Object> t : list(b, "tasks")) {
            if ("T".equals(s(t, "state"))) {
                out.add(map("userCode", s(t, "userCode"), "userName", s(st.users.get(s(t, "userCode")), "name"), "nodeName", "未审批",
                        "appTime", "", "appNote", ""));
            }
        }
        return out;
    }

    /**
     * flowaction: approve or assign (also Y/agree) passes the bill to the next step, to the persons in
     * ids or else to everyone on that step, and ends it after the last step; disapprove (N/disagree) ends it;
     * reject (R/back) sends it back to the step whose index is in ids (0 = the drafter).
     */
    private Object flowAction(Server.Req r, String me) {
        Map<String, Object>[] bt = task(r.p("pk_taskuser"));
        if (bt == null || !s(bt[0], "pk_task").equals(r.p("pk_task")) && !r.p("pk_task").isEmpty()) {
            return code("500", "任务不存在");
        }
        Map<String, Object> b = bt[0], t = bt[1];
        if (!"T".equals(s(t, "state")) || !s(t, "userCode").equals(me)) {
            return code("500", "该任务已处理");
        }
        String a = r.p("flowaction").toLowerCase();
        String label;
        if (Arrays.asList("approve", "assign", "y", "agree").contains(a)) {
            label = "批准";
        } else if (Arrays.asList("disapprove", "n", "disagree").contains(a)) {
            label = "不批准";
        } else if (Arrays.asList("reject", "r", "back").contains(a)) {
            label = "驳回";
        } else {
            return code("500", "不支持的审批动作:" + r.p("flowaction"));
        }
        List<Map<String, Object>> flow = list(b, "flow");
        int step = step(t);
        String time = State.now("yyyy-MM-dd HH:mm");
        // this step is done once one of its persons acts
        for (Map<String, Object> other : list(b, "tasks")) {
            if ("T".equals(s(other, "state")) && step(other) == step) {
                other.put("state", other == t ? "Y" : "X");
            }
        }
        list(b, "history").add(map("userCode", me, "nodeName", label, "appTime", time, "appNote", decodeAgain(r.p("appNote"))));
        String myName = s(st.users.get(me), "name");
        int to = -1;
        List<String> persons = new ArrayList<>();
        if ("批准".equals(label) && step + 1 < flow.size()) {
            to = step + 1;
            persons = split(r.p("ids"));
            if (persons.isEmpty()) {
                persons = psns(flow.get(to));
            }
        } else if ("驳回".equals(label)) {
            to = 0;
            try {
                to = Math.min(step - 1, Math.max(0, Integer.parseInt(r.p("ids").replace(",", "").trim())));
            } catch (NumberFormatException e) {
                to = 0;
            }
            persons = psns(flow.get(Math.max(0, to)));
        }
        if (to >= 0) {
            for (String p : persons) {
                if (st.users.containsKey(p)) {
                    list(b, "tasks").add(map("pk_taskuser", st.nextId("TU"), "step", to, "userCode", p, "state", "T",
                            "sendtime", State.now("yyyy-MM-dd HH:mm:ss"), "preUser", myName, "preProcess", label));
                }
            }
        } else {
            list(b, "history").add(map("userCode", "", "nodeName", "结束", "appTime", time, "appNote", ""));
        }
        return code("200", label + "成功");
    }

    // ---- news ----

    private static List<Map<String, Object>> sorted(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return s(b, "sendtime").compareTo(s(a, "sendtime"));
            }
        });
        return out;
    }

    /** News of one column (null = every column), title containing keyWord, newest first. */
    private List<Object> news(String me, String column, String keyWord, boolean picturesOnly, boolean withPicture) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : sorted(st.news)) {
            if ((column == null || s(n, "columnType").equals(column)) && s(n, "title").contains(keyWord)
                    && (!picturesOnly || Boolean.TRUE.equals(n.get("pic")))) {
                Map<String, Object> m = map("id", s(n, "id"), "title", s(n, "title"), "sendtime", s(n, "sendtime"),
                        "detailUrl", server.baseUrl() + "/pages/news/detail.html?id=" + s(n, "id"), "newflag", !st.isRead(s(n, "id"), me));
                if (withPicture) {
                    m.put("picurl", server.baseUrl() + "/upload/news/" + s(n, "id") + ".png");
                }
                out.add(m);
            }
        }
        return out;
    }

    /** tasks: pending tasks; notices: unread notices; news or news:<columnType>: unread news of that column. */
    private int count(String what, String me) {
        int n = 0;
        if ("tasks".equals(what)) {
            return taskRows(me, "T", "").size();
        }
        if ("mail".equals(what)) {
            for (Map<String, Object> c : st.mailConfigs) {
                if (s(c, "usercode").equals(me)) {
                    n += server.unseenMails(s(c, "mailaddress"));
                }
            }
            return n;
        }
        String column = what.contains(":") ? what.substring(what.indexOf(':') + 1) : "";
        for (Map<String, Object> i : "notices".equals(what) ? st.notices : st.news) {
            if (!st.isRead(s(i, "id"), me) && ("notices".equals(what) || s(i, "columnType").equals(column))) {
                n++;
            }
        }
        return n;
    }

    // ---- resources ----

    @SuppressWarnings("unchecked")
    Map<String, Object> resCfg() {
        Map<String, Object> cfg = (Map<String, Object>) st.seed.get("resCfg");
        Map<String, Object> resources = new LinkedHashMap<>();
        for (String key : ((Map<String, Object>) cfg.get("resources")).keySet()) {
            resources.put(key, map("url", server.baseUrl() + "/syncResource/files/" + key, "md5", Media.md5(media.resource(key))));
        }
        return map("config", cfg.get("config"), "resources", resources);
    }

    // ---- helpers ----

    /** A deep copy where "url"/"icon" values that start with "/" get the server address in front. */
    @SuppressWarnings("unchecked")
    Object absolute(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                boolean link = "url".equals(e.getKey()) || "icon".equals(e.getKey());
                m.put(e.getKey(), link ? absolute(String.valueOf(e.getValue())) : absolute(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<Object>) o) {
                l.add(absolute(x));
            }
            return l;
        }
        return o;
    }

    String absolute(String url) {
        return url.startsWith("/") ? server.baseUrl() + url : url;
    }

    /** The app URL-encodes some values twice; the HTTP layer undid one. */
    private static String decodeAgain(String v) {
        try {
            return v.contains("%") || v.contains("+") ? URLDecoder.decode(v, "UTF-8") : v;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return v;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> code(Object code, String msg) {
        return map("code", code, "msg", msg);
    }

    private static Map<String, Object> data(Object code, String msg, Object data) {
        return map("code", code, "msg", msg, "data", data);
    }
}
