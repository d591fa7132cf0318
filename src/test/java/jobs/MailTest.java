/*
 * Tests mail against a GreenMail server: the apps page's mail badge equals the unread count summed
 * over each configured box, a box added through the provider screens is saved and comes back at
 * the next log-in, a mail written from a person card arrives over SMTP, the settings screen
 * handles a failed check and its SSL switch, and the crash handler mails a log. The static helpers
 * read unseen counts from GreenMail, look up boxes in FNApplication.MailInfo, find the mail tile
 * and wait for toasts, resetting them so a later wait cannot match an old one.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fn.ExceptionCollectionUtil;
import com.fn.FNApplication;
import com.icegreen.greenmail.user.GreenMailUser;
import com.newfn.R;
import com.ralvevan.im.bean.Friend;
import com.ralvevan.im.bean.MailInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.List;

import app.mail.Addmailbox;
import app.mail.Addmailboxlogin;
import app.mail.MailSetActivity;
import app.mail.WriteMail;
import constant.Global;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import root_menu.RootMenuActivity;
import root_menu.im.FriendImgActivity;
import root_menu.view.AppView;

/** Mail and crash log, against GreenMail. */
public class MailTest extends AppTest {

    static int unseen(String address) throws Exception {
        // The GreenMail user for the address gives its IMAP inbox, whose unseen count is returned.
        GreenMailUser u = server.mail().getUserManager().getUserByEmail(address);
        return server.mail().getManagers().getImapHostManager().getInbox(u).getUnseenCount();
    }

    static MailInfo box(String address) {
        // A linear scan of the loaded boxes; callers wait for the list to be non-null first, and
        // null comes back when no box has the address.
        for (MailInfo m : FNApplication.MailInfo) {
            if (m.getMailaddress().equals(address)) {
                return m;
            }
        }
        return null;
    }

