/*
 * Robolectric tests that walk the contacts tab as a logged-in user: the organization tree down to
 * a department's people, calling and opening person cards from rows, filtering a person list, the
 * friends list with its letter sidebar, the person card's dial, mail, resume and copy-to-phone
 * actions, and adding and deleting a friend through socket frames the test server relays. Each
 * test starts with login and reaches each screen through nextStarted and open, so a screen is
 * built only after the previous one has asked for it. The static helpers at the end wait for list
 * rows, read row and breadcrumb texts, click rows and find the last relayed frame of a status.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fn.FNApplication;
import com.newfn.R;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import app.view.MyLetterListView;
import bean.Colleagues;
import constant.Global;
import root_menu.RootMenuActivity;
import root_menu.TongShiChildActivity;
import root_menu.im.ChatingActivity;
import root_menu.im.FriendImgActivity;
import root_menu.im.LianXiRenActivity;
import root_menu.im.SendFriendRequestActivity;
import root_menu.im.TongShiActivity;
import root_menu.zone_view.Zone;
import root_menu.zone_view.ZoneListView;
import web.Browser.X5Browser;

/** Colleagues directory and friends. */
public class ContactsTest extends AppTest {

    @Test
    public void colleaguesDirectory() {
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.address);
        click(main, R.id.group);
        TongShiActivity orgs = open(TongShiActivity.class, nextStarted(main));
        // Row 0 is the list's header, so the first organization sits at position 1. rows waits
        // until three rows are laid out, since getChildAt returns null for a row that is not
        // attached yet.
        ListView list = rows((ListView) orgs.findViewById(R.id.list_view), 3);
        assertEquals("星河股份", text(list, 1));
        clickRow(list, 2);
        // The node with no people answers with a toast, and waitFor polls until that toast is the
        // latest one.
        waitFor("no one in 星河物流", () -> "当前结点没有人".equals(ShadowToast.getTextOfLatestToast()));
        clickRow(list, 1);
        TongShiChildActivity child = open(TongShiChildActivity.class, nextStarted(orgs));
        // texts joins the breadcrumb's TextViews with no separator, so the expected string is
        // exactly what the views show, here two levels.
        assertEquals("星河集团 > 星河股份", texts((ViewGroup) child.findViewById(R.id.nabi)));
        ListView depts = rows((ListView) child.findViewById(R.id.list_view), 2);
        // A department row shows its name followed by its head count in parentheses.
        assertEquals("财务部(1)", text(depts, 0));
        clickRow(depts, 0);
        // The starting intent is kept because receiveResult needs it later to hand
        // LianXiRenActivity's result back to the child screen.
        Intent toPeople = nextStarted(child);
        LianXiRenActivity people = open(LianXiRenActivity.class, toPeople);
        assertEquals("星河集团 > 星河股份 > 财务部", texts((ViewGroup) people.findViewById(R.id.nabi)));
        ListView ls = rows((ListView) people.findViewById(R.id.lsComposer), 2);
        // Child index 1 is the first person after the header.
        ls.getChildAt(1).findViewById(R.id.phone).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("您确定要拨打赵六的电话？", ((TextView) d.findViewById(R.id.content)).getText().toString());
        // In this dialog the button with id delete is the confirming one: pressing it starts the
        // dial intent asserted next.
        d.findViewById(R.id.delete).performClick();
        assertEquals("tel://13800000004", shadowOf(people).getNextStartedActivity().getDataString());
        clickRow(ls, 1);
        FriendImgActivity card = open(FriendImgActivity.class, nextStarted(people));
        assertEquals("好友信息", ((TextView) card.findViewById(R.id.medi)).getText().toString());
        // a chat from the list comes back to the same level
        ls.getChildAt(1).findViewById(R.id.message).performClick();
        // The shadow does not pass a finished screen's result to its caller, so the test delivers
        // the result code by hand; with no data the child stays at its own level.
        shadowOf(child).receiveResult(toPeople, shadowOf(people).getResultCode(), null);
        assertEquals("星河集团 > 星河股份", texts((ViewGroup) child.findViewById(R.id.nabi)));
        // back up the breadcrumb to the group
        ((ViewGroup) people.findViewById(R.id.nabi)).getChildAt(0).performClick();
        // Clicking the first crumb finishes the person list at once.
        assertTrue(people.isFinishing());
        // This time the result intent is passed on too, and with it the child moves back to the
        // level of the first crumb.
        shadowOf(child).receiveResult(toPeople, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
        assertEquals("星河集团", texts((ViewGroup) child.findViewById(R.id.nabi)));
        // At the group level the same list refills, three rows with the header counted.
        rows(depts, 3);
        assertEquals("星河集团", text(depts, 0));
        depts.getChildAt(0).findViewById(R.id.btn).performClick();
        // settle(100) lets posted work run after the top row's button is pressed; afterwards only
        // one row is left in the adapter.
        settle(100);
        assertEquals(1, depts.getAdapter().getCount());
    }

