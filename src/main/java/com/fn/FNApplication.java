/*
 * Application singleton that owns the shared services the screens use: an OkHttp client whose
 * cookies persist in SharedPreferences, the X5 web engine setup, and a dispatcher that turns each
 * network reply into a Message for one or more Handlers. NetRequest merges requests for the same
 * URL into one call, keeping the waiting Handlers in responseTargets until the reply ends. A JSON
 * reply whose code is 300 goes to doubleConnect, which logs in again and repeats the request for
 * every waiting Handler. The instance is set in the constructor, so getContext works early, but
 * mOkHttpClient and loaderimg stay null until onCreate has run. The remaining methods are UI
 * helpers: dp conversion, round bitmaps, emoticon spans, sharing, saving to the gallery,
 * double-press exit and running script strings.
 */
package com.fn;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.ralvevan.im.bean.LoginRs;
import com.ralvevan.im.bean.MailInfo;
import com.ralvevan.im.bean.WrapLoginRs;
import com.fn.persistentcookiejar.PersistentCookieJar;
import com.fn.persistentcookiejar.cache.SetCookieCache;
import com.fn.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;

import constant.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import push.PushManager;

import ui.Login;

public class FNApplication extends Application {
    /**
     * Set by the constructor and returned by getContext; BackgroundRunning also locks on it.
     */
    private static FNApplication instance;
    public static String UserAgent;
    public static boolean isBackgroundRunning = true;
    public OkHttpClient mOkHttpClient;
    public static LoaderImpl loaderimg;
    public static Handler handler;
    public static Login login;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; zero until the first
     * press.
     */
    private long exitTime;
    /**
     * Maps a request URL to the Handlers waiting for its reply; an entry lives from the first
     * NetRequest for that URL until the final result is sent.
     */
    Map<String, List<Handler>> responseTargets;
    public TextView sign, sign0;
    public static List<MailInfo> MailInfo;
    /**
     * Loaded in onCreate from the stored "web_config" bean; null if RW finds nothing.
     */
    public LinkedTreeMap<String, Object> webConfig;
    public static boolean openOK = false;

    /**
     * 判断当前应用程序处于前台还是后台
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        boolean result = false;
        // Scans the running processes for one with this package name at foreground importance; a
        // null process list leaves the result false.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                //当前应用程序处于前台运行状态
                if (appProcess.processName.equals(getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Run is true to open the socket from Global.getWebSocketClient, and false to close Global.cc
     * and clear it; any failure is only logged.
     */
    public void BackgroundRunning(boolean run) {
        synchronized (instance) {
            try {
                if (run) {
                    Global.getWebSocketClient(this).connect();
                } else {
                    if (Global.cc != null) {
                        Global.cc.close();
                        Global.cc = null;
                    }
                }
            } catch (Exception e) {
                Log.e("Z", "" + e);
            }
        }
    }


    /**
     * The Android framework builds the Application once per process, so this assignment gives the
     * static accessor its value before onCreate.
     */
    public FNApplication() {
        instance = this;
    }

    public static FNApplication getContext() {
        return instance;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel; for example, 25 dp at density
     * 2.75 gives 68.75 + 0.5 = 69.25, which becomes 69.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Last URL passed to setWebCookie, reused when it is called with null.
     */
    String WebRequestUrl;

    /**
     * Copies the cookies the OkHttp jar holds for the URL into the X5 web CookieManager, so pages
     * in the web view share the same session as the native requests.
     */
    public void setWebCookie(String url) {
        if (url != null) {
            WebRequestUrl = url;
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // The jar picks cookies by domain and path of this URL, so only cookies that would be
            // sent to it are copied.
            List<Cookie> cks = mOkHttpClient.cookieJar().loadForRequest(HttpUrl.parse(WebRequestUrl));
            for (Cookie ck : cks) {
                cookieManager.setCookie(WebRequestUrl, ck.toString());
            }
            // Sync flushes the new cookies so a page loaded right after this call sees them.
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before anything else so that failures in the rest of onCreate can be collected.
        new ExceptionCollectionUtil(this);
        loaderimg = new LoaderImpl(this);
        // LinkedTreeMap keeps keys in order, and the synchronized wrapper guards single calls;
        // compound steps use the instance lock in NetRequest and respondToTargets.
        responseTargets = Collections.synchronizedMap(new LinkedTreeMap<String, List<Handler>>());
        //<editor-fold desc="Cookie持久化">
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(10L, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(10L, TimeUnit.SECONDS)
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this)))
                .build();
        //</editor-fold>
        PushManager.INSTANSE.registerPush(this);


        //<editor-fold desc="X5(Web)相关">
        TbsDownloader.needDownload(getApplicationContext(), true);
        // Both X5 callbacks only log; nothing here waits for the engine to finish starting.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
                Log.e("app", " onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {
                Log.e("app", " onCoreInitFinished");
            }
        };