    /** The apps page's mail tile. */
    static View mailTile(RootMenuActivity main) {
        AppView page = find(main.getWindow().getDecorView(), AppView.class);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof RecyclerView) {
                RecyclerView grid = (RecyclerView) page.getChildAt(i);
                // The grid is measured 1080 px wide with free height and laid out, since a
                // RecyclerView has no child tiles before layout.
                grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                grid.layout(0, 0, 1080, grid.getMeasuredHeight());
                for (int j = 0; j < grid.getChildCount(); j++) {
                    View tile = grid.getChildAt(j);
                    // Tiles are told apart only by their label text; null is returned when no tile
                    // carries it.
                    if ("邮箱".equals(((TextView) tile.findViewById(R.id.name)).getText().toString())) {
                        return tile;
                    }
                }
            }
        }
        return null;
    }

    static void type(Addmailboxlogin a, String id, String pw) {
        ((EditText) a.findViewById(R.id.id)).setText(id);
        ((EditText) a.findViewById(R.id.pw)).setText(pw);
        click(a, R.id.login);
    }

    static void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toast record stops a later wait for the same text from matching this
        // toast.
        ShadowToast.reset();
    }

    @Test
    public void mail() throws Exception {
        RootMenuActivity main = login("13800000001", "123456");
        List<String> urls = answered();
        waitFor("mailboxes", () -> FNApplication.MailInfo != null);
        int unread = 0;
        for (MailInfo m : FNApplication.MailInfo) {
            unread += unseen(m.getMailaddress());
        }
        assertTrue(unread > 0);
        // The total is held as a string in a local the lambda can capture; the badge must be
        // visible and show exactly that text.
        String count = "" + unread;
        waitFor("mail badge " + count, () -> {
            TextView badge = (TextView) mailTile(main).findViewById(R.id.badge_number);
            return badge.getVisibility() == View.VISIBLE && count.equals(badge.getText().toString());
        });

        // the mail tile → Addmailbox → 星河股份邮箱: an account that logs in over IMAP is saved
        mailTile(main).performClick();
        Addmailbox add = Robolectric.buildActivity(Addmailbox.class, nextStarted(main)).setup().get();
        // The box saved from this provider has the typed name as its local part, as the lookup
        // below checks.
        click(add, R.id.mailProvider8);
        Addmailboxlogin login = Robolectric.buildActivity(Addmailboxlogin.class, nextStarted(add)).setup().get();
        type(login, "zhaoliu", "mail123");
        waitToast("添加成功");
        assertTrue(login.isFinishing());
        assertTrue(box("zhaoliu@corp-shares.example") != null);
        // save.do must be among the answered addresses, and no address may carry the mail
        // password.
        assertTrue(urls.toString(), urls.toString().contains("save.do") && !urls.toString().contains("mailpassword"));

        // the saved box comes back at the next log-in, password decoded
        closeSocket();
        login("13800000001", "123456");
        waitFor("mailboxes", () -> FNApplication.MailInfo != null && box("zhaoliu@corp-shares.example") != null);
        // The stored password reads back as typed.
        assertEquals("mail123", box("zhaoliu@corp-shares.example").getMailpassword());

        // person card → WriteMail → over the first box's SMTP into lisi's inbox
        Friend lisi = null;
        for (Friend f : Global.FriendsDataList) {
            // Keeps the last friend whose id matches; lisi stays null if none does.
            lisi = "lisi".equals(f.getId()) ? f : lisi;
        }
        FriendImgActivity card = Robolectric.buildActivity(FriendImgActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FriendImgActivity.class).putExtra("Friend", lisi)).setup().get();
        // The card's e-mail line fills in later, so the wait looks for an @.
        waitFor("email", () -> ((TextView) card.findViewById(R.id.email)).getText().toString().contains("@"));
        click(card, R.id.send_mail);
        WriteMail write = Robolectric.buildActivity(WriteMail.class, nextStarted(card)).setup().get();
        ((EditText) write.findViewById(R.id.subject)).setText("周例会纪要");
        ((EditText) write.findViewById(R.id.content)).setText("本周例会改到周五。");
        click(write, R.id.right);
        waitToast("邮件发送成功");
        MimeMessage[] got = server.mail().getReceivedMessagesForDomain("lisi@corp-group.example");
        // The newest message is the last in the received array.
        MimeMessage last = got[got.length - 1];
        assertEquals("周例会纪要", last.getSubject());
        // The mail goes out from the first configured box.
        assertEquals(FNApplication.MailInfo.get(0).getMailaddress(), last.getFrom()[0].toString());
        assertTrue(String.valueOf(last.getContent()).contains("本周例会改到周五。"));
    }

    /** A duplicate is refused; a failed IMAP log-in opens MailSetActivity, whose SSL switch and ports are checked too. */
    @Test
    public void mailSettings() throws Exception {
        login("13800000001", "123456");
        List<String> urls = answered();
        waitFor("mailboxes", () -> FNApplication.MailInfo != null);
        Addmailboxlogin login = Robolectric.buildActivity(Addmailboxlogin.class,
                new Intent(RuntimeEnvironment.getApplication(), Addmailboxlogin.class).putExtra("provide", 0)).setup().get();
        type(login, "zhangsan", "mail123");
        // The first box's user is already configured, so the add is refused at once with a toast.
        assertEquals("当前邮箱已添加", ShadowToast.getTextOfLatestToast());
        type(login, "lisi", "wrong");
        // A failed IMAP check starts the settings screen; its toast is awaited after the screen is
        // built.
        MailSetActivity set = Robolectric.buildActivity(MailSetActivity.class, nextStarted(login)).setup().get();
        waitToast("验证失败");
        // The screen comes prefilled with the address that failed; the test then types the
        // password and GreenMail's IMAP and SMTP ports into it.
        assertEquals("lisi@corp-group.example", ((EditText) set.findViewById(R.id.mailaddress)).getText().toString());
        ((EditText) set.findViewById(R.id.mailpassword)).setText("mail123");
        ((EditText) set.findViewById(R.id.popPort)).setText("" + server.mail().getImap().getPort());
        ((EditText) set.findViewById(R.id.smtpPort)).setText("" + server.mail().getSmtp().getPort());
        click(set, R.id.popSSL); // SSL on: the plain IMAP port refuses it
        click(set, R.id.save);
        waitToast("验证失败");
        // A failed check saves nothing.
        assertNull(box("lisi@corp-group.example"));
        click(set, R.id.popSSL);
        click(set, R.id.save);
        waitToast("添加成功");
        assertTrue(set.isFinishing());
        // Ports are stored as strings.
        assertEquals("" + server.mail().getSmtp().getPort(), box("lisi@corp-group.example").getSmtpPort());
        assertTrue(urls.toString(), urls.toString().contains("save.do") && !urls.toString().contains("mailpassword"));
    }

    @Test
    public void crashLog() throws Exception {
        login("13800000001", "123456");
        // A one-slot array lets the lambda handler record what it is handed.
        final Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the crash collector is built, so whatever handler the collector puts in
        // place can pass the crash on to this recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        try {
            Constructor<ExceptionCollectionUtil> c = ExceptionCollectionUtil.class.getDeclaredConstructor(Context.class);
            // The constructor is not public, so it is opened by reflection.
            c.setAccessible(true);
            c.newInstance(RuntimeEnvironment.getApplication());
            Throwable crash = new IllegalStateException("boom in the crash log test");
            // The test calls whatever default handler is now installed, as the platform would for
            // an uncaught exception.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Polls until the very same throwable, not an equal one, reaches the recorder.
            waitFor("crash handed on", () -> handed[0] == crash);
            MimeMessage[] got = server.mail().getReceivedMessagesForDomain("crash-report@mail.example");
            MimeMessage report = got[got.length - 1];
            assertEquals("syslog@mail.example", ((InternetAddress) report.getFrom()[0]).getAddress());
            // Body part 1 is the attached log; its file name is MIME-encoded and decoded for the
            // check.
            Part log = ((Multipart) report.getContent()).getBodyPart(1);
            assertEquals("异常日志.txt", MimeUtility.decodeText(log.getFileName()));
            assertTrue(String.valueOf(log.getContent()).contains("boom in the crash log test"));

            // without a network the crash goes straight on, unmailed
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            Throwable offline = new IllegalStateException("offline");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), offline);
            // Offline, the crash reaches the recorder at once, with no wait.
            assertSame(offline, handed[0]);
            // No new report arrived.
            assertEquals(got.length, server.mail().getReceivedMessagesForDomain("crash-report@mail.example").length);
        } finally {
            // Restored in finally so later tests run with the handler that was in place before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
