/*
 * Tests the Me page and what hangs off it: profile fields, a new avatar from the camera or gallery
 * through the crop step to upload, a re-login after sessions expire, the push switch, theme
 * choice, the personal QR card, web pages, cache clearing and what a new MeView restores; then the
 * gesture lock's set, lock, unlock and clear, and the scanner fed synthetic camera frames holding
 * QR codes. The helpers draw patterns on the gesture pad, fake leaving and returning to the app by
 * moving the stored leave time back, start the scanner's preview and build NV21 frames. The After
 * method sets BarterActivity's static flag back after each test.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.jpush.android.api.JPushInterface;

import com.fn.BarterActivity;
import com.fn.DataCleanManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.newfn.R;
import com.ralvevan.im.bean.Friend;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;

import app.zxing.activity.CActivity;
import bean.Colleagues;
import constant.Global;
import root_menu.RootMenuActivity;
import root_menu.ThemeChangeActivity;
import root_menu.gesture.GestureActivity;
import root_menu.gesture.GestureLockActivity;
import root_menu.gesture.GestureView;
import root_menu.im.FriendImgActivity;
import root_menu.view.MeView;
import web.Browser.X5Browser;

/** Me page, gesture lock, scan. */
public class MeTest extends AppTest {

    /** The camera and gallery leave this off until the main screen resumes, which the host does not do here. */
    @After
    public void resumed() {
        // Runs after every test, whatever its outcome.
        BarterActivity.isNoBackground = true;
    }

    @Test
    public void mePage() throws Exception {
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.me);
        MeView me = find(main.getWindow().getDecorView(), MeView.class);
        // Four profile fields joined by spaces so one assertion covers them.
        assertEquals("张三 总经理办公室 办公室主任 主任", text(me, R.id.name) + " " + text(me, R.id.section) + " " + text(me, R.id.post) + " " + text(me, R.id.job));

        // avatar: camera, crop, uploadHeadimg.do; the server then serves the new picture
        assertTrue(me.iv.isClickable());
        me.iv.performClick();
        // The dialog's photograph button starts the camera for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.photograph).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera result carries no data; the crop reads the picture from the output URI the
        // capture intent set.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A 64×64 bitmap of one colour is returned in the crop's data extra.
        cropped.eraseColor(0xff2266aa);
        String before = Global.userInfo.getuHeadImg();
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The upload is done once the user's head image address differs from the one before.
        waitFor("the server's copy of the user", () -> !before.equals(Global.userInfo.getuHeadImg()));
        byte[] sent = Files.readAllBytes(new File(main.getCacheDir(), "LZC.jpg").toPath()); // the host has no SD card
        // The bytes the server now serves must equal the file written to the cache.
        assertArrayEquals(sent, fetch(Global.userInfo.getuHeadImg()));
        // the copy still logs in again when the session ends
        server.expireSessions();
        final String[] answer = new String[1];
        // The callback stores the answer and returns true to mark the message handled.
        main.app.NetRequest(String.format(Global.mapUrl.get("queryUserInfo.do"), ""), 0, new Handler(Looper.getMainLooper(), m -> {
            answer[0] = "" + m.obj;
            return true;
        }), "String");
        // A 200 code means the request got through after the re-login.
        waitFor("a re-login", () -> answer[0] != null && answer[0].contains("\"code\":200"));

        // push switch and theme
        me.findViewById(R.id.slipSwitch).performClick();
        // One press of the switch stops push.
        assertTrue(JPushInterface.stopped);
        click(main, R.id.theme);
        ActivityController<ThemeChangeActivity> theme = Robolectric.buildActivity(ThemeChangeActivity.class, nextStarted(main)).setup();
        ((GridLayout) theme.get().findViewById(R.id.gv_pics)).getChildAt(1).performClick();
        // The theme screen goes through pause, stop and destroy before the saved theme is read.
        theme.pause().stop().destroy();
        assertEquals("xxzm", BarterActivity.config.getString("theme", null));

