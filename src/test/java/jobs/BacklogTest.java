/*
 * Walks the backlog screens end to end against the local server: the pending and done lists, a
 * bill, approval, rejection, hand-on and approval history. Each screen is built from the intent
 * the previous one started, results are handed back with returnResult, and the app's views are
 * compared with the server's task lists through count, row and line. items lays a list out on a
 * tall fixed area so every row exists as a child view, and swipe sends raw touch events for
 * pull-to-refresh and load-more. Two tests point Global.mapUrl entries elsewhere and restore them
 * in finally, so later tests see the original addresses.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.newfn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.backlog.ApprovalActivity;
import app.backlog.BillInfoBean;
import app.backlog.DaibanChildActivity;
import app.backlog.DaibanZuye;
import app.backlog.Details;
import app.backlog.NextNodeActivity;
import app.backlog.NextStaffActivity;
import app.backlog.RejectActivity;
import app.backlog.TaskBean;
import app.backlog.ZipaiActivity;
import constant.Global;
import root_menu.RootMenuActivity;
import root_menu.view.AppView;
import web.Browser.X5Browser;

/** Backlog. */
public class BacklogTest extends AppTest {

    @Test
    public void backlog() {
        // sendTask returns the new task's pk_taskuser, which row matches against each row's
        // TaskBean.
        String pk = server.sendTask("B2024001", "zhangsan");
        ActivityController<DaibanZuye> c = openBacklog();
        DaibanZuye list = c.get();
        row(list, pk).performClick();
        DaibanChildActivity bill = shown(Robolectric.buildActivity(DaibanChildActivity.class, nextStarted(list)).setup().get());
        // A pending bill shows the action bar; the same bill opened from the done list later must
        // hide it.
        assertEquals(View.VISIBLE, bill.findViewById(R.id.action).getVisibility());
        assertNotNull(line(bill.findViewById(R.id.details), "报销人:  李四"));
        // a body line opens its detail pages; paging past the last one closes them
        line(bill.findViewById(R.id.details), "明细2").performClick();
        Details pages = Robolectric.buildActivity(Details.class, nextStarted(bill)).setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.viewpager);
        // Pages count from 0, so the second body line opens the pager on index 1.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(line(pager, "金额:  1,480.00"));
        pager.setCurrentItem(2, false);
        assertTrue(pages.isFinishing());

