package jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fn.FNApplication;
import com.newfn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import constant.Global;
import okhttp3.Response;
import root_menu.RootMenuActivity;
import server.Server;
import ui.Login;

/**
 * Base of the job tests: the server stand-in runs on loopback for the whole run (started before
 * constant.Global loads, so the app's addresses point at it), and each test starts from a clean app.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = AppTest.HostApp.class)
public abstract class AppTest {
    protected static Server server;

    /** The app as this host runs it: a JVM has no default crash handler for the app's to hand on to, Android has. */
    public static class HostApp extends FNApplication {
        @Override
        public void onCreate() {
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            super.onCreate();
        }
    }

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = Server.startLocal();
        }
        Application app = RuntimeEnvironment.getApplication();
        // the permissions the manifest asks for are granted at install (target SDK 22)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the host lists no running task; the app reads the top one
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, RootMenuActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void closeSocket() {
        try {
            if (Global.cc != null) {
                Global.cc.close();
            }
        } catch (Exception e) {
            // already closed
        }
        Global.cc = null;
        Global.userInfo = null;
        Global.FriendsDataList = null;
        Global.GroupDataList = null;
        FNApplication.MailInfo = null;
    }

    /** Runs the main looper until the condition holds (the network answers on other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued and delayed work run for a while. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next screen the activity started, waited for. */
    public static Intent nextStarted(final Activity activity) {
        final Intent[] found = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shadowOf(activity).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Opens Login and types the account and password, as a user does. */
    public static Login typeLogin(String phone, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.ID)).setText(phone);
        ((EditText) login.findViewById(R.id.PW)).setText(password);
        return login;
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
    }

    /** The screen, created and shown from the intent that starts it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The URLs of the app's requests answered from now on. */
    public static List<String> answered() {
        final List<String> urls = new CopyOnWriteArrayList<>();
        FNApplication app = FNApplication.getContext();
        app.mOkHttpClient = app.mOkHttpClient.newBuilder().addInterceptor(c -> {
            Response r = c.proceed(c.request());
            urls.add(c.request().url().toString());
            return r;
        }).build();
        return urls;
    }

    /** The bytes a URL serves. */
    public static byte[] fetch(String url) throws Exception {
        return new URL(url).openStream().readAllBytes();
    }

    /** The first view of that class in the tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Logs in through Login and opens the main screen it starts; waits for the socket and lists. */
    public static RootMenuActivity login(String phone, String password) {
        Login login = typeLogin(phone, password);
        Login.FriendOK = Login.GroupOK = false;
        click(login, R.id.login);
        Intent main = nextStarted(login);
        ActivityController<RootMenuActivity> c = Robolectric.buildActivity(RootMenuActivity.class, main).setup();
        waitFor("socket and lists", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the server takes the socket as the user's only after it has answered the handshake
                return Global.cc != null && Global.cc.isOpen() && Login.FriendOK && Login.GroupOK
                        && server.online(Global.userInfo.getUsercode());
            }
        });
        return c.get();
    }
}