        // my QR card
        click(main, R.id.right);
        // The top-right button opens a popup whose QR item shows the card in a dialog.
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.twocode).performClick();
        ImageView card = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.tow_code);
        // The QR code holds four comma-separated fields.
        assertEquals("zhangsan,张三,M,BLIM", decode(((BitmapDrawable) card.getDrawable()).getBitmap()));

        // promo, version, manual and about pages
        int[] ids = {R.id.two_code, R.id.versions, R.id.manual, R.id.about};
        // Parallel arrays: the button at ids[i] must open the browser at the address mapUrl keeps
        // under pages[i].
        String[] pages = {"QRCode", "cpdt.do", "operatingList.html", "about.do"};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            Intent page = nextStarted(main);
            assertEquals(X5Browser.class.getName(), page.getComponent().getClassName());
            assertEquals(Global.mapUrl.get(pages[i]), page.getStringExtra("weburl"));
            // The server must answer each address with some content.
            assertTrue(fetch(page.getStringExtra("weburl")).length > 0);
        }

        // clear cache: the size shown, then emptied
        click(main, R.id.msg);
        // The tab is left and entered again before the cache size is read.
        click(main, R.id.me);
        String size = text(me, R.id.tv_cache_size);
        assertEquals(DataCleanManager.getAppDataCacheSize(main), size);
        // The saved avatar file is in the cache, so the size is not zero.
        assertFalse("0B".equals(size));
        click(main, R.id.rl_clean_cache);
        assertEquals("当前缓存大小" + size, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0B", text(me, R.id.tv_cache_size));
        // Clearing removes the avatar file too.
        assertFalse(new File(main.getCacheDir(), "LZC.jpg").exists());

        // after a restart the push pause and the seen theme mark stay
        JPushInterface.stopped = false;
        // The flag was just cleared, so the new view must set it again from the saved switch
        // state.
        MeView again = new MeView(main);
        assertTrue(((CompoundButton) again.findViewById(R.id.slipSwitch)).isChecked());
        assertTrue(JPushInterface.stopped);
        // The new-theme mark stays hidden once a theme has been seen.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.tv_theme_new).getVisibility());
        again.findViewById(R.id.slipSwitch).performClick();
        // A second press turns push back on.
        assertFalse(JPushInterface.stopped);
    }

    @Test
    public void avatarFromGallery() {
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.me);
        click(main, R.id.img);
        ShadowDialog.getLatestDialog().findViewById(R.id.map).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Earlier starts are cleared so the null check below sees only what the cancel starts.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts no crop.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The crop starts on the picked picture's URI.
        assertEquals(photo, crop.intent.getData());
        // a cancelled crop uploads nothing
        String before = Global.userInfo.getuHeadImg();
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        settle(500);
        // Even after settle(500) for late work, the head image address is unchanged.
        assertEquals(before, Global.userInfo.getuHeadImg());
    }

    @Test
    public void gestureLock() {
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.me);
        click(main, R.id.Gesture);
        ActivityController<GestureActivity> set = Robolectric.buildActivity(GestureActivity.class, nextStarted(main)).setup();
        // The pattern is drawn twice, once to set and once to confirm; 0124 runs along the top row
        // and ends at the centre.
        draw(set.get(), "0124");
        draw(set.get(), "0124");
        assertEquals("手势密码设置成功", ShadowToast.getTextOfLatestToast());
        // time1 picks a lock delay that five seconds away does not reach and 31 seconds away does.
        click(set.get(), R.id.time1);
        set.pause().stop().destroy();

        awayAndBack(main, 5000);
        // Five seconds away: no lock screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        awayAndBack(main, 31000);
        // 31 seconds away: the lock screen is started.
        Intent locked = nextStarted(main);
        assertEquals(GestureLockActivity.class.getName(), locked.getComponent().getClassName());
        GestureLockActivity lock = Robolectric.buildActivity(GestureLockActivity.class, locked).setup().get();
        draw(lock, "0125");
        // A wrong pattern keeps the lock screen open with a hint.
        assertFalse(lock.isFinishing());
        assertEquals("手势密码错误，请重新绘制", text(lock.getWindow().getDecorView(), R.id.hint));
        draw(lock, "0124");
        // The right pattern closes it.
        assertTrue(lock.isFinishing());

        click(main, R.id.Gesture);
        set = Robolectric.buildActivity(GestureActivity.class, nextStarted(main)).setup();
        // The clear button removes the pattern, so a long absence no longer locks.
        click(set.get(), R.id.clear);
        set.pause().stop().destroy();
        awayAndBack(main, 31000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scan() throws Exception {
        RootMenuActivity main = login("13800000001", "123456");
        CActivity scan = openScanner(main);
        // A code of comma-separated fields for a person outside the friends list opens that
        // person's card with a Colleagues extra.
        showFrame(scan, "zhouba,周八,F,BLIM");
        Intent card = nextStarted(scan);
        assertEquals(FriendImgActivity.class.getName(), card.getComponent().getClassName());
        FriendImgActivity person = Robolectric.buildActivity(FriendImgActivity.class, card).setup().get();
        assertEquals("周八", text(person.getWindow().getDecorView(), R.id.name));
        assertEquals("信息中心", ((Colleagues) card.getSerializableExtra("Colleagues")).getDeptname());

        scan = openScanner(main);
        showFrame(scan, "BLQR-7f3a9c");
        waitFor("the log-in answer", () -> "扫码登录成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the scan, the server reports the logged-in user against that code.
        assertEquals("zhangsan", server.qrLogin("BLQR-7f3a9c"));
        assertTrue(scan.isFinishing());
        // the same code again, and a code the server never issued, are refused with its message
        showFrame(openScanner(main), "BLQR-7f3a9c");
        waitFor("used", () -> "二维码已使用".equals(ShadowToast.getTextOfLatestToast()));
        showFrame(openScanner(main), "BLQR-000000");
        waitFor("not issued", () -> "二维码无效".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scanFriendAndEmptyFrame() throws Exception {
        RootMenuActivity main = login("13800000001", "123456");
        CActivity scan = openScanner(main);
        showFrame(scan, null);
        // A frame with no code leaves the camera previewing.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(scan, "camera")).isPreviewing());
        showFrame(scan, "lisi,李四,F,BLIM");
        Intent card = shadowOf(scan).getNextStartedActivity();
        // A friend's code carries a Friend extra instead of a Colleagues one.
        assertEquals("lisi", ((Friend) card.getSerializableExtra("Friend")).getId());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        // ARGB pixels become a luminance source, the hybrid binarizer feeds the QR reader, and the
        // utf-8 hint lets non-ASCII fields decode.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), hints).getText();
    }

    /** Drags a finger over the points of the pattern (0-8 by rows) on the screen's pad. */
    static void draw(Activity a, String pattern) {
        GestureView pad = (GestureView) a.findViewById(R.id.gesture);
        // An unlaid pad has width 0, so it is measured and laid out at 900×900 first.
        if (pad.getWidth() == 0) {
            pad.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
            pad.layout(0, 0, 900, 900);
        }
        // cell is a third of the shorter side; any extra on the longer side is split evenly as
        // margin.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f, x = 0, y = 0;
        for (int k = 0; k < pattern.length(); k++) {
            int i = pattern.charAt(k) - '0';
            // On a 900-px pad cell is 300: point 4 gives x = 0 + 1.5 × 300 = 450 and y = 450, the
            // centre; point 2 gives x = 750, y = 150.
            x = (pad.getWidth() - 3 * cell) / 2 + (i % 3 + 0.5f) * cell;
            y = (pad.getHeight() - 3 * cell) / 2 + (i / 3 + 0.5f) * cell;
            // The first point presses down and the rest move, so the pattern is one stroke.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at the last point; with an empty pattern x and y stay 0 and the lift
        // lands in the corner.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The user leaves the app and comes back; the host clock is real, so the leave time is moved back instead. */
    static void awayAndBack(Activity a, long millis) {
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's own process is handed to the shadow ActivityManager with CACHED importance, so
        // during pause and stop the app looks to be in the background.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(a.getPackageName(), Process.myPid(), new String[]{a.getPackageName()});
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(p));
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        // Moving the stored outTime back by millis makes the absence look that long; 31000 puts it
        // 31 s in the past.
        BarterActivity.config.edit().putLong("outTime", BarterActivity.config.getLong("outTime", 0) - millis).commit();
        // Set back to foreground before the restart, so resume sees the app in front.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        in.callActivityOnResume(a);
        // settle(200) lets the work queued on resume run.
        settle(200);
    }

    /** "+" then 扫一扫, and the camera preview starts on the scanner's surface. */
    static CActivity openScanner(RootMenuActivity main) {
        click(main, R.id.right);
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.scan).performClick();
        CActivity scan = Robolectric.buildActivity(CActivity.class, nextStarted(main)).setup().get();
        SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder has no real surface, so each registered callback is told of creation by
        // hand, which starts the preview.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        return scan;
    }

    /** A camera preview frame (NV21) showing the QR code of this text (null: none). */
    static void showFrame(CActivity scan, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size s = camera.getParameters().getPreviewSize();
        // NV21 holds width × height luma bytes followed by half as many interleaved chroma bytes;
        // a 640×480 preview gives 307200 + 153600 = 460800.
        byte[] frame = new byte[s.width * s.height * 3 / 2];
        // 0xff in every byte makes a white frame.
        java.util.Arrays.fill(frame, (byte) 0xff);
        Hashtable<EncodeHintType, String> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // The code fills a square with the shorter side; with null text side is 0, the loops never
        // run and the null m is never read.
        int side = text == null ? 0 : Math.min(s.width, s.height);
        BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (m.get(x, y)) {
                    // A dark module sets the luma byte at row y, column x of the top-left square
                    // to 0; the chroma bytes stay untouched.
                    frame[y * s.width + x] = 0;
                }
            }
        }
        // The frame goes to the activity's preview callback as the camera would deliver it.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
