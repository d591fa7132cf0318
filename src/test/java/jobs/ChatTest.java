/*
 * Tests one-to-one chat, group chat and group management in the app. The other users' actions are
 * driven through the test server: `sendAs` and `sendBytesAs` push frames as another user, and
 * `callAs` calls the server's HTTP API in their name. Each check waits for the app or the server
 * to catch up, through `await`, `listed` and `relayed`. These helpers poll until a list item, a
 * relayed frame or a global list shows the expected state. Screens are opened from the intents the
 * app starts, so each test follows the user's path from one screen to the next.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bean.Group;

import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.Gson;
import com.newfn.R;
import com.ralvevan.im.bean.Friend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import constant.Global;
import root_menu.MsgAdapter;
import root_menu.RootMenuActivity;
import root_menu.im.ChatingActivity;
import root_menu.im.CreateGroupActivity;
import root_menu.im.GroupActivity;
import root_menu.im.GroupInfoActivity;
import root_menu.im.GroupInviteActivity;
import root_menu.im.GroupMemberActivity;
import root_menu.im.GroupRemoveMemberActivity;
import root_menu.view.AppView;
import root_menu.view.CheckSwitchButton;

/** Chat and groups; the other users act through the server stand-in (sendAs, callAs). */
public class ChatTest extends AppTest {

    /** The first non-null answer, waited for. */
    static <T> T await(String what, Callable<T> c) {
        // A one-slot array, because the lambda can assign only through an effectively final
        // holder. It keeps the value that made the condition true.
        Object[] found = new Object[1];
        waitFor(what, () -> (found[0] = c.call()) != null);
        // Unchecked cast; the caller's type decides `T`.
        return (T) found[0];
    }

    /** zhangsan logged in, with his friends and groups from the server. */
    static RootMenuActivity zhangsan() {
        RootMenuActivity main = login("13800000001", "123456");
        waitFor("friends and groups", () -> !Global.FriendsDataList.isEmpty() && !Global.GroupDataList.isEmpty());
        return main;
    }

    static Intent chatWith(Activity from, String target) {
        return new Intent(from, ChatingActivity.class).putExtra("target", target);
    }

    /** The item of the activity's list (a message, group or friend) with this text. */
    static Object item(Activity a, int listId, String text) {
        ListAdapter l = ((ListView) a.findViewById(listId)).getAdapter();
        for (int i = 0; i < l.getCount(); i++) {
            Object o = l.getItem(i);
            // Matches a message map by its `msg`, a group by its name and a friend by its display
            // name. Items of any other type compare with null and never match.
            if (text.equals(o instanceof Map ? ((Map) o).get("msg") : o instanceof Group ? ((Group) o).getgName() : o instanceof Friend ? ((Friend) o).getuName() : null)) {
                return o;
            }
        }
        // No item has this text; `await` keeps polling on null.
        return null;
    }

    static Map listed(Activity a, String text) {
        return await("'" + text + "' listed", () -> (Map) item(a, R.id.list_view, text));
    }

