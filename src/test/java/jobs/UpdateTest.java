/*
 * One long test follows the update flow in order: login shows the update dialog, a truncated APK
 * left from before is fetched again, and the download is sent to the background while OkHttp's
 * dispatcher is held to one running call. The services this starts are collected. VersionService
 * then produces an install notification, and each UpdateService resource is queued to the download
 * manager and copied by hand. The copied resources make the next Welcome starts show the gif, and
 * the last steps check that refused or truncated NetRequest downloads deliver null and leave no
 * file. Each step relies on files or state left by the one before.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.fn.FNApplication;
import com.fn.UpdateService;
import com.newfn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.updata.VersionService;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Request;
import okhttp3.Response;
import root_menu.RootMenuActivity;
import ui.Welcome;

/** Update and resources. */
public class UpdateTest extends AppTest {

    @Test
    public void updateAndResources() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The progress is reset to 0 before login, so the later check for 100 reflects only this
        // run's download.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("isFristLogin", false).commit();
        RootMenuActivity.loading_process = 0;
        login("13800000001", "123456");
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) update.findViewById(R.id.msg)).getText().toString().contains("待办审批"));

        // an earlier download was cut short: update fetches the APK again
        String url = ((Map<?, ?>) update.findViewById(R.id.btn_background).getTag()).get("versionurl") + "";
        // The APK is stored under the accessory folder as the URL's hashCode plus ".apk". Two
        // bytes there stand for a download cut short, and the final byte comparison proves the
        // update fetched the file again instead of reusing them.
        Files.write(new File(app.getExternalFilesDir("accessory"), url.hashCode() + ".apk").toPath(), new byte[] {'P', 'K'});

        // update, then send the download to the background before it can finish
        final CountDownLatch hold = new CountDownLatch(1);
        Dispatcher calls = FNApplication.getContext().mOkHttpClient.dispatcher();
        // With one request allowed, the call below blocks its worker thread in onResponse until
        // the latch opens, so the APK download queued by the update button cannot start until
        // then.
        calls.setMaxRequests(1);
        FNApplication.getContext().mOkHttpClient.newCall(new Request.Builder().url(server.baseUrl()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        // The update button shows a progress dialog, whose own background button hides it while
        // the download is still held.
        update.findViewById(R.id.btn_background).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.btn_background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        // Releasing the latch and raising the limit lets the queued download run.
        calls.setMaxRequests(64);
        Intent version = null;
        List<Intent> resources = new ArrayList<>();
        // Drains every started service, keeping the last VersionService intent and every
        // UpdateService intent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (VersionService.class.getName().equals(i.getComponent().getClassName())) {
                version = i;
            } else if (UpdateService.class.getName().equals(i.getComponent().getClassName())) {
                resources.add(i);
            }
        }
        waitFor("apk offered to the installer", () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && "application/vnd.android.package-archive".equals(i.getType());
        });
        assertEquals(100, RootMenuActivity.loading_process);
        // Runs VersionService with the captured intent. Its notification 0 carries a content
        // intent whose data points at the APK, which must equal a fresh fetch byte for byte.
        Robolectric.buildService(VersionService.class, version).create().startCommand(0, 1);
        settle(50);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        File apk = new File(shadowOf(n.contentIntent).getSavedIntent().getData().getPath());
        assertTrue(apk.getName().endsWith(".apk"));
        assertArrayEquals(fetch(url), Files.readAllBytes(apk.toPath()));

        // every configured resource goes to the download manager with the session and its place
        assertEquals(5, resources.size());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        for (Intent i : resources) {
            Robolectric.buildService(UpdateService.class, i).create().startCommand(0, 1);
            // The request is looked up by the id that UpdateService stores, so it is the one this
            // start enqueued.
            ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(UpdateService.id));
            assertEquals("Cookie", r.getRequestHeaders().get(0).first);
            assertTrue(r.getRequestHeaders().get(0).second.contains("JSESSIONID="));
            assertEquals(i.getStringExtra("file"), r.getDestination().getPath());
            // the host's download manager does not fetch: do its work
            try (InputStream in = new URL(i.getStringExtra("url")).openStream()) {
                // Copying makes the resource files exist, as the Welcome starts below need them.
                Files.copy(in, new File(i.getStringExtra("file")).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // the next starts show the configured gif with its skip button, twice a day (topicGifTime 2)
        for (int start = 1; start <= 3; start++) {
            Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
            View close = w.findViewById(R.id.close);
            // Only the first two starts show the skip button; the third does not.
            assertEquals(start <= 2, close.getVisibility() == View.VISIBLE);
            if (start <= 2) {
                // The button text appears after a short delay, so the test settles before reading
                // it.
                settle(100);
                assertTrue(((TextView) close).getText().toString().startsWith("跳过"));
            }
        }

        // a download refused by the server or cut short answers nothing and leaves no file to be taken for the whole
        final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            for (;;) {
                try (Socket s = cut.accept()) {
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9999\r\n\r\nPK".getBytes());
                } catch (IOException e) {
                    // Once the socket is closed at the end, accept throws and the thread ends.
                    return;
                }
            }
        }).start();
        for (String category : new String[] {"File", "ConfigFile"}) {
            for (String u : new String[] {server.baseUrl() + "/download/none.txt", "http://127.0.0.1:" + cut.getLocalPort() + "/cut.apk"}) {
                // The array starts holding the category string itself as a marker, so the wait can
                // tell when a result has arrived, even a null one.
                final Object[] got = {category};
                FNApplication.getContext().NetRequest(u, 0, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Long messages are progress and are ignored; any other object, null
                        // included, is the result.
                        got[0] = msg.obj instanceof Long ? got[0] : msg.obj;
                    }
                }, category);
                waitFor(category + " " + u, () -> got[0] != category);
                assertNull(got[0]);
                boolean file = "File".equals(category);
                // File downloads go to the accessory folder as hash plus extension (for cut.apk,
                // hash + ".apk"), while ConfigFile ones go to a folder named after the category as
                // the bare hash; neither may exist.
                assertFalse(new File(app.getExternalFilesDir(file ? "accessory" : category), u.hashCode() + (file ? u.substring(u.lastIndexOf('.')) : "")).exists());
            }
        }
        cut.close();
    }
}
