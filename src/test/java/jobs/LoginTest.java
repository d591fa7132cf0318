/*
 * Tests the app's start and log-in: the welcome screen hands over to the log-in screen and
 * finishes, a right log-in reaches the main screen with the user loaded and keeps the password out
 * of request addresses, and a wrong password or bad form input stops at a toast.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.newfn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import constant.Global;
import root_menu.RootMenuActivity;
import root_menu.view.MeView;
import ui.Login;
import ui.Welcome;

/** Start and log in. */
public class LoginTest extends AppTest {

    @Test
    public void start() {
        ActivityController<Welcome> c = Robolectric.buildActivity(Welcome.class).setup();
        // settle(1200) lets the welcome screen's delayed hand-over run before the started intent
        // is read.
        settle(1200);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void logIn() {
        // The list is taken before log-in and read after it, so it holds the addresses answered on
        // the way.
        List<String> urls = answered();
        RootMenuActivity main = login("13800000001", "123456");
        // the password goes in the request's body, not in its address
        assertTrue(urls.toString(), urls.toString().contains("login.do") && !urls.toString().contains("userPwd"));
        assertEquals("zhangsan", Global.userInfo.getUsercode());
        click(main, R.id.me);
        MeView me = find(main.getWindow().getDecorView(), MeView.class);
        assertEquals("张三", ((TextView) me.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void wrongPassword() {
        Login login = typeLogin("13800000001", "654321");
        click(login, R.id.login);
        waitFor("refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast ends the wait; its text is checked afterwards.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("户名密码错误或者停用"));
        // A refused log-in starts no screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void badPhoneAndEmptyPassword() {
        Login login = typeLogin("1380000", "123456");
        click(login, R.id.login);
        // Form checks toast at once, so these are asserted without waiting.
        assertEquals("手机号不正确", ShadowToast.getTextOfLatestToast());
        login = typeLogin("13800000001", "");
        click(login, R.id.login);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
    }
}