    /** Taps a friend's row in a chooser list. */
    static void pick(Activity a, String name) {
        ListView list = (ListView) a.findViewById(R.id.list);
        Object friend = item(a, R.id.list, name);
        // Looks up the position by identity in the `ListView`, whose positions can differ from the
        // adapter's when header rows are present. `getAsInt` throws when no row holds the friend.
        int i = IntStream.range(0, list.getCount()).filter(n -> list.getItemAtPosition(n) == friend).findFirst().getAsInt();
        // Builds the row view from the adapter and clicks it, as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The frame the server relayed, waited for. */
    static Map<String, Object> relayed(String from, String target, String msg) {
        // The first frame the server relayed with this sender, target and text; null until one
        // arrives.
        return await(from + " -> " + target + ": " + msg, () -> server.messages().stream().filter(m -> from.equals(m.get("from"))
                && target.equals(m.get("target")) && msg.equals(m.get("msg"))).findFirst().orElse(null));
    }

    @Test
    public void chat() {
        RootMenuActivity main = zhangsan();
        ActivityController<ChatingActivity> c = Robolectric.buildActivity(ChatingActivity.class, chatWith(main, "lisi")).setup();
        ((EditText) c.get().findViewById(R.id.content)).setText("你好李四");
        click(c.get(), R.id.send);
        Map<String, Object> sent = relayed("zhangsan", "lisi", "你好李四");
        // Waits until the first stored message of this chat has the same creation time as the
        // frame the server relayed.
        waitFor("130 re-keys the stored message", () -> sent.get("creationtime").equals(
                RW.getImMsgList(main, "9999", "lisi", "1").get(0).get("creationtime")));
        server.sendAs("lisi", 201, "zhangsan", "收到");
        listed(c.get(), "收到");

        // A message from a user whose chat is not open raises the unread badge on the tab to 1.
        server.sendAs("zhaoliu", 201, "zhangsan", "在吗");
        TextView sign = (TextView) main.findViewById(R.id.sign);
        waitFor("unread badge on tab 1", () -> sign.getVisibility() == View.VISIBLE && "1".equals(sign.getText().toString()));
        c.pause().stop();
        // Stopping the chat screen stores the launcher badge count: this 1 unread plus
        // `AppView.allCont`.
        assertEquals(1 + AppView.allCont, main.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("BadgerCont", -1));
        ChatingActivity zhaoliu = open(ChatingActivity.class, chatWith(main, "zhaoliu"));
        listed(zhaoliu, "在吗");
        // Opening the conversation clears the unread count and hides the tab badge.
        assertEquals(0, MsgAdapter.cont);
        assertEquals(View.GONE, sign.getVisibility());
        server.sendBytesAs("zhaoliu", 210, "zhangsan", "voice".getBytes());
        // The voice message is saved as a file holding the 5 bytes sent.
        assertEquals(5, new File(listed(zhaoliu, "[语音]").get("filepath") + "").length());
        // The status is stored as a double, so 210 compares as 210.0.
        assertEquals(210.0, RW.getImMsgList(main, "9999", "zhaoliu", "1").get(0).get("status"));

        ChatingActivity group = open(ChatingActivity.class, chatWith(main, "g1001"));
        ((EditText) group.findViewById(R.id.content)).setText("大家好");
        click(group, R.id.send);
        relayed("zhangsan", "g1001", "大家好");
        server.sendAs("zhaoliu", 202, "g1001", "好的");
        // In a group the sender's id is kept as `fromid`, separate from the group target.
        assertEquals("zhaoliu", listed(group, "好的").get("fromid"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.sendBytesAs("lisi", 203, "g1001", png.toByteArray());
        // A received picture is decoded into the image loader's memory cache, keyed by its file
        // path.
        assertNotNull(FNApplication.loaderimg.getBitmapFromMemory(listed(group, "[图片]").get("filepath") + ""));
        assertEquals(203.0, RW.getImMsgList(main, "9999", "g1001", "1").get(0).get("status"));
    }

    @Test
    public void offlineMessagesAndHistory() {
        // The user must be offline so that the server stores the 12 messages instead of relaying
        // them.
        waitFor("the last test's socket closed on the server", () -> !server.online("zhangsan"));
        for (int i = 1; i <= 12; i++) {
            server.sendAs("zhaoliu", 201, "zhangsan", "离线" + i);
        }
        RootMenuActivity main = zhangsan();
        click(main, R.id.msg);
        // The conversation row is tagged with the sender's id; it waits until its badge shows all
        // 12.
        View row = await("the conversation with its 12 unread", () -> {
            View r = main.getWindow().getDecorView().findViewWithTag("zhaoliu");
            return "12".equals(((TextView) r.findViewById(R.id.badge_number)).getText().toString()) ? r : null;
        });
        row.performClick();
        ChatingActivity chat = open(ChatingActivity.class, nextStarted(main));
        listed(chat, "离线12");
        // Only the newest messages show at first; the oldest ones, such as message 2, are not yet
        // listed.
        assertNull(item(chat, R.id.list_view, "离线2"));
        ListView list = (ListView) chat.findViewById(R.id.list_view);
        ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
        listed(chat, "离线1");
        // Reading the conversation marks it read, so the server's new-message query no longer
        // names the sender.
        waitFor("read on the server", () -> !server.callAs("zhangsan", "/mobile/im/queryNewMsg.do").contains("zhaoliu"));

        // offline news of a group the server no longer knows: its info comes without data
        List<String> urls = answered();
        // Hands message 93 straight to the app's handler with two offline notices for group g404.
        FNApplication.handler.obtainMessage(93, "{\"code\":200,\"data\":[{\"id\":\"g404\",\"status\":221,\"n\":1,\"creationtime\":\"2026-01-02 03:04:05\",\"msg\":\"\"},"
                + "{\"id\":\"g404\",\"status\":224,\"n\":1,\"creationtime\":\"2026-01-02 03:04:06\",\"msg\":\"\"}]}").sendToTarget();
        // The app asks the server for the group's info. With no data in the reply, the test then
        // passes only if handling it throws nothing during the short settle.
        waitFor("group info", () -> urls.toString().contains("gid=g404"));
        settle(300);
    }

    @Test
    public void groups() {
        RootMenuActivity main = zhangsan();
        click(main, R.id.address);
        click(main, R.id.quzu);
        GroupActivity groups = open(GroupActivity.class, nextStarted(main));
        assertNotNull(item(groups, R.id.list_view, "财务共享群"));
        click(main, R.id.right);
        // The popup's item opens the group-creation screen.
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.reply).performClick();
        CreateGroupActivity create = open(CreateGroupActivity.class, nextStarted(main));
        ((EditText) create.findViewById(R.id.gname)).setText("测试群");
        pick(create, "赵六");
        click(create, R.id.right);
        Intent chatIntent = nextStarted(create);
        // Creating the group opens its chat, and the new id is that intent's target.
        String gid = chatIntent.getStringExtra("target");
        // The server holds the owner first, then the picked friend.
        assertEquals("[zhangsan, zhaoliu]", "" + server.groupMembers(gid));
        relayed("zhangsan", gid, "张三邀请赵六、加入了群聊");
        await("listed", () -> item(groups, R.id.list_view, "测试群"));

        ChatingActivity chat = open(ChatingActivity.class, chatIntent);
        click(chat, R.id.right);
        GroupInfoActivity info = open(GroupInfoActivity.class, nextStarted(chat));
        waitFor("owner shown", () -> "张三".equals(((TextView) info.findViewById(R.id.master)).getText().toString()));
        click(info, R.id.group_name);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).setText("改名群");
        ShadowDialog.getLatestDialog().findViewById(R.id.chang).performClick();
        relayed("zhangsan", gid, "张三修改群组名称为改名群");
        await("renamed", () -> item(groups, R.id.list_view, "改名群"));
        find(info.getWindow().getDecorView(), CheckSwitchButton.class).performClick();
        // The switch shields the group; the server's group info then reports it as not enabled.
        waitFor("shielded", () -> server.callAs("zhangsan", "/mobile/im/getGroupInfo.do?gid=" + gid).contains("\"enabled\":false"));

        // Removes the unit of the second member so that the member list handles a member without
        // one.
        GroupInfoActivity.alldata.get(1).remove("orgName"); // a member with no unit
        click(info, R.id.count);
        GroupMemberActivity members = open(GroupMemberActivity.class, nextStarted(info));
        ViewGroup sections = (ViewGroup) members.findViewById(R.id.root_view);
        // Two sections in the member list; the search text then filters them down to one.
        assertEquals(2, sections.getChildCount());
        ((EditText) members.findViewById(R.id.search)).setText("赵");
        assertEquals(1, sections.getChildCount());

        cell(info, "jia0").performClick();
        GroupInviteActivity invite = open(GroupInviteActivity.class, nextStarted(info));
        pick(invite, "李四");
        click(invite, R.id.right);
        relayed("zhangsan", gid, "张三邀请李四、加入了群聊");
        assertEquals("[zhangsan, zhaoliu, lisi]", "" + server.groupMembers(gid));
        members(gid, "zhangsan,zhaoliu,lisi");
        // back in the chat, the group info again; two members of the same name: only the one picked is removed
        shadowOf(chat).receiveResult(new Intent(chat, GroupInfoActivity.class), Activity.RESULT_CANCELED, null);
        click(chat, R.id.right);
        GroupInfoActivity again = open(GroupInfoActivity.class, nextStarted(chat));
        waitFor("members", () -> cell(again, "jia1") != null);
        // Gives a second friend the same display name, so two group members share it. `pick` then
        // takes the first matching row.
        Global.FriendsDataList.stream().filter(f -> f.getId().equals("zhaoliu")).forEach(f -> ReflectionHelpers.setField(f, "uName", "李四"));
        cell(again, "jia1").performClick();
        GroupRemoveMemberActivity remove = open(GroupRemoveMemberActivity.class, nextStarted(again));
        pick(remove, "李四");
        click(remove, R.id.right);
        // The removal notice begins with the removed member's id, before the marker and the text.
        relayed("zhangsan", gid, "lisi,#@bl;张三将李四,移出了群聊");
        assertEquals("[zhangsan, zhaoliu]", "" + server.groupMembers(gid));
        members(gid, "zhangsan,zhaoliu");
        // a member whose id holds a friend's id does not make the friend a member
        remove = open(GroupRemoveMemberActivity.class, new Intent(info, GroupRemoveMemberActivity.class).putExtra("Group", new Group(gid, "zhangsan", "改名群", "zhangsan,lisi2", true)));
        assertEquals(0, ((ListView) remove.findViewById(R.id.list)).getCount());

        click(info, R.id.delete);
        relayed("zhangsan", gid, "张三解散了群:改名群");
        assertNull(server.groupMembers(gid));
        assertNull(item(groups, R.id.list_view, "改名群"));
        // Dissolving the group finishes the info screen with result code 3, as leaving one does
        // below.
        assertEquals(3, shadowOf(info).getResultCode());
    }

    /** Waits for the app's group list to give the group these members. */
    static void members(String gid, String members) {
        // Compares the whole comma-separated member string, so order matters.
        waitFor(gid + " with " + members, () -> Global.GroupDataList.stream().anyMatch(g -> g.getId().equals(gid) && g.getMembers().equals(members)));
    }

    /** A cell of the member grid: "jia0" invite, "jia1" remove. */
    static View cell(Activity info, String kind) {
        RecyclerView gv = (RecyclerView) info.findViewById(R.id.gv);
        // A cell's tag prints as a one-entry map. `getAsInt` throws when no child has the tag.
        return gv.getChildAt(IntStream.range(0, gv.getChildCount()).filter(i -> String.valueOf(gv.getChildAt(i).getTag()).equals("{uHeadImg=" + kind + "}")).findFirst().getAsInt());
    }

    /** Another member (lisi) makes the changes; the app follows the notices. */
    @Test
    public void membersFollowNotices() {
        RootMenuActivity main = zhangsan();
        String a = created("lisi", "甲群", "zhangsan");
        // 224 is the invitation notice; the app adds the group on receiving it.
        server.sendAs("lisi", 224, a, "李四邀请张三、加入了群聊");
        GroupActivity groups = open(GroupActivity.class, new Intent(main, GroupActivity.class));
        await("invited", () -> item(groups, R.id.list_view, "甲群"));
        // The rename happens on the server first, then the 225 notice makes the app refresh.
        server.callAs("lisi", "/mobile/im/updGroupName.do?uid=" + a + "&gname=乙群");
        server.sendAs("lisi", 225, a, "李四修改群组名称为乙群");
        await("renamed", () -> item(groups, R.id.list_view, "乙群"));

        ChatingActivity chat = open(ChatingActivity.class, chatWith(main, a));
        click(chat, R.id.right);
        GroupInfoActivity info = open(GroupInfoActivity.class, nextStarted(chat));
        // For a member who is not the owner, the delete button reads as leaving the group.
        TextView quit = await("members", () -> (TextView) info.findViewById(R.id.delete));
        assertEquals("退出群", quit.getText().toString());
        quit.performClick();
        relayed("zhangsan", a, "张三退出了群聊:乙群");
        assertEquals("[lisi]", "" + server.groupMembers(a));
        assertEquals(3, shadowOf(info).getResultCode());

        String b = created("lisi", "丙群", "zhangsan,zhaoliu");
        server.sendAs("lisi", 224, b, "李四邀请张三、赵六、加入了群聊");
        await("invited", () -> item(groups, R.id.list_view, "丙群"));
        ChatingActivity inB = open(ChatingActivity.class, chatWith(main, b));
        // The member is removed on the server and then told with a 221 notice. An open chat with
        // that group closes with a toast, and the group leaves the list.
        server.callAs("lisi", "/mobile/im/delGroupMember.do?uid=zhangsan&targetid=" + b + "&fromid=lisi");
        server.sendAs("lisi", 221, b, "zhangsan,#@bl;李四将张三,移出了群聊");
        waitFor("removed from the group", inB::isFinishing);
        assertEquals("您已不在该群中", ShadowToast.getTextOfLatestToast());
        assertNull(item(groups, R.id.list_view, "丙群"));
    }

    /** A group that user makes on the server's side (addGroup.do); its id. */
    static String created(String owner, String name, String members) {
        String json = server.callAs(owner, "/mobile/im/addGroup.do?gname=" + name + "&members=" + members + "&uid=" + owner);
        // The new group's id is `data.id` of the server's reply, turned into a string.
        return "" + ((Map) new Gson().fromJson(json, Map.class).get("data")).get("id");
    }
}