    @Test
    public void unitColleaguesAndFilter() {
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.address);
        click(main, R.id.tongshi);
        TongShiActivity unit = open(TongShiActivity.class, nextStarted(main));
        ListView list = rows((ListView) unit.findViewById(R.id.list_view), 4);
        // The three department rows, each with its head count, joined in list order.
        assertEquals("总经理办公室(2)行政科(1)人力资源部(2)", text(list, 1) + text(list, 2) + text(list, 3));
        list.getChildAt(1).findViewById(R.id.btn).performClick();
        // getCount() includes the header row, hence the minus one: the first press of row 1's
        // button leaves two data rows and the second press brings the third back.
        assertEquals(2, list.getAdapter().getCount() - 1);
        list.getChildAt(1).findViewById(R.id.btn).performClick();
        assertEquals(3, list.getAdapter().getCount() - 1);
        clickRow(list, 3);
        LianXiRenActivity people = open(LianXiRenActivity.class, nextStarted(unit));
        ListView ls = rows((ListView) people.findViewById(R.id.lsComposer), 3);
        ((TextView) people.findViewById(R.id.filter_search)).setText("孙");
        // Typing into the search field filters the person list with no wait: one match remains, at
        // position 1 after the header.
        assertEquals(1, ls.getCount() - 1);
        assertEquals("孙七", ((Colleagues) ls.getItemAtPosition(1)).getName());
        ((TextView) people.findViewById(R.id.filter_search)).setText("");
        // Clearing the field restores the unfiltered list of two people.
        assertEquals(2, ls.getCount() - 1);
    }

    @Test
    public void friends() {
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.address);
        View page = main.getWindow().getDecorView();
        // Position 0 is the list header; positions 1 and 2 are the two friends.
        ZoneListView zl = rows(find(page, ZoneListView.class), 3);
        // shown prefixes the section letter when the row's header is visible, so each of these
        // rows opens its own letter section.
        assertEquals("L李四", shown(zl.getChildAt(1)));
        assertEquals("Z赵六", shown(zl.getChildAt(2)));
        MyLetterListView bar = find(page, MyLetterListView.class);
        // the host measures text as 0 px tall: rows as a device draws them; the finger on the third (@, L, Z)
        ReflectionHelpers.setField(bar, "singleHeight", 40);
        // With 40-px rows, the touch at y = 100 lies in the 80–120 band, the third letter, and the
        // list should jump to that letter's row at position 2.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 100, 0));
        settle(200);
        assertEquals(2, zl.getSelectedItemPosition());
        // call from the row
        zl.getChildAt(1).findViewById(R.id.phone).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("您确定要拨打李四的电话？", ((TextView) d.findViewById(R.id.content)).getText().toString());
        d.findViewById(R.id.delete).performClick();
        assertEquals("tel:13800000002", shadowOf(main).getNextStartedActivity().getDataString());
        // the person card
        clickRow(zl, 1);
        final FriendImgActivity card = open(FriendImgActivity.class, nextStarted(main));
        // Both the card's e-mail line and the loaded mailbox list are awaited, since the mail
        // button is pressed below.
        waitFor("card details", () -> ((TextView) card.findViewById(R.id.email)).length() > 0 && FNApplication.MailInfo != null);
        click(card, R.id.call);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        // Action and data are compared as one string so a failing run shows both.
        assertEquals(Intent.ACTION_DIAL + " tel:13800000002", dial.getAction() + " " + dial.getDataString());
        click(card, R.id.send_mail);
        // The mail button hands the friend's address to the next screen in the Recipients extra.
        assertEquals("lisi@corp-group.example", shadowOf(card).getNextStartedActivity().getStringExtra("Recipients"));
        click(card, R.id.register);
        Intent resume = shadowOf(card).getNextStartedActivity();
        // The resume button opens the in-app browser at a URL carrying a pk_psndoc parameter.
        assertTrue(resume.getComponent().getClassName().equals(X5Browser.class.getName()) && resume.getStringExtra("weburl").contains("pk_psndoc="));
        RoboCursor none = new RoboCursor();
        none.setResults(new Object[0][]);
        // An empty cursor for raw_contacts makes the phone's contact store look empty to the
        // card's sync.
        shadowOf(card.getContentResolver()).setCursor(Uri.parse("content://com.android.contacts/raw_contacts"), none);
        click(card, R.id.tongbu);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(card.getContentResolver()).getInsertStatements();
        // Count and the phone number of the third insert, index 2, are joined so one assertion
        // checks both: five inserts in all.
        assertEquals("5 13800000002", rows.size() + " " + rows.get(2).getContentValues().getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        click(card, R.id.icon);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // a friend without a phone number: a toast, no chat
        View phone = new View(main);
        // The handler reads the friend from the view's tag; a tag with nothing after its comma
        // stands for a friend with no number.
        phone.setId(R.id.phone);
        phone.setTag("王某,");
        main.onClick(phone);
        assertEquals("当前用户没有手机号", ShadowToast.getTextOfLatestToast());
        // Nothing is started, so no chat screen opens.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // a row rebound to a friend with no picture before the last one's picture arrives
        ListAdapter za = ((HeaderViewListAdapter) zl.getAdapter()).getWrappedAdapter();
        // Building row 0 sets off that friend's picture load into this view.
        View row = za.getView(0, null, zl);
        ((Zone) za.getItem(1)).data0 = "";
        // The same view is reused for friend 1, whose picture field has just been cleared.
        za.getView(1, row, zl);
        settle(500);
        // Comparing constant states checks the drawable's source, not the instance: after
        // settle(500) the reused row must still show the default picture, so the late load for
        // friend 0 must not land in it.
        assertEquals(main.getDrawable(R.drawable.women).getConstantState(), ((ImageView) row.findViewById(R.id.avatar)).getDrawable().getConstantState());
    }

    @Test
    public void addAndDeleteFriend() {
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.address);
        final ZoneListView zl = find(main.getWindow().getDecorView(), ZoneListView.class);
        // The person list is opened straight from an intent whose URL is the getPsnList.do
        // template filled with a department code by String.format.
        Intent toPeople = new Intent(main, LianXiRenActivity.class).putExtra("name", "信息中心")
                .putExtra("url", String.format(Global.mapUrl.get("getPsnList.do"), "d202"));
        LianXiRenActivity people = open(LianXiRenActivity.class, toPeople);
        clickRow(rows((ListView) people.findViewById(R.id.lsComposer), 2), 1);
        FriendImgActivity card = open(FriendImgActivity.class, nextStarted(people));
        // The top-right button, used below to delete a friend, is hidden while the person is not a
        // friend.
        assertEquals(View.GONE, card.findViewById(R.id.right).getVisibility());
        // not a friend: no contact details, no copy to the phone
        assertEquals("加好友后可见", ((TextView) card.findViewById(R.id.mobile)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.tongbu).getVisibility());
        click(card, R.id.call);
        assertEquals("该用户电话号码为空或不可视", ShadowToast.getTextOfLatestToast());
        click(card, R.id.btn_send);
        SendFriendRequestActivity request = open(SendFriendRequestActivity.class, nextStarted(card));
        click(request, R.id.right);
        assertEquals("好友申请发送成功", ShadowToast.getTextOfLatestToast());
        // Frames with status 206 carry friend requests; the wait polls until the last one targets
        // the chosen user.
        waitFor("206 to zhouba", () -> last(206).get("target").equals("zhouba"));
        // The message's fields are joined by the #@bl; separator; only its start is checked.
        assertTrue(last(206).get("msg").toString().startsWith("我是张三#@bl;张三#@bl;1#@bl;周八#@bl;2"));
        // zhouba's request the other way, accepted in the chat
        server.sendAs("zhouba", 206, "zhangsan", "我是周八#@bl;周八#@bl;2#@bl;张三#@bl;1");
        ChatingActivity chat = open(ChatingActivity.class, new Intent(main, ChatingActivity.class).putExtra("target", "zhouba"));
        ListView talk = find(chat.getWindow().getDecorView(), ListView.class);
        // The request shows up as the last chat row, and its accept button must be shown before it
        // is pressed.
        waitFor("the request", () -> talk.getChildAt(talk.getChildCount() - 1).findViewById(R.id.accept).isShown());
        talk.getChildAt(talk.getChildCount() - 1).findViewById(R.id.accept).performClick();
        // friendNames ends every name with a space, hence the trailing space; the friends list
        // updates by itself after the accept.
        waitFor("周八 in the list", () -> friendNames(zl).equals("李四 赵六 周八 "));
        assertTrue(server.friends("zhouba").contains("zhangsan"));
        // Accepting sends a 207 frame from the logged-in user to the requester.
        assertEquals("zhangsan>zhouba", last(207).get("from") + ">" + last(207).get("target"));
        // delete from the card of the colleague list
        people = open(LianXiRenActivity.class, toPeople);
        ListView ls = rows((ListView) people.findViewById(R.id.lsComposer), 2);
        clickRow(ls, 1);
        card = open(FriendImgActivity.class, nextStarted(people));
        assertEquals("好友信息", ((TextView) card.findViewById(R.id.medi)).getText().toString());
        // For a friend the top-right button deletes, after a confirm dialog.
        click(card, R.id.right);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        waitFor("周八 gone from the list", () -> friendNames(zl).equals("李四 赵六 "));
        assertTrue(card.isFinishing());
        assertTrue(!server.friends("zhouba").contains("zhangsan"));
        // The deletion is relayed as a status 220 frame to the removed friend.
        assertEquals("zhouba", last(220).get("target"));
        // the colleague list still marks him a friend: his card opens as a colleague's
        clickRow(ls, 1);
        card = open(FriendImgActivity.class, nextStarted(people));
        assertEquals("同事信息", ((TextView) card.findViewById(R.id.medi)).getText().toString());
    }

    /** The last socket frame with that status the server relayed. */
    static Map<String, Object> last(int status) {
        // Frames stream in relay order and reduce keeps the later of each pair, so the result is
        // the last match, or null when none matched; status is boxed to Integer for equals, so
        // only Integer values match.
        return server.messages().stream().filter(m -> m.get("status").equals(status)).reduce((a, b) -> b).orElse(null);
    }

    /** A friend row's section header (when shown) and name. */
    static String shown(View row) {
        TextView h = (TextView) row.findViewById(R.id.header);
        // A hidden header is left out, so a row inside a section reads as its name alone and the
        // first row of a section as letter plus name.
        return (h.getVisibility() == View.VISIBLE ? h.getText() : "") + ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    static String friendNames(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Starting at the header count skips headers; each name is followed by a space, so two
        // friends give "A B " with a trailing space.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            sb.append(((Zone) list.getItemAtPosition(i)).data1).append(' ');
        }
        return sb.toString();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The intent must name its target component; a wrong target fails here with both class
        // names shown.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppTest.open(type, intent);
    }

    /** Waits until the list shows at least n rows (its header counted). */
    static <L extends ListView> L rows(final L list, final int n) {
        // Both counts are checked because the adapter may hold the rows before layout has attached
        // them, and callers read children by index.
        waitFor(n + " rows", () -> list.getAdapter().getCount() >= n && list.getChildCount() >= n);
        return list;
    }

    static String text(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tito)).getText().toString();
    }

    static void clickRow(ListView list, int position) {
        // getChildAt counts from the first visible row, so the child index equals the adapter
        // position only while the list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    static String texts(ViewGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            sb.append(((TextView) group.getChildAt(i)).getText());
        }
        return sb.toString();
    }
}
