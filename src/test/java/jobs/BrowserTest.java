/*
 * Drives the app's three browser screens through Robolectric against a local server and checks
 * what each page command does. Each test logs in, opens a screen with `open`, and unwraps its
 * WebView with `web`. It then calls the page bridge through `cmd`, which runs the call on its own
 * thread the way a WebView does. It reads the page's answer with `callback`, which parses the last
 * `javascript:` URL the browser loaded. Downloads and uploads are checked byte for byte against
 * the server's files through `fetch` and `read`.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newfn.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import okhttp3.HttpUrl;
import server.Server;
import web.Browser.TextBrowser;
import web.Browser.WebBrowserY;
import web.Browser.X5Browser;
import web.Browser.X5WebView;
import zoom_img.PhotoView;
import zoom_img.ViewPagerActivity;

/** Browser: X5Browser, WebBrowserY and TextBrowser, and the page bridge APP.cmd. */
public class BrowserTest extends AppTest {

    /** The camera and gallery leave this off until the screen resumes again. */
    @After
    public void resumed() {
        // Runs after every test, including one that stops between starting the camera or gallery
        // and getting its result, so the next test starts with the flag set.
        BarterActivity.isNoBackground = true;
    }

    /**
     * `setup()` takes the screen through create, start and resume. A null `head` still puts the
     * `NativeHead` extra, but with no value, which is the case without the native title bar.
     */
    static <T extends Activity> T open(Class<T> screen, String url, String head) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("weburl", url).putExtra("medi", "薪资查询").putExtra("NativeHead", head)).setup().get();
    }

    /** The WebView showing the page (X5 without its core runs on the system one). */
    static WebView web(Activity a) {
        View v = a.findViewById(R.id.webview);
        // When the layout holds an `X5WebView`, the inner view is returned; otherwise the view is
        // already a plain `WebView`.
        return (WebView) (v instanceof X5WebView ? ((X5WebView) v).getView() : v);
    }

    /** What the page's window.APP.cmd(action, json) does: the WebView calls it on its JavaBridge thread. */
    static void cmd(WebView w, String action, String json) throws Exception {
        Object bridge = shadowOf(w).getJavascriptInterface("APP");
        // `getMethod` finds only a public `cmd(String, String)`. `setAccessible` is still needed
        // because reflection cannot invoke a public method through a class that is not itself
        // public.
        Method m = bridge.getClass().getMethod("cmd", String.class, String.class);
        m.setAccessible(true);
        // A fresh thread for each call, named like the WebView's own bridge thread, so the bridge
        // code never runs on the main looper. Work it hands to the UI thread must be posted, as on
        // a device.
        HandlerThread javaBridge = new HandlerThread("JavaBridge");
        javaBridge.start();
        FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, action, json));
        new Handler(javaBridge.getLooper()).post(call);
        // The call is done once it has returned or thrown; `call.get()` then rethrows any failure
        // wrapped in an `ExecutionException`.
        waitFor(action, call::isDone);
        javaBridge.quitSafely();
        // Runs what the bridge posted to the main thread (dialogs, started activities) before the
        // caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        // Every command must return its JSON argument unchanged, including the empty string that
        // `close` gets.
        assertEquals(json, call.get());
    }

    /** The argument the browser hands to the page's function cb, as javascript:cb(arg). */
    static JsonObject callback(final WebView w, final String cb) {
        // Waits because the browser answers after its own network or file work, not during `cmd`.
        waitFor(cb, () -> shadowOf(w).getLastLoadedUrl().startsWith("javascript:" + cb + "("));
        String js = shadowOf(w).getLastLoadedUrl();
        // Skips the 11 characters of `javascript:`, the name and the opening parenthesis, and
        // drops the closing one. For `cb` = "uploaded" and `javascript:uploaded({...})`, the JSON
        // starts at index 8 + 12 = 20 and ends before the last character.
        return new Gson().fromJson(js.substring(cb.length() + 12, js.length() - 1), JsonObject.class);
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** The app's session cookie, as its HTTP client holds it. */
    static String session(String url) {
        // Gives "JSESSIONID=value". `get()` throws if the client holds no such cookie, so an
        // absent login fails here and not in the `contains` check.
        return FNApplication.getContext().mOkHttpClient.cookieJar().loadForRequest(HttpUrl.parse(url)).stream()
                .filter(c -> c.name().equals("JSESSIONID")).map(c -> c.name() + "=" + c.value()).findFirst().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void browser() throws Exception {
        login("13800000001", "123456");
        String page = server.baseUrl() + "/pages/app/view.html?id=1072";
        // No cookie before the browser opens, so the one checked below was copied in by the
        // browser from the HTTP client.
        assertNull(CookieManager.getInstance().getCookie(page));
        X5Browser b = open(X5Browser.class, page, "1");
        WebView w = web(b);
        assertEquals(page, shadowOf(w).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(page).contains(session(page)));
        assertEquals("薪资查询", text(b, R.id.medi));

        // the manual: downloaded with progress, then shown by the PDF viewer
        String manual = server.baseUrl() + "/files/manual.pdf";
        cmd(w, "openPdf", "{\"url\":\"" + manual + "\"}");
        // Taken straight after `cmd`, while the progress dialog is the newest one.
        Dialog wait = ShadowDialog.getLatestDialog();
        Intent pdf = nextStarted(b);
        assertEquals(MuPDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertArrayEquals(fetch(manual), read(pdf.getStringExtra("path")));
        // The dialog's text must reach 100% before it is closed.
        assertEquals("加载进度：100%", find(wait.getWindow().getDecorView(), TextView.class).getText().toString());
        // The dialog may close after the file is already shown, so this waits rather than
        // asserting.
        waitFor("the progress dialog to close", () -> !wait.isShowing());

        // a photo: taken, made smaller, uploaded; the page gets the server's reply
        cmd(w, "upload", "{\"url\":\"" + server.baseUrl() + "/pages/upload.do\",\"cb\":\"uploaded\"}");
        // The chooser dialog that `upload` opens; `photograph` takes a picture and `map` picks one
        // from the gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.photograph).performClick();
        Intent shot = shadowOf(b).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // Stands in for the camera by writing a JPEG to the file the intent names. At 1600×1200 it
        // is large enough for the browser to shrink it before sending.
        try (OutputStream out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(b).receiveResult(shot, Activity.RESULT_OK, null);
        JsonObject sent = callback(w, "uploaded").getAsJsonObject("data");
        assertEquals("zhangsan", sent.get("desc").getAsString());
        // The bytes the server stored must equal the shrunk copy in the cache directory named by
        // the reply's `name`, not the original photo.
        assertArrayEquals(read(b.getCacheDir() + "/" + sent.get("name").getAsString()), fetch(sent.get("url").getAsString()));
        // a picked picture the gallery has no row for is not found, and nothing is sent
        Uri gone = Uri.parse("content://media/external/images/media/404");
        // A cursor with no rows, so the lookup of the picked URI finds nothing.
        shadowOf(b.getContentResolver()).setCursor(gone, new RoboCursor());
        cmd(w, "upload", "{\"url\":\"" + server.baseUrl() + "/pages/upload.do\",\"cb\":\"uploaded\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.map).performClick();
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());

        cmd(w, "close", "");
        // The bridge's `close` finishes the screen.
        assertTrue(b.isFinishing());
    }

    @Test
    public void pageCommands() throws Exception {
        login("13800000001", "123456");
        String page = server.baseUrl() + "/pages/app/view.html?id=1072";
        // without the native title bar a wait dialog shows until the page has loaded
        X5Browser bare = open(X5Browser.class, page, null);
        assertEquals(View.GONE, bare.findViewById(R.id.head3).getVisibility());
        // The wait dialog shows only when there is no native title bar, and finishing the page
        // dismisses it.
        assertTrue(bare.mDialog.isShowing());
        shadowOf(web(bare)).getWebViewClient().onPageFinished(web(bare), page);
        assertFalse(bare.mDialog.isShowing());

        X5Browser b = open(X5Browser.class, page, "1");
        WebView w = web(b);
        ProgressBar bar = (ProgressBar) b.findViewById(R.id.playback);
        // The progress bar follows the page's load progress and hides at 100.
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // pictures: the pager opens at the index, counts pages, a tap closes it
        String n1 = server.baseUrl() + "/upload/news/n01.png", n2 = server.baseUrl() + "/upload/news/n02.png";
        cmd(w, "viewImg", "{\"srcs\":[\"" + n1 + "\",\"" + n2 + "\"],\"index\":1}");
        final ViewPagerActivity pics = Robolectric.buildActivity(ViewPagerActivity.class, nextStarted(b)).setup().get();
        ViewPager pager = (ViewPager) pics.findViewById(R.id.pic);
        assertEquals(1, pager.getCurrentItem());
        // The label is the one-based index over the count: index 1 of 2 gives "2/2".
        assertEquals("2/2", text(pics, R.id.text));
        // Waits until the pictures have loaded from the server before touching them.
        waitFor("pictures", () -> find(pager, PhotoView.class).getDrawable() != null);
        pager.setCurrentItem(0);
        assertEquals("1/2", text(pics, R.id.text));
        // a long press on a picture saves it to the gallery
        PhotoView shown = find(pager, PhotoView.class);
        long down = SystemClock.uptimeMillis();
        // Down, a one-second wait, then up at the same point. The pause is longer than Android's
        // long-press timeout, so this is read as a long press and not a tap.
        shown.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle(1000);
        shown.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // (the host's ImageDecoder cannot read a file, so the gallery entry itself is not made here)
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "BeliSoft");
        waitFor("picture saved", () -> saved.listFiles().length == 1);
        assertTrue(BitmapFactory.decodeFile(saved.listFiles()[0].getPath()) != null);
        // The long press must not close the pager; only the tap that follows does.
        assertFalse(pics.isFinishing());
        find(pager, PhotoView.class).performClick();
        assertTrue(pics.isFinishing());

        cmd(w, "showShare", "{\"title\":\"薪资查询\",\"content\":\"4月工资\",\"imgUrl\":\"" + n1 + "\",\"url\":\"" + page + "\"}");
        // The started intent is a chooser wrapping the share intent. Its text is the content, a
        // newline, then the page URL.
        Intent share = (Intent) nextStarted(b).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("薪资查询", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("4月工资\n" + page, share.getStringExtra(Intent.EXTRA_TEXT));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(116.404);
        fix.setLatitude(39.915);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        cmd(w, "location", "{\"cb\":\"located\"}");
        JsonObject at = callback(w, "located");
        // Delta 0: the coordinates must come back exactly as set.
        assertEquals(116.404, at.get("lng").getAsDouble(), 0);
        assertEquals(39.915, at.get("lat").getAsDouble(), 0);

        // a download the page starts opens like openFile
        String invoice = server.baseUrl() + "/files/invoice.pdf";
        // Only the URL and the MIME type are real arguments; the file is downloaded and then
        // opened like `openFile`.
        shadowOf(w).getDownloadListener().onDownloadStart(invoice, "", "", "application/pdf", 0);
        assertArrayEquals(fetch(invoice), read(nextStarted(b).getStringExtra("path")));

        String full = server.baseUrl() + "/pages/app/view.html?id=1082";
        cmd(w, "HScreen", "{\"url\":\"" + full + "\",\"medi\":\"会议室预订\",\"NativeHead\":\"0\"}");
        Intent y = nextStarted(b);
        assertEquals(WebBrowserY.class.getName(), y.getComponent().getClassName());
        // All three values are passed through unchanged to the full-screen browser.
        assertEquals(full + " 会议室预订 0", y.getStringExtra("weburl") + " " + y.getStringExtra("medi") + " " + y.getStringExtra("NativeHead"));

        // back goes back in the history, then closes
        shadowOf(w).pushEntryToHistory(page);
        // Two history entries make going back possible, so back calls `goBack` once instead of
        // finishing.
        shadowOf(w).pushEntryToHistory(full);
        b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(b.isFinishing());
        // the volume keys are left to the system
        assertFalse(b.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // a page of another site that the user has followed a link to gets nothing from the bridge
        shadowOf(w).getWebViewClient().onPageStarted(w, "http://127.0.0.1:" + Server.freePort() + "/", null);
        cmd(w, "close", "");
        assertFalse(b.isFinishing());
        // Back on the app's own origin, the bridge acts again; `dialogClose` finishes the screen
        // like `close`.
        shadowOf(w).getWebViewClient().onPageStarted(w, page, null);
        cmd(w, "dialogClose", "");
        assertTrue(b.isFinishing());
    }

    @Test
    public void fullScreenBrowser() throws Exception {
        login("13800000001", "123456");
        String page = server.baseUrl() + "/pages/app/view.html?id=1082";
        WebBrowserY y = open(WebBrowserY.class, page, "0");
        WebView w = web(y);
        // With `NativeHead` "0" the title bar is hidden, and the wait dialog shows until the page
        // finishes.
        assertEquals(View.GONE, y.findViewById(R.id.head3).getVisibility());
        assertEquals(page, shadowOf(w).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(page).contains(session(page)));
        assertTrue(y.mDialog.isShowing());
        shadowOf(w).getWebViewClient().onPageFinished(w, page);
        assertFalse(y.mDialog.isShowing());
        // a link opens once, in the browser itself
        String link = server.baseUrl() + "/pages/app/view.html?id=leave";
        // Returning true keeps the WebView from loading the link itself; the browser loads it
        // once, in the same view.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, link));
        assertEquals(link, shadowOf(w).getLastLoadedUrl());
        // a page of another site that the user has followed a link to gets nothing from the bridge
        shadowOf(w).getWebViewClient().onPageStarted(w, "http://127.0.0.1:" + Server.freePort() + "/", null);
        cmd(w, "close", "");
        assertFalse(y.isFinishing());
        shadowOf(w).getWebViewClient().onPageStarted(w, link, null);

        // a picture the gallery keeps no file path for is not found
        Uri noPath = Uri.parse("content://media/external/images/media/7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        // One row whose file-path column is null: the picture is known to the gallery but has no
        // path.
        row.setResults(new Object[][]{{null}});
        shadowOf(y.getContentResolver()).setCursor(noPath, row);
        cmd(w, "upload", "{\"url\":\"" + server.baseUrl() + "/pages/upload.do\",\"cb\":\"uploaded\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.map).performClick();
        shadowOf(y).receiveResult(shadowOf(y).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());

        // a picture from the gallery is uploaded as it is
        File pic = new File(y.getCacheDir(), "n01.png");
        Files.write(pic.toPath(), fetch(server.baseUrl() + "/upload/news/n01.png"));
        cmd(w, "upload", "{\"url\":\"" + server.baseUrl() + "/pages/upload.do\",\"cb\":\"uploaded\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.map).performClick();
        Intent pick = shadowOf(y).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A file URI with no gallery row; the browser reads the file directly.
        shadowOf(y).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        JsonObject sent = callback(w, "uploaded").getAsJsonObject("data");
        // The server must hold the exact bytes, so a picked picture is not shrunk the way a photo
        // is.
        assertArrayEquals(read(pic.getPath()), fetch(sent.get("url").getAsString()));

        // the app's package goes to the installer
        String apk = server.baseUrl() + "/download/latest.apk";
        cmd(w, "downloadApp", "{\"url\":\"" + apk + "\"}");
        Intent install = nextStarted(y);
        // The installer intent carries the package MIME type and the downloaded file as its data.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(fetch(apk), read(install.getData().getPath()));
        // a download that fails says so and closes its dialog
        cmd(w, "openFile", "{\"url\":\"http://127.0.0.1:" + Server.freePort() + "/files/manual.pdf\"}");
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor("the failure", () -> "下载异常".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the progress dialog to close", () -> !wait.isShowing());

        shadowOf(w).pushEntryToHistory(page);
        shadowOf(w).pushEntryToHistory(link);
        y.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        // Volume down is left to the system, as volume up is in the X5 browser.
        assertFalse(y.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        cmd(w, "dialogClose", "");
        assertTrue(y.isFinishing());
    }

    @Test
    public void textBrowser() {
        login("13800000001", "123456");
        String page = server.baseUrl() + "/pages/app/view.html?id=1071";
        // `TextBrowser` needs only the URL extra; it loads the page and copies the session cookie
        // like the other screens.
        TextBrowser t = Robolectric.buildActivity(TextBrowser.class, new Intent().putExtra("weburl", page)).setup().get();
        assertEquals(page, shadowOf(web(t)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(page).contains(session(page)));
    }
}