        ((EditText) bill.findViewById(R.id.note)).setText("同意出差报销");
        click(bill, R.id.agree);
        waitFor("the approval", bill::isFinishing);
        assertEquals("办理成功", ShadowToast.getTextOfLatestToast());
        // Cycling the list through pause, stop, restart and resume acts as returning to it; its
        // reload must drop the approved task.
        c.pause().stop().restart().start().resume();
        waitFor("the task to leave the pending list", () -> row(list, pk) == null);
        // Tys switches to the done list, where the approved task must now appear.
        list.findViewById(R.id.Tys).performClick();
        waitFor("the done list", () -> row(list, pk) != null);
        row(list, pk).performClick();
        bill = shown(Robolectric.buildActivity(DaibanChildActivity.class, nextStarted(list)).setup().get());
        assertEquals(View.GONE, bill.findViewById(R.id.action).getVisibility());
        click(bill, R.id.right);
        ApprovalActivity his = Robolectric.buildActivity(ApprovalActivity.class, nextStarted(bill)).setup().get();
        ViewGroup steps = (ViewGroup) his.findViewById(R.id.tabcontent);
        // History steps come from the server, so this waits for the note typed above to show as an
        // approval step.
        waitFor("the new step", () -> line(steps, "批准:同意出差报销") != null);
        // each step shows its person's avatar once fetched
        Drawable dflt = his.getResources().getDrawable(R.drawable.women);
        // Two levels up from the step's text is the row that holds that step's userName view.
        TextView me = (TextView) ((View) line(steps, "批准:同意出差报销").getParent().getParent()).findViewById(R.id.userName);
        assertEquals("张三", me.getText().toString());
        // A different constant state means the drawable is no longer the default women resource,
        // so the fetched avatar has replaced it.
        waitFor("the avatar", () -> me.getCompoundDrawables()[1].getConstantState() != dflt.getConstantState());
    }

    @Test
    public void countFilterRefreshAndMore() {
        // Eleven extra tasks make the list longer than one page of 10, so load-more has rows to
        // fetch.
        for (int i = 0; i < 11; i++) {
            server.sendTask("B2024002", "zhangsan");
        }
        ActivityController<DaibanZuye> c = openBacklog();
        DaibanZuye list = c.get();
        RecyclerView lv = (RecyclerView) list.findViewById(R.id.listView);
        TextView pending = (TextView) list.findViewById(R.id.T);
        int n = server.tasks("zhangsan", "T").size();
        waitFor("the count", () -> pending.getText().toString().equals("待办事项(" + n + ")"));
        // The first page holds 10 rows; dragging up from y 400 to 100 asks for the next, after
        // which the list holds min(20, n) rows, for example 13 when n is 13.
        assertEquals(10, items(lv).size());
        swipe(lv, 400, 100);
        waitFor("more rows", () -> items(lv).size() == Math.min(20, n));
        // pull to refresh shows what came meanwhile
        String pk = server.sendTask("B2024002", "zhangsan");
        // Dragging down from y 100 to 600 refreshes from the top, so both the new row and the
        // count n + 1 must show.
        swipe(lv, 100, 600);
        waitFor("the new task", () -> row(list, pk) != null && pending.getText().toString().equals("待办事项(" + (n + 1) + ")"));
        // the type filter
        click(list, R.id.right);
        // The filter menu is a popup window, reached through the application shadow's latest
        // popup.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        line(menu, "OA审批").performClick();
        int oaCount = count("zhangsan", "asCode", "OA");
        // Filtering starts again from the first page, so min(10, oaCount) rows show while the
        // header counts all oaCount; every shown row's tag must then be an OA task.
        waitFor("OA tasks only", () -> items(lv).size() == Math.min(10, oaCount) && pending.getText().toString().equals("待办事项(" + oaCount + ")"));
        for (View v : items(lv)) {
            assertEquals("OA", ((TaskBean) v.getTag()).getAsCode());
        }
        // a task with a web address opens in the browser
        row(list, "TU003").performClick();
        Intent web = nextStarted(list);
        assertEquals(X5Browser.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/pages/app/view.html?id=leave&NativeHead=0", web.getStringExtra("weburl"));
        assertEquals("0", web.getStringExtra("NativeHead"));
        // a list reply with an error code ends the pull and keeps the rows
        String tasks = Global.mapUrl.get("getTaskList.do");
        // The list request is sent to the bill-info address, whose reply the list takes as an
        // error; refreshing must turn true at once and back to false, with the filtered rows
        // untouched.
        Global.mapUrl.put("getTaskList.do", Global.mapUrl.get("getBillInfo.do"));
        try {
            swipe(lv, 100, 600);
            assertTrue(ReflectionHelpers.getField(lv, "refreshing"));
            waitFor("the pull to end", () -> !(boolean) ReflectionHelpers.getField(lv, "refreshing"));
            assertEquals(Math.min(10, oaCount), items(lv).size());
        } finally {
            // Restored in finally so a failed assertion does not leave later tests on the wrong
            // address.
            Global.mapUrl.put("getTaskList.do", tasks);
        }
    }

    @Test
    public void rejectToPickedNode() {
        login("13800000001", "123456");
        DaibanChildActivity bill = openBill(server.sendTask("B2024002", "zhangsan"));
        click(bill, R.id.reject);
        Intent pick = nextStarted(bill);
        RejectActivity r = Robolectric.buildActivity(RejectActivity.class, pick).setup().get();
        ViewGroup nodes = (ViewGroup) r.findViewById(R.id.tabcontent);
        // For this bill the server offers exactly one node to reject to.
        waitFor("the nodes", () -> nodes.getChildCount() == 1);
        click(r, R.id.right);
        // Confirming with no node picked shows a toast and keeps the screen open.
        assertEquals("请至少选择一个驳回对象", ShadowToast.getTextOfLatestToast());
        assertFalse(r.isFinishing());
        ((View) line(nodes, "制单").getParent()).performClick();
        click(r, R.id.right);
        // Counted before the result reaches the bill, which then sends the rejection and finishes;
        // afterwards that user must have one more pending task for this bill.
        int drafts = count("zhouba", "billPk", "B2024002");
        returnResult(bill, pick, r);
        waitFor("the rejection", bill::isFinishing);
        // The server's flow history must record the rejection as a step by 张三.
        assertTrue(server.flowHistory("B2024002").toString().contains("userName=张三, nodeName=驳回"));
        assertEquals(drafts + 1, count("zhouba", "billPk", "B2024002"));
    }

    @Test
    public void handOnToPickedPeople() {
        login("13800000001", "123456");
        DaibanChildActivity bill = openBill(server.sendTask("B2024001", "zhangsan"));
        click(bill, R.id.assign);
        Intent assign = nextStarted(bill);
        ZipaiActivity z = Robolectric.buildActivity(ZipaiActivity.class, assign).setup().get();
        click(z, R.id.confirm);
        // Confirming before anyone is picked is refused with a toast.
        assertEquals("未选择流程办理人员", ShadowToast.getTextOfLatestToast());
        click(z, R.id.next_node);
        Intent nodeIntent = nextStarted(z);
        NextNodeActivity node = Robolectric.buildActivity(NextNodeActivity.class, nodeIntent).setup().get();
        // The first offered node is picked; its name must come back into the next_node field.
        items(node.findViewById(R.id.list_view)).get(0).performClick();
        returnResult(z, nodeIntent, node);
        assertEquals("财务审核", ((TextView) z.findViewById(R.id.next_node)).getText().toString());
        click(z, R.id.next_staff);
        Intent staffIntent = nextStarted(z);
        NextStaffActivity staff = Robolectric.buildActivity(NextStaffActivity.class, staffIntent).setup().get();
        ((View) line(staff.findViewById(R.id.list_view), "赵六").getParent()).performClick();
        click(staff, R.id.right);
        returnResult(z, staffIntent, staff);
        assertEquals("赵六", ((TextView) z.findViewById(R.id.next_staff)).getText().toString());
        // Both counts are taken before confirming: the hand-on must add a pending task only for
        // the picked person and leave the other user's count as it was.
        int zhaoliu = count("zhaoliu", "billPk", "B2024001"), zhouba = count("zhouba", "billPk", "B2024001");
        click(z, R.id.confirm);
        returnResult(bill, assign, z);
        waitFor("the hand-on", bill::isFinishing);
        assertEquals(zhaoliu + 1, count("zhaoliu", "billPk", "B2024001"));
        assertEquals(zhouba, count("zhouba", "billPk", "B2024001"));
    }

    @Test
    public void historyAndNodesWithoutNetwork() {
        // Both addresses are saved so finally can put them back for later tests.
        String his = Global.mapUrl.get("getFlowHis.do"), nodes = Global.mapUrl.get("getRejectNodes.do");
        // The bill and task the screens read from their intent are built directly, without going
        // through the list.
        BillInfoBean b = new Gson().fromJson("{asCode:'OA',billType:'FYBX',billPk:'B2024001',pk_task:'T2024001',pk_group:'org1'}", BillInfoBean.class);
        Intent i = new Intent().putExtra("billInfoBean", b).putExtra("pk_taskuser", "TU001");
        try {
            // nothing listens there
            Global.mapUrl.put("getFlowHis.do", "http://127.0.0.1:1/?%s%s%s");
            Global.mapUrl.put("getRejectNodes.do", "http://127.0.0.1:1/?[1][2][3][4]");
            Robolectric.buildActivity(ApprovalActivity.class, i).setup();
            Robolectric.buildActivity(RejectActivity.class, i).setup();
            // Only the reject screen's failure toast is awaited; the history screen is built
            // against the same closed port with no assertion of its own.
            waitFor("the refusal", () -> "获取驳回节点列表失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Global.mapUrl.put("getFlowHis.do", his);
            Global.mapUrl.put("getRejectNodes.do", nodes);
        }
    }

    /** Logs in as zhangsan and opens the backlog from its tile on the apps page; waits for the pending list. */
    static ActivityController<DaibanZuye> openBacklog() {
        RootMenuActivity main = login("13800000001", "123456");
        AppView page = find(main.getWindow().getDecorView(), AppView.class);
        // Searches each RecyclerView child of the apps page for the tile whose tag map has
        // nativeName "daiban" and clicks it; other children count as having no tiles.
        for (int i = 0; i < page.getChildCount(); i++) {
            for (View tile : page.getChildAt(i) instanceof RecyclerView ? items(page.getChildAt(i)) : new ArrayList<View>()) {
                if ("daiban".equals(((Map<?, ?>) tile.getTag()).get("nativeName"))) {
                    tile.performClick();
                }
            }
        }
        ActivityController<DaibanZuye> c = Robolectric.buildActivity(DaibanZuye.class, nextStarted(main)).setup();
        // items lays the list out, so this waits until at least one row exists.
        waitFor("the pending list", () -> !items(c.get().findViewById(R.id.listView)).isEmpty());
        return c;
    }

    /** Opens the pending task's bill as a row tap opens it, and waits for the bill. */
    static DaibanChildActivity openBill(String pk) {
        // The TaskBean is made from the server's pending record with that pk by a Gson round trip;
        // if none matches, task stays null and the intent carries null.
        TaskBean task = null;
        for (Map<String, Object> t : server.tasks("zhangsan", "T")) {
            if (pk.equals(t.get("pk_taskuser"))) {
                task = new Gson().fromJson(new Gson().toJson(t), TaskBean.class);
            }
        }
        Intent i = new Intent().putExtra("isBccklog", true).putExtra("TaskBean", task);
        return shown(Robolectric.buildActivity(DaibanChildActivity.class, i).setup().get());
    }

    /** The bill screen once it shows the bill. */
    static DaibanChildActivity shown(DaibanChildActivity bill) {
        // The bill counts as shown once details has any child.
        waitFor("the bill", () -> ((ViewGroup) bill.findViewById(R.id.details)).getChildCount() > 0);
        return bill;
    }

    /** Hands the finished screen's result to the screen that started it for a result. */
    static void returnResult(Activity to, Intent request, Activity from) {
        // The screen must have finished, so its result code and intent are set before they are
        // handed to the starter's onActivityResult for that request.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The user's pending tasks with that value under that key. */
    static int count(String user, String key, String value) {
        // Counts the user's pending ("T") tasks whose value under key equals value; a record
        // without that key does not count.
        int n = 0;
        for (Map<String, Object> t : server.tasks(user, "T")) {
            n += value.equals(t.get(key)) ? 1 : 0;
        }
        return n;
    }

    /** The row views of a list (not its own header and footer), all laid out on a tall list. */
    static List<View> items(View list) {
        // Measures and lays the list out at exactly 1080 by 20000 px so a recycling list creates
        // every row; TextView children are taken as header or footer and skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            if (!(((ViewGroup) list).getChildAt(i) instanceof TextView)) {
                out.add(((ViewGroup) list).getChildAt(i));
            }
        }
        return out;
    }

    /** The backlog row of that task, null if the list does not show it. */
    static View row(DaibanZuye list, String pk) {
        for (View v : items(list.findViewById(R.id.listView))) {
            // Each row's tag must be its TaskBean, or the cast fails.
            if (pk.equals(((TaskBean) v.getTag()).getPk_taskuser())) {
                return v;
            }
        }
        return null;
    }

    /** The first TextView under root whose text contains that text. */
    static TextView line(View root, String text) {
        // Matches on contains, not equality, so a line holding more than the given text still
        // matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = line(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger moving over the list from fromY to toY. */
    static void swipe(View list, float fromY, float toY) {
        // Down, move and up share one down time and are 10 ms apart at x 100; fromY below toY
        // drags down for refresh, above drags up for more rows.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
