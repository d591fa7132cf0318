package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;
import com.ralvevan.im.bean.Friend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
import root_menu.view.CheckSwitchButton;

/** J13 Chat and J14 Groups; the other users act through the server stand-in (sendAs, callAs). */
public class ChatTest extends AppTest {

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ChatingActivity chat(Activity from, String target) {
        return open(ChatingActivity.class, new Intent(from, ChatingActivity.class).putExtra("target", target));
    }

    /** The item of an activity's list whose text (message, group or friend name) is this, waited for. */
    static Object listed(final Activity a, final int listId, final String text) {
        final Object[] found = new Object[1];
        waitFor("'" + text + "' listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = item((ListView) a.findViewById(listId), text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    static Object item(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            Object t = o instanceof Map ? ((Map) o).get("msg") : o instanceof Group ? ((Group) o).getgName() : o instanceof Friend ? ((Friend) o).getuName() : null;
            if (text.equals(t)) {
                return o;
            }
        }
        return null;
    }

    /** Ticks a friend in a chooser list, as a tap on its row does. */
    static void pick(Activity a, String name) {
        ListView list = (ListView) a.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item(list, name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(name + " not in the list");
    }

    /** The rows stored for a conversation (im_msg), newest first. */
    static List<LinkedTreeMap<String, Object>> stored(String target) {
        return RW.getImMsgList(FNApplication.getContext(), "9999", target, "100");
    }

    /** The frame the server relayed, waited for. */
    static Map<String, Object> relayed(final String from, final String target, final String msg) {
        final Map[] found = new Map[1];
        waitFor(from + " -> " + target + ": " + msg, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, Object> m : server.messages()) {
                    if (from.equals(m.get("from")) && target.equals(m.get("target")) && msg.equals(m.get("msg"))) {
                        found[0] = m;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void chat() throws Exception {
        RootMenuActivity main = login("13800000001", "123456");
        ActivityController<ChatingActivity> c = Robolectric.buildActivity(ChatingActivity.class,
                new Intent(main, ChatingActivity.class).putExtra("target", "lisi")).setup();
        type(c.get(), R.id.content, "你好李四");
        click(c.get(), R.id.send);
        final Map<String, Object> sent = relayed("zhangsan", "lisi", "你好李四");
        waitFor("130 re-keys the stored message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.get("creationtime").equals(stored("lisi").get(0).get("creationtime"));
            }
        });
        server.sendAs("lisi", 201, "zhangsan", "收到");
        listed(c.get(), R.id.list_view, "收到");
        c.pause().stop().destroy();

        server.sendAs("lisi", 201, "zhangsan", "在吗");
        final TextView sign = (TextView) main.findViewById(R.id.sign);
        waitFor("unread badge on tab 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sign.getVisibility() == View.VISIBLE && "1".equals(sign.getText().toString());
            }
        });
        assertEquals(1, MsgAdapter.cont);
        ChatingActivity again = chat(main, "lisi");
        listed(again, R.id.list_view, "在吗");
        assertEquals(0, MsgAdapter.cont);
        assertEquals(View.GONE, sign.getVisibility());
        server.sendBytesAs("lisi", 210, "zhangsan", "voice".getBytes());
        Map voice = (Map) listed(again, R.id.list_view, "[语音]");
        assertTrue(new File(voice.get("filepath") + "").length() == 5);
        assertEquals(4, stored("lisi").size());

        ChatingActivity group = chat(main, "g1001");
        type(group, R.id.content, "大家好");
        click(group, R.id.send);
        relayed("zhangsan", "g1001", "大家好");
        server.sendAs("zhaoliu", 202, "g1001", "好的");
        assertEquals("zhaoliu", ((Map) listed(group, R.id.list_view, "好的")).get("fromid"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.sendBytesAs("lisi", 203, "g1001", png.toByteArray());
        Map image = (Map) listed(group, R.id.list_view, "[图片]");
        assertTrue(FNApplication.loaderimg.getBitmapFromMemory(image.get("filepath") + "") != null);
        assertEquals(203.0, stored("g1001").get(0).get("status"));
    }

    @Test
    public void offlineMessagesAndHistory() {
        for (int i = 1; i <= 12; i++) {
            server.sendAs("zhaoliu", 201, "zhangsan", "离线" + i);
        }
        final RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.msg);
        waitFor("the conversation with its 12 unread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = main.getWindow().getDecorView().findViewWithTag("zhaoliu");
                return "12".equals(((TextView) row.findViewById(R.id.badge_number)).getText().toString());
            }
        });
        main.getWindow().getDecorView().findViewWithTag("zhaoliu").performClick();
        ChatingActivity chat = open(ChatingActivity.class, nextStarted(main));
        listed(chat, R.id.list_view, "离线12");
        ListView list = (ListView) chat.findViewById(R.id.list_view);
        assertNull(item(list, "离线2"));
        ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
        listed(chat, R.id.list_view, "离线1");
        waitFor("read on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.callAs("zhangsan", "/mobile/im/queryNewMsg.do").contains("zhaoliu");
            }
        });
    }

    @Test
    public void groups() {
        final RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.address);
        settle(200);
        click(main, R.id.quzu);
        GroupActivity groups = open(GroupActivity.class, nextStarted(main));
        listed(groups, R.id.list_view, "财务共享群");
        CreateGroupActivity create = open(CreateGroupActivity.class, new Intent(main, CreateGroupActivity.class));
        type(create, R.id.gname, "测试群");
        pick(create, "李四");
        click(create, R.id.right);
        Intent chatIntent = nextStarted(create);
        final String gid = chatIntent.getStringExtra("target");
        assertEquals("[zhangsan, lisi]", "" + server.groupMembers(gid));
        relayed("zhangsan", gid, "张三邀请李四、加入了群聊");
        listed(groups, R.id.list_view, "测试群");

        ChatingActivity chat = open(ChatingActivity.class, chatIntent);
        click(chat, R.id.right);
        final GroupInfoActivity info = open(GroupInfoActivity.class, nextStarted(chat));
        waitFor("members", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.findViewById(R.id.master) != null && "张三".equals(((TextView) info.findViewById(R.id.master)).getText().toString());
            }
        });
        click(info, R.id.group_name);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).setText("改名群");
        ShadowDialog.getLatestDialog().findViewById(R.id.chang).performClick();
        relayed("zhangsan", gid, "张三修改群组名称为改名群");
        listed(groups, R.id.list_view, "改名群");
        find(info.getWindow().getDecorView(), CheckSwitchButton.class).performClick();
        waitFor("shielded on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.callAs("zhangsan", "/mobile/im/getGroupInfo.do?gid=" + gid).contains("\"enabled\":false");
            }
        });

        click(info, R.id.count);
        GroupMemberActivity members = open(GroupMemberActivity.class, nextStarted(info));
        ((EditText) members.findViewById(R.id.search)).setText("李");
        assertEquals(1, ((ViewGroup) members.findViewById(R.id.root_view)).getChildCount());

        cell(info, "jia0").performClick();
        GroupInviteActivity invite = open(GroupInviteActivity.class, nextStarted(info));
        pick(invite, "赵六");
        click(invite, R.id.right);
        relayed("zhangsan", gid, "张三邀请赵六、加入了群聊");
        assertEquals("[zhangsan, lisi, zhaoliu]", "" + server.groupMembers(gid));
        cell(info, "jia1").performClick();
        GroupRemoveMemberActivity remove = open(GroupRemoveMemberActivity.class, nextStarted(info));
        pick(remove, "李四");
        click(remove, R.id.right);
        relayed("zhangsan", gid, "lisi,#@bl;张三将李四,移出了群聊");
        assertEquals("[zhangsan, zhaoliu]", "" + server.groupMembers(gid));

        click(info, R.id.delete);
        relayed("zhangsan", gid, "张三解散了群:改名群");
        assertNull(server.groupMembers(gid));
        for (Group g : Global.GroupDataList) System.out.println("DBG list " + g.getId() + " " + g.getgName());
        System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast() + " finishing=" + info.isFinishing());
        settle(1000);
        for (Group g : Global.GroupDataList) System.out.println("DBG list2 " + g.getId() + " " + g.getgName());
        assertNull(item((ListView) groups.findViewById(R.id.list_view), "改名群"));
        assertEquals(3, shadowOf(info).getResultCode());
    }

    /** A cell of the member grid: "jia0" invite, "jia1" remove. */
    static View cell(Activity info, String kind) {
        RecyclerView gv = (RecyclerView) info.findViewById(R.id.gv);
        for (int i = 0; i < gv.getChildCount(); i++) {
            Object tag = gv.getChildAt(i).getTag();
            if (tag instanceof Map && kind.equals(((Map) tag).get("uHeadImg"))) {
                return gv.getChildAt(i);
            }
        }
        throw new AssertionError(kind);
    }

    /** Another member (lisi) makes the changes; the app follows the notices. */
    @Test
    public void membersFollowNotices() {
        RootMenuActivity main = login("13800000001", "123456");
        final String a = created("lisi", "甲群", "zhangsan");
        server.sendAs("lisi", 224, a, "李四邀请张三、加入了群聊");
        GroupActivity groups = open(GroupActivity.class, new Intent(main, GroupActivity.class));
        listed(groups, R.id.list_view, "甲群");
        server.callAs("lisi", "/mobile/im/updGroupName.do?uid=" + a + "&gname=乙群");
        server.sendAs("lisi", 225, a, "李四修改群组名称为乙群");
        listed(groups, R.id.list_view, "乙群");

        ChatingActivity chat = open(ChatingActivity.class, new Intent(main, ChatingActivity.class).putExtra("target", a));
        click(chat, R.id.right);
        GroupInfoActivity info = open(GroupInfoActivity.class, nextStarted(chat));
        assertEquals("退出群", ((TextView) info.findViewById(R.id.delete)).getText().toString());
        click(info, R.id.delete);
        relayed("zhangsan", a, "张三退出了群聊:乙群");
        assertEquals("[lisi]", "" + server.groupMembers(a));
        assertEquals(3, shadowOf(info).getResultCode());

        String b = created("lisi", "丙群", "zhangsan,zhaoliu");
        server.sendAs("lisi", 224, b, "李四邀请张三、赵六、加入了群聊");
        listed(groups, R.id.list_view, "丙群");
        final ChatingActivity inB = open(ChatingActivity.class, new Intent(main, ChatingActivity.class).putExtra("target", b));
        server.callAs("lisi", "/mobile/im/delGroupMember.do?uid=zhangsan&targetid=" + b + "&fromid=lisi");
        server.sendAs("lisi", 221, b, "zhangsan,#@bl;李四将张三,移出了群聊");
        waitFor("removed from the group", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inB.isFinishing();
            }
        });
        assertEquals("您已不在该群中", ShadowToast.getTextOfLatestToast());
        assertNull(item((ListView) groups.findViewById(R.id.list_view), "丙群"));
    }

    /** A group the user makes on the server's side (addGroup.do); its id. */
    static String created(String owner, String name, String members) {
        String json = server.callAs(owner, "/mobile/im/addGroup.do?gname=" + name + "&members=" + members + "&uid=" + owner);
        return "" + ((Map) new Gson().fromJson(json, Map.class).get("data")).get("id");
    }
}
