/*
 * Drives the apps page of the logged-in main screen and the path from a tapped notification
 * through the real activities, checking which screen each tap starts. Small helpers find a
 * TextView by its exact text, climb from it to the nearest clickable or badge-holding ancestor,
 * and read a tile's top icon. The tests combine them with the base class's login, waitFor and
 * nextStarted, so each step lets network replies run on the main looper before asserting. appsPage
 * checks badges, launches, folders and the server's use records. themeIcons runs the resource
 * downloads by hand before comparing icons with the image cache. pushOpen covers a tap with nobody
 * logged in, with the app running, and after the process has ended, then log-out.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fn.FNApplication;
import com.fn.UpdateService;
import com.google.gson.Gson;
import com.newfn.R;
import com.ralvevan.im.bean.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import app.backlog.DaibanZuye;
import app.namelist.NameList;
import app.news.News;
import cn.jpush.android.api.JPushInterface;
import constant.Global;
import root_menu.RootMenuActivity;
import root_menu.ThemeChangeActivity;
import root_menu.view.AppView;
import secondary.menu.SecondaryMenu;
import secondary.menu.personnelActivity;
import ui.Login;
import ui.Welcome;
import web.Browser.WebBrowserY;
import web.Browser.X5Browser;

/** Apps page and push open. */
public class AppsTest extends AppTest {

