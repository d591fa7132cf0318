/*
 * Drives the news, notice, roster and people-search screens under Robolectric against the test
 * server, using the AppTest helpers for login, waiting and clicks. The four static helpers wrap
 * waiting and input so each test reads as the steps a user takes. The tests depend on the server's
 * data: ten news on the first page and twelve in all, three pictured news, a column of three, and
 * ten of twelve notices on the first page. Carousel timers only advance when a test idles the main
 * looper.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fn.FNApplication;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.galtador.GaltaDorActivity;
import app.namelist.NameList;
import app.news.News;
import app.news.SeekNewsActivity;
import app.news.WrapNewsInfo.NewsInfo;
import app.notification.SeekTongZiActivity;
import app.notification.TongziActivity;
import bean.Colleagues;
import constant.Global;
import root_menu.RootMenuActivity;
import root_menu.im.FriendImgActivity;
import web.Browser.X5Browser;

/** News, notices, roster and people search. */
public class NewsTest extends AppTest {

    /** The row at this adapter position of the list, laid out. */
    static View row(XRecyclerView list, int position) {
        // The view holder exists only after layout, so calling findViewHolderForAdapterPosition at
        // once could return null and fail on the next line. The counts asserted below (13 rows for
        // ten notices, 2 + 6 + 1 for six people) show two rows before the data and one after, so
        // position 2 is the first data item.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls to the end of the list, as a user does to load more. */
    static void scrollToEnd(XRecyclerView list) {
        // Lets pending layout finish first, so the scroll measures the full list.
        settle(100);
        // An offset far past any list height stops at the end.
        list.scrollBy(0, 100000);
        // A down at y 300 followed fifty milliseconds later by an up at y 100 is an upward drag,
        // the gesture that makes the list load its next page.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** The carousel at the head of the list once it shows pictures (the list shows with its first rows). */
    static ViewPager carousel(View list) {
        // The pager's adapter is set only once the pictures arrive, so waiting on it rather than
        // on the pager's presence makes the carousel usable when this returns.
        waitFor("carousel", () -> find(list, ViewPager.class).getAdapter() != null);
        return find(list, ViewPager.class);
    }

    /**
     * The news, notice, roster and people search screens all use R.id.key for the keyword and
     * R.id.get_verify for the button, so one helper serves every search.
     */
    static void search(android.app.Activity a, String key) {
        ((EditText) a.findViewById(R.id.key)).setText(key);
        click(a, R.id.get_verify);
    }

    @Test
    public void news() {
        RootMenuActivity main = login("13800000001", "123456");
        // Built through a controller rather than opened so the test can later drive the activity
        // through pause, stop and restart.
        ActivityController<News> c = Robolectric.buildActivity(News.class, new Intent(main, News.class)).setup();
        News news = c.get();
        XRecyclerView list = news.findViewById(R.id.listView);
        waitFor("first page", () -> news.data.size() == 10);
        assertEquals("集团召开2024年度工作会议", news.data.get(0).getTitle());
        // carousel: the three pictured news, turning every 4 s
        ViewPager pager = carousel(list);
        int at = pager.getCurrentItem();
        // Advancing the looper clock by exactly one turn period runs the carousel's timed turn
        // once, so the page moves from at to at + 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(at + 1, pager.getCurrentItem());
        TextView marquee = news.findViewById(R.id.marquee);
        // The three pictured news are the first three entries of data, so the marquee shows the
        // title at (at + 1) % 3; for example, at 2 it shows entry 0.
        assertEquals(news.data.get((at + 1) % 3).getTitle(), marquee.getText().toString());
        scrollToEnd(list);
        // The second page adds two, for twelve in all.
        waitFor("second page", () -> news.data.size() == 12);
        // Scrolling back lays out row 2 again before it is clicked.
        list.scrollToPosition(0);
        // opening an item shows it in the browser and marks it read
        row(list, 2).performClick();
        Intent web = nextStarted(news);
        assertEquals(X5Browser.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("weburl").endsWith("/pages/news/detail.html?id=n01"));
        assertEquals("新闻", web.getStringExtra("medi"));
        // Gives the row time to rebind, after which a read title is drawn gray.
        settle(100);
        assertEquals(Color.GRAY, ((TextView) row(list, 2).findViewById(R.id.tito)).getCurrentTextColor());
        // the browser fetches the page; coming back refreshes all twelve from the server
        FNApplication.getContext().NetRequest(web.getStringExtra("weburl"), 0, null, "String");
        // Keeps the old first entry to compare by identity: a new object proves the list was
        // reloaded rather than reused.
        NewsInfo before = news.data.get(0);
        settle(300);
        // The pass through restart is what triggers the reload.
        c.pause().stop().restart().start().resume();
        waitFor("refreshed", () -> news.data.size() == 12 && news.data.get(0) != before);
        assertFalse(news.data.get(0).isNewflag());
        assertTrue(news.data.get(1).isNewflag());
        // search across every column
        click(news, R.id.right);
        SeekNewsActivity seek = open(SeekNewsActivity.class, nextStarted(news));
        search(seek, "星河");
        // Four matches come from all columns, against the single match when the search is limited
        // to one column.
        waitFor("found", () -> seek.data.size() == 4);
        for (NewsInfo n : seek.data) {
            assertTrue(n.getTitle().contains("星河"));
        }
        // an empty keyword clears the results
        search(seek, "");
        // No wait is needed, since clearing the results happens at once, without a request.
        assertTrue(seek.data.isEmpty());
    }

    @Test
    public void newsColumn() {
        RootMenuActivity main = login("13800000001", "123456");
        // The flag selects one column, and the header shows the part after "news_".
        News news = open(News.class, new Intent(main, News.class).putExtra("flag", "news_企业文化"));
        assertEquals("企业文化", ((TextView) news.findViewById(R.id.medi)).getText().toString());
        waitFor("column", () -> news.data.size() == 3);
        carousel(news.findViewById(R.id.listView));
        click(news, R.id.right);
        Intent next = nextStarted(news);
        // The flag is passed on, which is what limits the search to that column.
        assertEquals("news_企业文化", next.getStringExtra("flag"));
        SeekNewsActivity seek = open(SeekNewsActivity.class, next);
        search(seek, "星河");
        waitFor("found in column", () -> seek.data.size() == 1);
        assertEquals("“星河之星”评选结果揭晓", seek.data.get(0).getTitle());
    }

    @Test
    public void closingNewsStopsOnlyItsCarousel() {
        RootMenuActivity main = login("13800000001", "123456");
        ActivityController<News> c = Robolectric.buildActivity(News.class, new Intent(main, News.class)).setup();
        ViewPager pager = carousel(c.get().findViewById(R.id.listView));
        // A one-element array lets the lambda set a flag that the test can read.
        boolean[] ran = new boolean[1];
        // A callback on the shared application handler shows that destroying News leaves that
        // handler's other work queued.
        FNApplication.handler.postDelayed(() -> ran[0] = true, 1000);
        c.pause().stop().destroy();
        int at = pager.getCurrentItem();
        // Nine seconds covers two 4 s turns, so a carousel still running would have moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(ran[0]);
        assertEquals(at, pager.getCurrentItem());
    }

    @Test
    public void notices() {
        RootMenuActivity main = login("13800000004", "123456");
        ActivityController<TongziActivity> c = Robolectric.buildActivity(TongziActivity.class, new Intent(main, TongziActivity.class)).setup();
        TongziActivity tz = c.get();
        TextView medi = tz.findViewById(R.id.medi);
        XRecyclerView list = tz.findViewById(R.id.listView);
        // The header shows loaded over total, ten of twelve after the first page.
        waitFor("notices and count", () -> "通知公告(10/12)".equals(medi.getText().toString()));
        assertEquals("发布时间：2024-05-10 ", ((TextView) row(list, 2).findViewById(R.id.time)).getText().toString());
        // Unread titles are 0xff555555; after all are marked read they turn 0xff999999.
        assertEquals(0xff555555, ((TextView) row(list, 2).findViewById(R.id.tito)).getCurrentTextColor());
        scrollToEnd(list);
        waitFor("more", () -> "通知公告(12/12)".equals(medi.getText().toString()));
        list.scrollToPosition(0);
        // mark all read, then search from the header: the server has them read too
        click(tz, R.id.right);
        waitFor("marked", () -> "一键已读成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0xff999999, ((TextView) row(list, 2).findViewById(R.id.tito)).getCurrentTextColor());
        // Row 1 is the header row, and clicking it opens the notice search.
        row(list, 1).performClick();
        SeekTongZiActivity seek = open(SeekTongZiActivity.class, nextStarted(tz));
        search(seek, "放假");
        // No separate wait is needed here: row itself waits for the result row to be laid out.
        TextView found = row(seek.findViewById(R.id.xListView), 2).findViewById(R.id.tito);
        assertEquals("关于五一劳动节放假安排的通知", found.getText().toString());
        assertEquals(0xff999999, found.getCurrentTextColor());
    }

    @Test
    public void refreshFillsAnEmptyList() {
        RootMenuActivity main = login("13800000001", "123456");
        // The URL table is shared static state, so the original template is saved and restored in
        // finally for later requests and tests.
        String url = Global.mapUrl.get("getInfoList.do0");
        // Nothing listens on port 1 of the loopback address, so the first load fails and shows its
        // error toast.
        Global.mapUrl.put("getInfoList.do0", "http://127.0.0.1:1/mb/info/getInfoList.do?startNo=%s&endNo=%s&type=%s");
        TongziActivity tz;
        try {
            tz = open(TongziActivity.class, new Intent(main, TongziActivity.class));
            waitFor("failed load", () -> "通知获取异常".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Global.mapUrl.put("getInfoList.do0", url);
        }
        XRecyclerView list = tz.findViewById(R.id.listView);
        // Starts a pull-to-refresh, which now uses the restored URL.
        list.setRefreshing(true);
        // Ten notices plus the three extra rows make 13.
        waitFor("ten", () -> list.getAdapter().getItemCount() == 13);
        assertEquals("关于办理员工体检的通知", ((TextView) row(list, 2).findViewById(R.id.tito)).getText().toString());
    }

    @Test
    public void rosterAndPeopleSearch() {
        RootMenuActivity main = login("13800000001", "123456");
        NameList roster = open(NameList.class, new Intent(main, NameList.class));
        search(roster, "李");
        XRecyclerView list = roster.findViewById(R.id.xListView);
        View li = row(list, 2);
        assertEquals("当前有1条匹配", ((TextView) roster.findViewById(R.id.hint)).getText().toString());
        li.performClick();
        Intent vita = nextStarted(roster);
        assertEquals("李四", vita.getStringExtra("medi"));
        assertTrue(vita.getStringExtra("weburl").endsWith("/pages/im/vita/detail.html?pk_psndoc=psn002"));
        // a second search on the same screen replaces the rows
        search(roster, "王");
        // row would return the holder already at position 2 at once, so the wait checks its text
        // until the new search has replaced the rows.
        waitFor("王五", () -> "王五".equals(((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tito)).getText().toString()));
        // people search from the main screen, by phone, page by page
        click(main, R.id.address);
        // The contacts tab must load before its search button exists.
        waitFor("contacts", () -> main.findViewById(R.id.seek) != null);
        click(main, R.id.seek);
        GaltaDorActivity people = open(GaltaDorActivity.class, nextStarted(main));
        // This prefix matches six phone numbers.
        search(people, "1380000000");
        XRecyclerView found = people.findViewById(R.id.xListView);
        waitFor("six", () -> found.getAdapter().getItemCount() == 2 + 6 + 1);
        // Scrolling to the end and settling must not add rows: all six fit in one page, so the
        // count stays 2 + 6 + 1.
        scrollToEnd(found);
        settle(500);
        assertEquals("当前有6条匹配", ((TextView) people.findViewById(R.id.hint)).getText().toString());
        assertEquals(2 + 6 + 1, found.getAdapter().getItemCount());
        found.scrollToPosition(0);
        // Row 3 is the second person found.
        row(found, 3).performClick();
        Intent card = nextStarted(people);
        // The person travels as a serialized extra, and the card must show that name.
        Colleagues who = (Colleagues) card.getSerializableExtra("Colleagues");
        FriendImgActivity person = open(FriendImgActivity.class, card);
        assertEquals(who.getName(), ((TextView) person.findViewById(R.id.name)).getText().toString());
    }
}