        // Download and install progress of the X5 core is only logged.
        QbSdk.setTbsListener(new TbsListener() {

            @Override
            public void onDownloadFinish(int stateCode) {
                Log.d("app", "onDownloadFinish");
            }

            @Override
            public void onInstallFinish(int stateCode) {
                Log.d("app", "onInstallFinish");
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.d("app", "onDownloadProgress:" + progress);
            }
        });

        // Starts X5 initialization with the callback above; web_config is then read on the same
        // thread.
        QbSdk.initX5Environment(getApplicationContext(), cb);
        //</editor-fold>
        this.webConfig = RW.readCurrencyBean(this, "web_config", LinkedTreeMap.class);
    }

    /**
     * Sends a GET, or a multipart POST when category is a HashMap, and delivers the result to hand
     * as a Message whose what is the given value; category otherwise chooses how the body is read
     * ("Bitmap", "File", "ConfigFile", "ByteArray" or "String"). The method is synchronized on the
     * instance, the same lock respondToTargets takes, so adding a Handler and sending the reply
     * cannot interleave.
     */
    public synchronized void NetRequest(String Url, final int what, Handler hand, final Object category) {
        try {
            // A list already present means a call for this URL is in flight: the Handler joins it
            // and no second call is made, and it receives the first call's what and category
            // handling.
            final List<Handler> targets = responseTargets.get(Url);
            // A null hand is allowed; the request then runs only to fill caches or files.
            if (targets != null) {
                if (hand != null) {
                    if (!targets.contains(hand))

                        targets.add(hand);
                }
            } else {
                // Registering the list before enqueueing lets any later call for the same URL find
                // it and join.
                final List<Handler> newTargets = new ArrayList<>();
                responseTargets.put(Url, newTargets);
                if (hand != null)
                    newTargets.add(hand);

                // UserAgent is a static field that this method reads but never sets.
                Request.Builder RBuilder = new Request.Builder().addHeader("User-Agent", UserAgent)
                        .url(Url);
                // Every map entry becomes a form part; a File value is sent as a file part with
                // its own name, and any other value is sent as its toString text, so a null value
                // throws and reaches the outer catch.
                if (category instanceof HashMap) {
                    HashMap<String, Object> paramsMap = (HashMap<String, Object>) category;
                    MultipartBody.Builder builder = new MultipartBody.Builder();//创建MultipartBody.Builder，用于添加请求的数据
                    builder.setType(MultipartBody.FORM);
                    for (String key : paramsMap.keySet()) {
                        Object object = paramsMap.get(key);
                        if (object instanceof File) {
                            File file = (File) object;
                            // A null media type leaves the file part without a Content-Type.
                            builder.addFormDataPart(key, file.getName(), RequestBody.create(null, file));
                        } else {
                            builder.addFormDataPart(key, object.toString());
                        }
                    }
                    RBuilder.post(builder.build());
                }
                // Callbacks arrive on an OkHttp worker thread; results reach the UI only through
                // the Handlers.
                mOkHttpClient.newCall(RBuilder.build()).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure sends null to every waiting Handler and ends the
                        // entry.
                        respondToTargets(null, true, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String cate;
                        // Form posts are always read as "String"; any other category must be
                        // non-null, and a category name with no case sends nothing, so its
                        // Handlers stay registered.
                        if (category instanceof HashMap) {
                            cate = "String";
                        } else {
                            cate = category.toString();
                        }
                        switch (cate) {
                            case "Bitmap":
                                try {
                                    // The body is read fully into memory, so the same bytes can be
                                    // decoded twice: once for size and once for pixels.
                                    byte[] bytes = response.body().bytes();
                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                    opt.inJustDecodeBounds = true;
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                                    // Integer division against a 540 by 960 target; for example, a
                                    // 2160 by 1920 image gives scalex 4 and scaley 2, so
                                    // inSampleSize is 4 and the bitmap is decoded at 540 by 480.
                                    // Images smaller than the target give 0, which BitmapFactory
                                    // treats as 1.
                                    int scalex = opt.outWidth / 540;
                                    int scaley = opt.outHeight / 960;
                                    opt.inJustDecodeBounds = false;
                                    opt.inSampleSize = scalex > scaley ? scalex : scaley;
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                                    // The decoded bitmap is cached under the URL before it is
                                    // handed out.
                                    loaderimg.addBitmap(Url, bitmap);
                                    respondToTargets(bitmap, true, null);
                                } catch (Exception e) {
                                    respondToTargets(null, true, null);
                                }
                                break;
                            case "File":
                                try {
                                    File castfile;
                                    String fileName;
                                    // Holds the file extension once one is found; it is used only
                                    // to name the saved file.
                                    String mimeType = "*/*";
                                    // The name comes from the filename parameter of
                                    // Content-Disposition, or else from the URL text after its
                                    // last slash.
                                    String head = response.header("Content-Disposition");
                                    if (head != null) {
                                        // The capture runs to the next semicolon, so any quotes
                                        // around the name are kept.
                                        String fileNameRegex = "filename=([^;]+)";
                                        Pattern pat = Pattern.compile(fileNameRegex, Pattern.CASE_INSENSITIVE);
                                        Matcher mat = pat.matcher(head);
                                        if (mat.find()) {
                                            fileName = mat.group(1);
                                        } else {
                                            fileName = Url.substring(Url.lastIndexOf("/") + 1);
                                        }
                                    } else {
                                        fileName = Url.substring(Url.lastIndexOf("/") + 1);
                                    }
                                    // An extension shorter than six characters is kept on the
                                    // cached name; for example, "report.pdf" becomes
                                    // "<Url.hashCode()>.pdf", while a name without a dot, or with
                                    // a long extension, gets the bare hash.
                                    int i = fileName.lastIndexOf(".");
                                    if (i != -1) {
                                        mimeType = fileName.substring(i + 1);
                                        if (mimeType.length() < 6) {
                                            castfile = new File(getExternalFilesDir("accessory"), Url.hashCode() + "." + mimeType);
                                        } else {
                                            castfile = new File(getExternalFilesDir("accessory"), Url.hashCode() + "");
                                        }
                                    } else {
                                        castfile = new File(getExternalFilesDir("accessory"), Url.hashCode() + "");
                                    }
                                    // Files are cached by URL hash, so a second request for a URL
                                    // whose file already exists skips the download and returns the
                                    // stored file.
                                    if (!castfile.exists()) {
                                        saveDownload(response, castfile);
                                    }
                                    // The original file name is passed along so respondToTargets
                                    // can attach its extension as "mimeType".
                                    respondToTargets(castfile, true, fileName);
                                } catch (Exception e) {
                                    respondToTargets(null, true, null);
                                }
                                break;
                            case "ConfigFile":
                                try {
                                    File castfile;
                                    String fileName;
                                    String head = response.header("Content-Disposition");
                                    if (head != null) {
                                        String fileNameRegex = "filename=([^;]+)";
                                        Pattern pat = Pattern.compile(fileNameRegex, Pattern.CASE_INSENSITIVE);
                                        Matcher mat = pat.matcher(head);
                                        if (mat.find()) {
                                            fileName = mat.group(1);
                                        } else {
                                            fileName = Url.substring(Url.lastIndexOf("/") + 1);
                                        }
                                    } else {
                                        fileName = Url.substring(Url.lastIndexOf("/") + 1);
                                    }
                                    // Config files are always stored under the bare URL hash, with
                                    // no extension, in their own directory.
                                    castfile = new File(getExternalFilesDir("ConfigFile"), Url.hashCode() + "");
                                    if (!castfile.exists()) {
                                        saveDownload(response, castfile);
                                    }
                                    respondToTargets(castfile, true, fileName);
                                } catch (Exception e) {
                                    respondToTargets(null, true, null);
                                }
                                break;
                            case "ByteArray":
                                // The raw body goes out unchanged; a read error here is not caught
                                // inside the switch.
                                respondToTargets(response.body().bytes(), true, null);
                                break;
                            case "String":
                                try {
                                    String str = response.body().string();
                                    // Gson parses JSON numbers into Double inside a LinkedTreeMap,
                                    // so "code" is either a String or a Double; a body that is not
                                    // a JSON object throws and the Handlers get null.
                                    LinkedTreeMap<String, Object> resData = new Gson().fromJson(str, LinkedTreeMap.class);
                                    // A code of 300, as text or as a number, hands the request to
                                    // doubleConnect instead of answering; any other reply is sent
                                    // as the raw JSON string.
                                    Object code = resData.get("code");
                                    if (code != null) {
                                        if (code instanceof String) {
                                            if ("300".equals(code)) {
                                                doubleConnect(Url, what, hand, category);
                                            } else {
                                                respondToTargets(str, true, null);
                                            }
                                        } else {
                                            if ((Double) code == 300) {
                                                doubleConnect(Url, what, hand, category);
                                            } else {
                                                respondToTargets(str, true, null);
                                            }
                                        }
                                    } else {
                                        respondToTargets(str, true, null);
                                    }
                                } catch (Exception e) {
                                    Log.e("Z", "取字符串异常：", e);
                                    respondToTargets(null, true, null);
                                }
                                break;
                        }
                    }

                    /** Writes a successful response's body to castfile, telling the handlers the progress; a broken download leaves no file. */
                    private void saveDownload(Response response, File castfile) throws IOException {
                        // A non-2xx reply throws before the file is created, so an error page is
                        // never cached as the file.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // The length is -1 when the server does not send one; progress is then
                        // skipped.
                        long contentLength = response.body().contentLength();
                        InputStream is = response.body().byteStream();
                        FileOutputStream fileOutputStream = new FileOutputStream(castfile);
                        try {
                            byte[] buf = new byte[1024 * 5];
                            int ch;
                            while ((ch = is.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, ch);
                                if (contentLength > 0) {
                                    // Progress messages carry a Long percent with isOver false, so
                                    // the Handlers stay registered; for example, 5120 of 20480
                                    // bytes gives 25.
                                    respondToTargets(castfile.length() * 100 / contentLength, false, null);
                                }
                            }
                            fileOutputStream.flush();
                        } catch (IOException e) {
                            // a part of the file would be taken for the whole next time
                            castfile.delete();
                            throw e;
                        } finally {
                            fileOutputStream.close();
                            is.close();
                        }
                    }

                    // Sends data to every Handler waiting on this URL, all with the request's
                    // what, and removes the URL entry once isOver is true, so the next NetRequest
                    // for it starts a fresh call.
                    public void respondToTargets(Object data, boolean isOver, String filename) {
                        // NetRequest adds handlers on the main thread under the same lock
                        synchronized (FNApplication.this) {
                            // The list can already be gone if doubleConnect took it, and then
                            // nothing is sent.
                            List<Handler> list = responseTargets.get(Url);
                            if (list != null) {
                                for (Handler callback : list) {
                                    Message msg = callback.obtainMessage();
                                    msg.obj = data;
                                    msg.what = what;
                                    // The extension goes in the Bundle under "mimeType" only when
                                    // it has fewer than six characters, matching the naming rule
                                    // used for stored files.
                                    if (filename != null) {
                                        int i = filename.lastIndexOf(".");
                                        if (i != -1) {
                                            String mimeType = filename.substring(i + 1);
                                            if (mimeType.length() < 6) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("mimeType", mimeType);
                                                msg.setData(bundle);
                                            }
                                        }
                                    }
                                    callback.sendMessage(msg);
                                }
                                // Intermediate messages keep the entry, so Handlers that join
                                // during a download receive the rest of the progress and the final
                                // file.
                                if (isOver) {
                                    responseTargets.remove(Url);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e1) {
            // A failure while building or enqueueing the request drops the entry and tells only
            // this caller's Handler, with a null obj.
            responseTargets.remove(Url);
            if (hand != null) {
                Message msg = hand.obtainMessage();
                msg.obj = null;
                msg.what = what;
                hand.sendMessage(msg);
            }
        }
    }

    /**
     * Runs when a reply carries code 300: it takes the waiting Handlers off the URL, logs in again
     * with the stored credentials, and on success repeats the original request for the first
     * caller and for each of those Handlers.
     */
    public synchronized void doubleConnect(final String url, final int what, final Handler hand, final Object category) {
        // Removing the entry first means a new NetRequest for this URL starts a new call instead
        // of joining the one that got 300.
        final List<Handler> hands = responseTargets.remove(url);
        // Posting to the static handler moves the login off the OkHttp thread; handler must
        // already be set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The "login.do" URL template is filled with the login id and the device id, in
                // that order; the encoded password is sent as a form field, so the login goes out
                // as a multipart POST.
                String loginUrl = String.format(Global.mapUrl.get("login.do"), Global.userInfo.getLoginId(), Global.userInfo.getDeviceId());
                HashMap<String, Object> form = new HashMap<>();
                form.put("userPwd", Global.userInfo.getEncodePwd());
                // The login reply comes back through the "String" branch of NetRequest, with what
                // set to 0.
                NetRequest(loginUrl, 0, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            String str = (String) msg.obj;
                            WrapLoginRs wlr = new Gson().fromJson(str, WrapLoginRs.class);
                            LoginRs lr = wlr.getData();
                            // Success needs both a wrapper code of "200" and a login flag of "0";
                            // any other result, or a parse failure, falls through to the messages
                            // below.
                            if ("200".equals("" + wlr.getCode())) {
                                switch (lr.getLoginflag()) {
                                    case "0":
                                        Log.e("Z", "重连成功");
                                        // The first NetRequest below creates a fresh entry and
                                        // starts the call, and the later ones find that entry and
                                        // join it, so only one new request is sent.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("Z", "重新请求");
                                                // Pushes the new session cookies to the web view
                                                // before the request is repeated.
                                                setWebCookie(null);
                                                NetRequest(url, what, hand, category);
                                                for (Handler h : hands) {
                                                    NetRequest(url, what, h, category);
                                                }
                                            }
                                        });
                                        return;
                                }
                            }
                        } catch (Exception e1) {

                        }
                        // When the login fails, each saved Handler gets an empty message carrying
                        // only what, so callers see a null obj as failure.
                        for (Handler h : hands) {
                            h.sendMessage(h.obtainMessage(what));
                        }
                    }
                }, form);
            }
        });
    }

    /**
     * 执行Js脚本
     *
     * @param jScode 脚本
     * @param def    失败默认值
     * @return 执行结果，失败时返回默认值
     */
    public static <T> T runJsCode(String jScode, T def) {
        // Only strings starting with "js:" are run as script; for example, "js:1+2" evaluates
        // "1+2", while any other string is returned as it is.
        Object o;
        if (jScode.startsWith("js:")) {
            String s = jScode.substring(3);
            Context rhino = Context.enter();
            // Level -1 makes Rhino interpret the script instead of compiling it to Java classes.
            rhino.setOptimizationLevel(-1);
            try {
                Scriptable scope = rhino.initStandardObjects();
                o = rhino.evaluateString(scope, s, "JavaScript", 1, null);
            } catch (Exception e) {
                return def;
            } finally {
                // Every Context.enter must be paired with Context.exit on the same thread; the
                // finally block keeps that pairing on the error path too.
                Context.exit();
            }
        } else {
            o = jScode;
        }
        // The cast to T is unchecked, so a result of another type fails at the caller's
        // assignment, not here.
        return (T) o;
    }

    /**
     * Needs two back presses within 2000 ms; for example, presses 1500 ms apart exit, while
     * presses 2500 ms apart only show the toast again.
     */
    public void isExit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            // Closes the static login activity, then the socket, then ends the process.
            login.finish();
            exitCC();
            System.exit(0);
        }
    }

    /**
     * Closing errors are ignored, and then Global.cc keeps its old value.
     */
    public void exitCC() {
        if (Global.cc != null) {
            try {
                Global.cc.close();
                Global.cc = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the image through loaderimg, writes it as a JPEG file, and adds it to the system
     * gallery.
     */
    public void saveImageToGallery(final String url) {
        loaderimg.downloadImage(url, 0, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    try {
                        // Uses the external cache when storage is mounted and the internal cache
                        // otherwise; the file is named by the current time in milliseconds.
                        File appDir = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? FNApplication.this.getExternalCacheDir() : FNApplication.this.getCacheDir(), "BeliSoft");
                        appDir.mkdirs();
                        String fileName = System.currentTimeMillis() + ".jpg";
                        File file = new File(appDir, fileName);
                        FileOutputStream fos = new FileOutputStream(file);
                        // Quality 80 out of 100, written in full before the MediaStore insert
                        // reads the file by its path.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                        fos.close();

                        String fileAbsolutePath = file.getAbsolutePath();
                        // The URL is stored as the image description; the scan broadcast then
                        // tells the media scanner about the new file.
                        MediaStore.Images.Media.insertImage(FNApplication.this.getContentResolver(), fileAbsolutePath, fileName, url);
                        FNApplication.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileAbsolutePath)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Output is a square whose side is the bitmap's width, cut from its top; a rounded rectangle
     * with a radius of half the side draws a full circle.
     */
    public Bitmap getcircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, bitmap.getWidth() / 2, bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, so everything outside
        // it stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public Drawable getRectDrawable(Bitmap bitmap) {
        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // The radius is in pixels, so corners look smaller on denser screens.
        circularBitmapDrawable.setCornerRadius(15);
        return circularBitmapDrawable;
    }

    /**
     * Replaces each token such as "[f012]" with the drawable resource of the same name, sized 25
     * dp square, and changes the given string in place as well as returning it.
     */
    public SpannableString MatchingImage(SpannableString Str) {
        try {
            String pattern = "\\[(f\\d{3})\\]";
            // The catch surrounds the whole loop, so a token with no matching drawable stops the
            // loop there and the tokens after it stay as text.
            Matcher matcher = Pattern.compile(pattern).matcher(Str);
            while (matcher.find()) {
                int resID = getResources().getIdentifier(matcher.group(1), "drawable", getPackageName());
                Drawable drawable = getResources().getDrawable(resID);
                drawable.setBounds(0, 0, dip2px(25), dip2px(25));
                ImageSpan span = new ImageSpan(drawable);
                Str.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
        }
        return Str;
    }

    /**
     * The arguments are read by position: 0 is the title, 1 the text, 2 the image URL and 3 the
     * link, so platforms that use the link need at least four values.
     */
    public void showShare(final String... str) {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // The callback sets the fields that fit each platform; platforms not listed in the switch
        // keep OnekeyShare's default content.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                switch (platform.getName()) {
                    case "WechatMoments":
                    case "WechatFavorite":
                    case "Wechat":
                        paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                        paramsToShare.setTitle(str[0]);
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        paramsToShare.setUrl(str[3]);
                        break;
                    case "QQ":
                        paramsToShare.setTitle(str[0]);
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        paramsToShare.setTitleUrl(str[3]);
                        break;
                    // QZone takes the title as the site name and the link as the site URL.
                    case "QZone":
                        paramsToShare.setSite(str[0]);
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        paramsToShare.setSiteUrl(str[3]);
                        break;
                    // Weibo and Twitter get only the text and the image, with no link.
                    case "SinaWeibo":
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        break;
                    case "TencentWeibo":
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        break;
                    case "Facebook":
                        paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        paramsToShare.setUrl(str[3]);
                        break;
                    case "Twitter":
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        break;
                    case "Email":
                        // Email and SMS start with an empty recipient for the user to fill in.
                        paramsToShare.setAddress("");
                        paramsToShare.setTitle(str[0]);
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        break;
                    case "ShortMessage":
                        paramsToShare.setAddress("");
                        paramsToShare.setTitle(str[0]);
                        paramsToShare.setText(str[1]);
                        paramsToShare.setImageUrl(str[2]);
                        break;
                }
            }
        });
        // 启动分享GUI
        oks.show(this);
    }

}
