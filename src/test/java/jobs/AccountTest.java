/*
 * Robolectric tests that drive the log-in, password, device-binding, mobile-change, session and
 * log-out screens against the test server held in server. They check app state (the "ID" entry of
 * the config preferences, Global.userInfo, the intents started) and the server's user records.
 * Each step opens the activity from the intent the previous screen started and waits for
 * asynchronous replies with waitFor. The saved "ID" holds mobile, password and a third part,
 * joined by commas.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.fn.FNApplication;
import com.newfn.R;
import com.ralvevan.comm.adapter.BAdapterPassword;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import constant.Global;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import root_menu.RootMenuActivity;
import root_menu.gesture.GestureLockActivity;
import setPassword.SetDevice;
import setPassword.SetPassword1;
import setPassword.SetPassword2;
import tools.SdkUtil;
import ui.Login;
import wo.SetMobile;

/** Password and device, session upkeep. */
public class AccountTest extends AppTest {

    /**
     * A saved ID makes Login start the password screens. After the change, the ID holds the new
     * password, a fresh Login goes straight to the main screen, and the old password is refused.
     */
    @Test
    public void password() {
        // saved by an earlier log-in of an account without an avatar: the ID ends with an empty part
        config().edit().putString("ID", "13800000003,888888,").commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Here a freshly started Login with a saved ID opens SetPassword1 first.
        SetPassword1 p1 = open(SetPassword1.class, nextStarted(login));
        click(p1, R.id.get_verify);
        text(p1, R.id.verify_code, smsFor("13800000003"));
        click(p1, R.id.next);
        Intent toP2 = nextStarted(p1);
        final SetPassword2 p2 = open(SetPassword2.class, toP2);
        // Spaces and symbols check that the password is stored verbatim inside the comma-joined
        // ID.
        text(p2, R.id.pw1, "65&4 3#%");
        text(p2, R.id.pw2, "65&4 3#%");
        click(p2, R.id.finish);
        waitFor("password changed", () -> p2.isFinishing());
        assertEquals("13800000003,65&4 3#%,", config().getString("ID", null));
        // Result code 8 from the second screen is what finishes the first.
        shadowOf(p1).receiveResult(toP2, 8, null);
        assertTrue(p1.isFinishing());
        // the next start logs in with the new password; the old one is refused
        Login next = Robolectric.buildActivity(Login.class).setup().get();
        // The saved new password logs in with no click at all.
        assertEquals(RootMenuActivity.class.getName(), nextStarted(next).getComponent().getClassName());
        click(typeLogin("13800000003", "888888"), R.id.login);
        waitFor("refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("户名密码错误或者停用"));
    }

    /**
     * The account is not yet bound to the shadowed device ID, so Login sends it to SetDevice.
     * After SMS confirmation the server stores that ID for lisi, and the next log-in reaches the
     * main screen.
     */
    @Test
    public void device() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("DEVICE-TEST");
        Login login = typeLogin("13800000002", "123456");
        click(login, R.id.login);
        final SetDevice d = open(SetDevice.class, nextStarted(login));
        click(d, R.id.get_verify);
        text(d, R.id.verify_code, smsFor("13800000002"));
        click(d, R.id.confirm);
        waitFor("bound", () -> d.isFinishing());
        assertEquals("DEVICE-TEST", server.user("lisi").get("equip"));
        login = typeLogin("13800000002", "123456");
        click(login, R.id.login);
        assertEquals(RootMenuActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void mobile() {
        // Changing back restores the number the other tests here log in with.
        RootMenuActivity main = login("13800000001", "123456");
        changeMobile(main, "13900000001");
        assertEquals("13900000001", server.user("zhangsan").get("mobile"));
        changeMobile(main, "13800000001");
        assertEquals("13800000001", server.user("zhangsan").get("mobile"));
    }

    /** Flag 4 opens the password screens too; a wrong SMS code is refused with the server's message. */
    @Test
    public void wrongSmsCode() {
        Login login = typeLogin("13800000005", "123456");
        click(login, R.id.login);
        SetPassword1 p1 = open(SetPassword1.class, nextStarted(login));
        click(p1, R.id.get_verify);
        // A code is requested but not used; the wrong one is refused only when the second screen
        // finishes, so the first screen lets any code through.
        smsFor("13800000005");
        text(p1, R.id.verify_code, "000000");
        click(p1, R.id.next);
        SetPassword2 p2 = open(SetPassword2.class, nextStarted(p1));
        text(p2, R.id.pw1, "111111");
        text(p2, R.id.pw2, "111111");
        click(p2, R.id.finish);
        waitFor("refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the screen stays open and sunqi's password on the server is unchanged.
        assertFalse(p2.isFinishing());
        assertEquals("123456", server.user("sunqi").get("password"));
    }

    @Test
    public void sessionUpkeep() {
        login("13800000001", "123456");
        server.expireSessions();
        // keepLogin.do's turn: answered 300, it logs in again and repeats
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500000));
        waitFor("session renewed", () -> sessionAlive());
        server.expireSessions();
        final String[] got = new String[2];
        // Two requests made while the session is expired must both receive the answer repeated
        // after the re-login.
        for (int i = 0; i < 2; i++) {
            final int n = i;
            FNApplication.getContext().NetRequest(String.format(Global.mapUrl.get("queryUserInfo.do"), ""), 5, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    got[n] = (String) msg.obj;
                }
            }, "String");
        }
        waitFor("the repeated answer to both", () -> got[0] != null && got[1] != null);
        // The repeated answer belongs to zhangsan, the account logged in above.
        assertTrue(got[0], got[0].contains("\"usercode\":\"zhangsan\""));
        // a failed log-in again still answers, with nothing
        server.expireSessions();
        // A wrong stored password makes the re-login fail; the handler must still run, with a null
        // obj.
        Global.userInfo.setEncodePwd("wrong");
        final boolean[] failed = new boolean[1];
        FNApplication.getContext().NetRequest(String.format(Global.mapUrl.get("queryUserInfo.do"), ""), 5, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                failed[0] = msg.obj == null;
            }
        }, "String");
        waitFor("the empty answer", () -> failed[0]);
    }

    @Test
    public void forcedOffline() throws Exception {
        // A second log-in of the same account from OTHER-DEVICE uses its own HTTP client and
        // socket. The app must then restart Login in a new, cleared task with flag cleanPassword,
        // an empty password box and the forced-offline toast.
        login("13800000001", "123456");
        // the same account logs in on another device and opens its socket
        Response r = new OkHttpClient().newCall(new Request.Builder().url(String.format(Global.mapUrl.get("login.do"), "13800000001", "OTHER-DEVICE"))
                .post(new FormBody.Builder().add("userPwd", BAdapterPassword.desEncode("123456")).build()).build()).execute();
        // Only the name=value part of Set-Cookie, before the first ';', is sent to authenticate
        // the socket.
        WebSocketClient other = new WebSocketClient(new URI(String.format(Global.mapUrl.get("WebSocketServlet.socket"), SdkUtil.INSTANSE.getMANUFACTURER())),
                new Draft_17(), Collections.singletonMap("Cookie", r.header("Set-Cookie").split(";")[0]), 0) {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String m) {}
            public void onClose(int c, String s, boolean b) {}
            public void onError(Exception e) {}
        };
        other.connectBlocking();
        Intent back = nextStarted(FNApplication.login);
        assertEquals("cleanPassword", back.getStringExtra("flag"));
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks that both flags are set while ignoring any others.
        assertEquals(task, back.getFlags() & task);
        Login login = open(Login.class, back);
        assertEquals("", ((EditText) login.findViewById(R.id.PW)).getText().toString());
        // The toast is checked only after 700 ms have been let pass.
        settle(700);
        assertEquals("您的帐号在别一个地方登录,\n所以您被迫下线了！", ShadowToast.getTextOfLatestToast());
        other.closeBlocking();
    }

    /** Logout from the me page, and BarterActivity.logout (forgotten gesture): 302 ends the session. */
    @Test
    public void logout() {
        // Covers both log-out paths: the button on the me page and the forget button of the
        // gesture lock.
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.me);
        click(main, R.id.btn_logout);
        assertLoggedOut(main);
        // Waits so that the next log-in starts after connectSucceed no longer reads 1000.
        waitFor("the closed socket taken for closed", () -> Global.connectSucceed != 1000);
        login("13800000001", "123456");
        GestureLockActivity lock = open(GestureLockActivity.class, new Intent());
        click(lock, R.id.forget);
        assertLoggedOut(lock);
    }

    /**
     * Checks shared by both log-out paths: Login restarted with cleanPassword, the old screen
     * finishing, the password part of the saved ID emptied ("13800000001,123456,…" becomes
     * "13800000001,,…"), the server session gone and the password box blank.
     */
    private void assertLoggedOut(Activity a) {
        Intent i = nextStarted(a);
        assertEquals(Login.class.getName(), i.getComponent().getClassName());
        assertEquals("cleanPassword", i.getStringExtra("flag"));
        assertTrue(a.isFinishing());
        assertTrue(config().getString("ID", null).startsWith("13800000001,,"));
        waitFor("session ended", () -> !sessionAlive());
        Login login = open(Login.class, i);
        assertEquals("", ((EditText) login.findViewById(R.id.PW)).getText().toString());
    }

    private void changeMobile(RootMenuActivity main, String mobile) {
        // SetMobile gets the current number as its "tel" extra.
        final SetMobile m = open(SetMobile.class, new Intent(main, SetMobile.class).putExtra("tel", Global.userInfo.getMobile()));
        text(m, R.id.tel, mobile);
        click(m, R.id.get_verify);
        text(m, R.id.verify_code, smsFor(mobile));
        click(m, R.id.confirm);
        waitFor("mobile changed", () -> m.isFinishing());
        // Success ends the screen with result code 8 and updates the in-memory user as well as the
        // server.
        assertEquals(8, shadowOf(m).getResultCode());
        assertEquals(mobile, Global.userInfo.getMobile());
    }

    /** The app's session cookie still opens keepLogin.do (asked past the app's own re-login). */
    private static boolean sessionAlive() throws Exception {
        Request req = new Request.Builder().url(Global.mapUrl.get("keepLogin.do")).build();
        // Uses the app's own client so its session cookie is sent; a live session answers with
        // "code":200.
        return FNApplication.getContext().mOkHttpClient.newCall(req).execute().body().string().contains("\"code\":200");
    }

    private static String smsFor(final String mobile) {
        // Polls until the server has recorded a code for this number, then returns it.
        waitFor("SMS code for " + mobile, () -> server.smsCode(mobile) != null);
        return server.smsCode(mobile);
    }

    private static SharedPreferences config() {
        // The same "config" preferences the app keeps the saved "ID" in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Sets the field directly, with no key events.
     */
    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }
}