    /** The TextView showing exactly this text. */
    static TextView label(View root, String text) {
        // Depth-first in child order, so the first match in layout order wins; the text must equal
        // the label exactly, not merely contain it. A missing label returns null, which makes tap,
        // badge and icon fail with a NullPointerException rather than an assertion message.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = label(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the tile or row labelled text: its nearest clickable holder. */
    static void tap(View root, String text) {
        View v = label(root, text);
        // Climbs parents until one has an OnClickListener, so the label must sit under some
        // clickable ancestor; climbing past the window's root view would fail the cast.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Climbs from the tile's label to the first ancestor whose subtree holds a badge_number view,
     * then reads that badge. A hidden badge reads as empty, which is what appsPage polls on, and
     * the text is trimmed, so " 3 " reads "3".
     */
    static String badge(View root, String tile) {
        View v = label(root, tile);
        while (v.findViewById(R.id.badge_number) == null) {
            v = (View) v.getParent();
        }
        TextView badge = (TextView) v.findViewById(R.id.badge_number);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString().trim() : "";
    }

    /**
     * Compares the started component's class name with the screen's fully qualified name; an
     * intent without a component throws here.
     */
    static void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /** The icon a tile shows above its name. */
    static Bitmap icon(View page, String tile) {
        // Compound drawables come as left, top, right and bottom, so index 1 is the icon above the
        // label; any drawable that is not a BitmapDrawable yields null.
        Drawable top = label(page, tile).getCompoundDrawables()[1];
        return top instanceof BitmapDrawable ? ((BitmapDrawable) top).getBitmap() : null;
    }

    @Test
    public void appsPage() {
        Application app = RuntimeEnvironment.getApplication();
        // modules this user had before: all but the roster, which is new now
        app.getSharedPreferences("newAPP", Context.MODE_PRIVATE).edit().putString("knownAPP13800000001",
                "[\"daiban\",\"tongzhi\",\"news\",\"galtador\",\"mail\",\"news_企业文化\",\"setmobile\"]").commit();
        // Taken before login so the later wait can check that exactly the seven opens below each
        // added one record.
        int records = server.appRecords("zhangsan").size();
        RootMenuActivity main = login("13800000001", "123456");
        final View page = find(main.getWindow().getDecorView(), AppView.class);
        // Badges fill in only once the server's counts arrive, so this waits for a non-empty badge
        // before comparing it with the server's pending count.
        waitFor("badges", () -> !badge(page, "待办事项").isEmpty());
        assertEquals("" + server.tasks("zhangsan", "T").size(), badge(page, "待办事项"));
        // The roster module is absent from the stored known list, so its tile carries NEW instead
        // of a count.
        assertEquals("NEW", badge(page, "员工简历"));
        // The application's sign0 view must show the total held in AppView.allCont.
        assertEquals("" + AppView.allCont, FNApplication.getContext().sign0.getText().toString());

        tap(page, "待办事项");
        assertOpens(DaibanZuye.class, nextStarted(main));
        tap(page, "员工简历");
        assertOpens(NameList.class, nextStarted(main));
        // Once the roster, the only module missing from the stored list, has been opened,
        // newAPPdata must be empty.
        assertTrue(AppView.newAPPdata.isEmpty());
        tap(page, "企业文化");
        Intent news = nextStarted(main);
        assertOpens(News.class, news);
        // The news screen learns which section to show from the flag extra, which carries the
        // module's key as stored in the known list.
        assertEquals("news_企业文化", news.getStringExtra("flag"));

        // a tree folder: its leaf with screenStatus "1" opens the full-screen browser
        tap(page, "人事服务");
        // The folder screen is built from the intent the tile started; clicking position 0 of
        // code_list with a null view and id 0 acts as a tap on its first leaf.
        personnelActivity tree = Robolectric.buildActivity(personnelActivity.class, nextStarted(main)).setup().get();
        ListView rows = (ListView) tree.findViewById(R.id.code_list);
        rows.performItemClick(null, 0, 0);
        Intent web = nextStarted(tree);
        assertOpens(WebBrowserY.class, web);
        // Only the end of the URL is checked, so the loopback port does not matter.
        assertTrue(web.getStringExtra("weburl").endsWith("/pages/app/view.html?id=1071"));

        // a grid folder, turned with the device: its app opens the X5 browser
        tap(page, "综合服务");
        // recreate() rebuilds the folder screen as a rotation does, and settle(200) lets the
        // rebuilt grid lay out before its tile is looked up.
        SecondaryMenu folder = Robolectric.buildActivity(SecondaryMenu.class, nextStarted(main)).setup().recreate().get();
        settle(200);
        tap(folder.getWindow().getDecorView(), "操作手册");
        assertOpens(X5Browser.class, nextStarted(folder));

        // Records reach the server from other threads; the count must grow by exactly seven, one
        // per module opened above, before the ids are checked.
        waitFor("records", () -> server.appRecords("zhangsan").size() - records == 7);
        assertTrue(server.appRecords("zhangsan").containsAll(Arrays.asList("101", "105", "109", "107", "1071", "108", "1081")));

        // modules whose category comes as a number group together too
        UserInfo u = new Gson().fromJson("{moduleList:[{text:'a',category:1,isFolder:false},{text:'b',category:1,isFolder:true,"
                + "Children:[{text:'c',category:1,isFolder:false},{text:'d',category:1,isFolder:false}]}]}", UserInfo.class);
        // setmoderData groups modules by category. Gson turns the untyped number 1 into the Double
        // 1.0, so the group key reads "1.0"; the input holds two top-level modules and three that
        // are not folders, matching sizes 2 and 3.
        u.setmoderData();
        assertEquals(2, u.newmoduleList.get("1.0").size());
        assertEquals(3, u.allAppList.get("1.0").size());
    }

    /** ThemeChangeActivity's choice decides the icons the tiles load. */
    @Test
    public void themeIcons() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final RootMenuActivity main = login("13800000001", "123456");
        // webConfig is filled from the server after login; services started before it is set would
        // be missed by the loop below.
        waitFor("resource config", () -> FNApplication.getContext().webConfig != null);
        // the resources go to the host's download manager, which does not fetch: do its work
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Each UpdateService start is run once with start id 1, and the file its "url" extra
            // serves is copied to the path in its "file" extra; other started services are drained
            // and ignored.
            if (UpdateService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(UpdateService.class, i).create().startCommand(0, 1);
                try (InputStream in = new URL(i.getStringExtra("url")).openStream()) {
                    Files.copy(in, new File(i.getStringExtra("file")).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        final View page = find(main.getWindow().getDecorView(), AppView.class);
        final String plain = server.baseUrl() + "/upload/icons/101.png";
        // Identity with the bitmap cached under that URL shows the tile's icon came through the
        // app's image loader from the plain upload folder.
        waitFor("plain icon", () -> icon(page, "待办事项") == FNApplication.loaderimg.getBitmapFromMemory(plain));

        click(main, R.id.me);
        click(main, R.id.theme);
        ActivityController<ThemeChangeActivity> themes = Robolectric.buildActivity(ThemeChangeActivity.class, nextStarted(main)).setup();
        tap(themes.get().getWindow().getDecorView(), "线性之美");
        // The theme screen is torn down and the main screen restarted as when the user comes back,
        // then the app tab is reselected so the tiles reload.
        themes.pause().stop().destroy();
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        click(main, R.id.app);
        // Themed icons are built from Global.IP, not baseUrl, with a theme folder and a ver query;
        // the null check covers the moment the tile is reloading.
        final String themed = Global.IP + "/upload/appThemes/fn/xxzm/daiban.png?ver=1";
        waitFor("themed icon", () -> icon(page, "待办事项") != null && icon(page, "待办事项") == FNApplication.loaderimg.getBitmapFromMemory(themed));
    }

    /** A tap on a notification whose extra names targetType, as the push service delivers it. */
    static Intent notificationTap(String targetType) {
        // The payload goes as a JSON string under EXTRA_EXTRA; after 100 ms of looper time, the
        // activity the receiver started, or null, is returned.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"targetType\":\"" + targetType + "\"}"));
        settle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushOpen() {
        // The push library must have been initialised for this package when the app was created,
        // as the shadow log records.
        assertTrue(ShadowLog.getLogsForTag("JPushInterface").stream().anyMatch(l -> l.msg.equals("init com.newfn")));
        // nobody logged in on this device: the tap opens nothing
        assertNull(notificationTap("daiban"));
        assertEquals("该用户已注销，请重新登录", ShadowToast.getTextOfLatestToast());

        final RootMenuActivity main = login("13800000001", "123456");
        // Logging in registers this account's alias with the push library.
        assertEquals("zhangsan", JPushInterface.alias);
        // a notification sent without extra fields opens the main screen
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, ""));
        settle(100);
        assertOpens(RootMenuActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the app runs: the tap goes to the main screen, which opens the module or the chat tab
        Intent open = notificationTap("daiban");
        assertOpens(RootMenuActivity.class, open);
        // onNewIntent is protected, so it is called by reflection with the intent the receiver
        // started, as the system would hand it to the running main screen.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, open));
        assertOpens(DaibanZuye.class, nextStarted(main));
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, notificationTap("chat")));
        waitFor("chat tab", () -> ((RadioButton) main.findViewById(R.id.msg)).isChecked());

        // the process ended since: the tap starts the app, which logs in again with the saved account
        Global.cc.close();
        // With the socket closed and userInfo cleared, the tap starts Welcome instead of the main
        // screen.
        Global.userInfo = null;
        Intent welcome = notificationTap("news");
        assertOpens(Welcome.class, welcome);
        Welcome w = Robolectric.buildActivity(Welcome.class, welcome).setup().get();
        // Welcome hands on to Login, which signs in with the saved account and starts the main
        // screen; that screen then opens News from the carried target.
        Login login = Robolectric.buildActivity(Login.class, nextStarted(w)).setup().get();
        RootMenuActivity again = Robolectric.buildActivity(RootMenuActivity.class, nextStarted(login)).setup().get();
        assertOpens(News.class, nextStarted(again));

        // log-out clears the alias
        waitFor("socket", () -> Global.cc != null && Global.cc.isOpen());
        // Log-out is reached through the me tab once the new socket is open, and must leave the
        // alias as an empty string.
        click(again, R.id.me);
        click(again, R.id.btn_logout);
        assertEquals("", JPushInterface.alias);
    }
}
