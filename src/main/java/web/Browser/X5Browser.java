/*
 * Hosts a web page in an X5 WebView and exposes a JavaScript bridge named "APP" that lets the page
 * download and open files, upload a photo, share, view images, open another browser, close, and
 * request a location. File downloads and photo uploads run through app.NetRequest and report back
 * to a single Handler: message 0 carries download progress or the finished file, and message 32
 * carries the upload reply. The upload is a multi-step chain: the "upload" command stores the
 * target url and callback name, opens a chooser dialog, onClick starts the gallery or camera,
 * onActivityResult compresses the image, and sendData posts it. Both the upload reply and the
 * location result reach the page by loading a "javascript:" url that calls the page's callback.
 */
package web.Browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.in.LocationService;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.fn.BarterActivity;
import com.fn.YDialog;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import constant.Global;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import tools.StringUtil;

import zoom_img.ViewPagerActivity;

/**
 * Activity whose dialog, uploadUrl and method fields are shared between the JavaScript bridge, the
 * click and result callbacks, and the Handler.
 */
public class X5Browser extends BarterActivity {
    /**
     * Created in init; the bridge, the key handling and the callbacks all check or use it after
     * that.
     */
    private X5WebView webView;
    /**
     * Holds whichever dialog was opened last, either the download progress YDialog or the upload
     * chooser; the Handler, onClick and the download listener all dismiss or update this one
     * reference.
     */
    private Dialog dialog;
    /**
     * Receives what 0 from file downloads and what 32 from photo uploads; it is created before
     * init so the bridge and download listener can pass it to app.NetRequest.
     */
    Handler handler;
    /**
     * Start url from the "weburl" extra; also stored as webView.page and used for the cookie and
     * the same-site check.
     */
    String url;
    //上传照片地址
    String uploadUrl;
    //ProgressBar
    private ProgressBar playback;
    /**
     * Is never read or written here.
     */
    int progress;
    /**
     * Comes from the "zoom" extra and turns the built-in zoom controls on or off.
     */
    boolean Zoom;
    //上传完成后回调的 JS 方法名
    String method;

    /**
     * The native header is shown only when the "NativeHead" extra is exactly "1"; in every other
     * case, including a missing extra, head3 is hidden and a progress view is shown instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views used below already exist when this
        // method continues.
        setContentView(R.layout.x5_browser_activity);
        super.onCreate(savedInstanceState);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what 0 handles download messages, what 32 handles upload replies, and any other
                // code is ignored.
                switch (msg.what) {
                    case 0:
                        // A null obj means the download failed, a File means it finished, and any
                        // other value is treated as a percentage for the YDialog hint, for example
                        // 42 shows "加载进度：42%".
                        if (null == msg.obj) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Toast.makeText(X5Browser.this, "下载异常", Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof File) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Bundle bundle = msg.getData();
                            // The bundle's "mimeType" is appended to "", so a missing key is
                            // passed to OpenFile as the text "null" rather than as null.
                            if (null != bundle) {
                                StringUtil.OpenFile((File) msg.obj, X5Browser.this, bundle.get("mimeType") + "");
                            } else {
                                StringUtil.OpenFile((File) msg.obj, X5Browser.this, null);
                            }
                        } else {
                            // Only a YDialog can show the hint; when the upload chooser Dialog is
                            // current, the progress value is dropped.
                            if (dialog != null && dialog instanceof YDialog) {
                                ((YDialog) dialog).setHint("加载进度：" + msg.obj + "%");
                            }
                        }
                        break;
                    case 32:
                        cancelProgress();
                        // The reply is inserted into the script unquoted, so with method "onUp"
                        // and obj {"code":0} the page runs javascript:onUp({"code":0}); the reply
                        // therefore has to be a valid JavaScript expression.
                        if (null != msg.obj) {
                            try {
                                webView.loadUrl("javascript:" + method + "(" + msg.obj + ")");
                            } catch (Exception e) {
                                Log.e("Z", "Exception:" + e);
                            }
                        } else {
                            Toast.makeText(X5Browser.this, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
        // 设置透明
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        try {
            // Build.VERSION.SDK is a string, so it is parsed first; a parse failure is caught and
            // only skips the hardware acceleration flag.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        X5WebView.setSmallWebViewEnabled(true);
        //获取传入的值
        Intent intent = getIntent();
        String NativeHead = intent.getStringExtra("NativeHead");
        if (!"1".equals(NativeHead)) {
            findViewById(R.id.head3).setVisibility(View.GONE);
            // Without the native header the playback bar stays null, which is why
            // onProgressChanged checks it before use.
            showProgress(this, null, true);
        } else {
            playback = (ProgressBar) findViewById(R.id.playback);
            String medi = intent.getStringExtra("medi");
            if (null != medi) {
                ((TextView) findViewById(R.id.medi)).setText(medi);
            }
            Button left = (Button) findViewById(R.id.left);
            Drawable img = getResources().getDrawable(R.drawable.selector_back);
            // The back icon is given fixed bounds of 48 by 20 dp, converted to pixels, so its size
            // does not depend on the drawable's own size.
            img.setBounds(0, 0, app.dip2px(48.0F), app.dip2px(20.0F));
            left.setCompoundDrawables(img, null, null, null);
        }
        Zoom = intent.getBooleanExtra("zoom", false);
        url = intent.getStringExtra("weburl");
        // init reads Zoom and url, so both must be set before this call.
        init();
    }

    /**
     * Registers the bridge, the progress and download callbacks and the WebView settings, then
     * loads url last, after the cookie and webView.page are set.
     */
    @SuppressLint("NewApi")
    private void init() {
        webView = (X5WebView) findViewById(R.id.webview);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String cmd(String command, final String json) {
                // When WebBrowserY.sameSite rejects the current page against the start url, the
                // command does nothing and json is simply returned.
                if (!WebBrowserY.sameSite(webView.page, url)) {
                    return json;
                }
                switch (command) {
                    // get, post and getResource are accepted but take no action.
                    case "get":
                        break;
                    case "post":
                        break;
                    case "getResource":
                        break;
                    // openPdf and downloadApp fall through to openFile, so all three parse json as
                    // a UrlBean and download urlBean.url.
                    case "openPdf":
                        //文件
                    case "downloadApp":
                        //下载
                    case "openFile":
                        UrlBean urlBean = new Gson().fromJson(json, UrlBean.class);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dialog = new YDialog(X5Browser.this);
                                dialog.show();
                            }
                        });
                        // The request can start before the posted runnable has shown the YDialog;
                        // until dialog is assigned, progress messages find no YDialog and are
                        // skipped.
                        app.NetRequest(urlBean.url, 0, handler, "File");
                        break;
                    case "upload": {
                        // url and cb are kept in fields because the upload itself happens later in
                        // sendData and the reply is handled in the Handler.
                        final Upload upload = new Gson().fromJson(json, Upload.class);
                        uploadUrl = upload.url;
                        method = upload.cb;
                        try {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    View view = View.inflate(X5Browser.this, R.layout.image_change, null);
                                    dialog = new Dialog(X5Browser.this, R.style.transparentFrameWindowStyle);
                                    dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    Window window = dialog.getWindow();
                                    // 设置显示动画
                                    window.setWindowAnimations(R.style.img_change);
                                    WindowManager.LayoutParams wl = window.getAttributes();
                                    //设置显示位置
                                    wl.y = getWindowManager().getDefaultDisplay().getHeight();
                                    // 设置对话框大小
                                    wl.width = WindowManager.LayoutParams.MATCH_PARENT;
                                    wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    dialog.onWindowAttributesChanged(wl);
                                    // 设置点击外围解散
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();
                                }
                            });
                        } catch (Exception e) {
                            Log.e("Z", "upload" + e);
                        }
                        break;
                    }

                    case "dialogClose":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Passing a null event is acceptable because onKeyDown only reads
                                // keyCode for BACK: it goes back in history if it can and
                                // otherwise finishes the activity.
                                onKeyDown(KeyEvent.KEYCODE_BACK, null);
                            }
                        });
                        break;
                    case "showShare":
                        //分享
                        LinkedTreeMap<String,String> data = new Gson().fromJson(json, LinkedTreeMap.class);
                        app.showShare(data.get("title"),data.get("content"),data.get("imgUrl"),data.get("url"));
                        break;
                    case "viewImg":
                        // A malformed payload is only logged with the raw json, so a bad request
                        // opens nothing.
                        try {
                            BrowserViewImgBean images = new Gson().fromJson(json, BrowserViewImgBean.class);
                            Intent i = new Intent(X5Browser.this, ViewPagerActivity.class);
                            i.putExtra("picPath", images.getSrcs());
                            i.putExtra("index", images.getIndex());
                            startActivity(i);
                        } catch (Exception e) {
                            Log.e("Z", "异常值：" + json);
                        }
                        break;
                    case "HScreen":
                        // This local url hides the url field within this case only.
                        UrlBean url = new Gson().fromJson(json, UrlBean.class);
                        Intent intent = new Intent(X5Browser.this, WebBrowserY.class);
                        intent.putExtra("medi", url.medi);
                        intent.putExtra("weburl", url.url);
                        intent.putExtra("NativeHead", url.NativeHead);
                        startActivity(intent);
                        break;
                    case "close":
                        finish();
                        break;
                    case "location":
                        LocationService locationService = new LocationService(X5Browser.this);
                        LocationClientOption mOption = locationService.getDefaultLocationClientOption();
                        mOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                        mOption.setCoorType("bd09ll");
                        locationService.setLocationOption(mOption);
                        // The listener stops the service only after a usable fix, meaning a
                        // non-null location whose type is not a server error; until then it keeps
                        // listening.
                        locationService.registerListener(new BDLocationListener() {
                            @Override
                            public void onReceiveLocation(BDLocation location) {
                                if (location != null
                                        && location.getLocType() != BDLocation.TypeServerError) {
                                    Gson gson = new Gson();
                                    Map<String, Double> map = new HashMap<>();
                                    map.put("lng", location.getLongitude());
                                    map.put("lat", location.getLatitude());
                                    // The result is a JSON object with keys lng and lat, in the
                                    // bd09ll coordinates set above, passed straight as the
                                    // callback argument.
                                    final String loc = gson.toJson(map);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The callback name is read again from the original
                                                // json here instead of the method field, so a
                                                // location request does not overwrite the upload
                                                // callback.
                                                Upload upload = new Gson().fromJson(json, Upload.class);
                                                webView.loadUrl("javascript:" + upload.cb + "(" + loc + ")");
                                            } catch (Exception e) {
                                                Log.e("Z", "Exception:" + e);
                                            }
                                        }
                                    });
                                    locationService.stop();
                                }
                            }
                        });
                        locationService.start();
                        break;
                }
                return json;
            }
        }, "APP");
        webView.setProgressChanged(new X5WebView.ProgressChanged() {

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                if (playback != null) {
                    playback.setProgress(newProgress);
                    // The bar stays visible while loading and is hidden and reset to 0 at 100 so
                    // the next load starts from empty.
                    if (newProgress != 100) {
                        playback.setVisibility(View.VISIBLE);
                    } else {
                        playback.setVisibility(View.GONE);
                        playback.setProgress(0);
                    }
                }
            }
        });
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                YDialog ydialog = new YDialog(X5Browser.this);
                // This dialog cannot be cancelled, so it stays until the Handler dismisses it on
                // success or failure.
                ydialog.setCancel(false);
                ydialog.show();
                dialog = ydialog;
                app.NetRequest(url, 0, handler, "File");
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(Zoom);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The cookie is set for url before the first loadUrl so that the first request already
        // carries it.
        app.setWebCookie(url);
        // page starts as the start url and is what the bridge's same-site check compares against.
        webView.page = url;
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // The cache directories are private app dirs created on demand by getDir.
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCachePath(getDir("appcache", MODE_PRIVATE).getPath());
        webSettings.setDatabasePath(getDir("databases", MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(getDir("geolocation", MODE_PRIVATE).getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isNoBackground is cleared before leaving for the gallery or camera and set back to true
        // here on return.
        isNoBackground = true;
    }

    /**
     * map opens the gallery with request code 1 and photograph opens the camera with request code
     * 2; after any click, a showing dialog is cancelled, so the upload chooser closes once a
     * choice is made.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map:
                isNoBackground = false;
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, 1);
                break;

            case R.id.photograph:
                isNoBackground = false;
                try {
                    Camera c;
                    // Opening and at once releasing the camera checks that it can be used; if it
                    // cannot, the exception skips the capture intent and shows the permission
                    // hint.
                    c = Camera.open();
                    c.release();
                    Intent intent1 = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile
                            (new File(getExternalFilesDir("accessory"), "LZC.jpg")));
                    startActivityForResult(intent1, 2);
                } catch (Exception e) {
                    Toast.makeText(this, "在权限管理中请允许本程序调用摄像头", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.left:
                finish();
                break;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    //返回图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri uri = data.getData();
                    path = null;
                    // A content uri with an authority is resolved through the DATA column to a
                    // file path, and one without an authority is used as a plain path.
                    if (!TextUtils.isEmpty(uri.getAuthority())) {
                        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                        if (null == cursor) {
                            Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // If the cursor is empty or has no DATA column, path stays null and the
                        // not-found toast below is shown.
                        if (cursor.moveToFirst() && column >= 0) {
                            path = cursor.getString(column);
                        }
                        cursor.close();
                    } else {
                        path = uri.getPath();
                    }
                    if (null == path) {
                        Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sendData(bitmapZIP(path, getCacheDir()));
                    break;
                case 2:
                    // Reads the fixed file that the camera intent was told to write.
                    path = getExternalFilesDir("accessory") + "/LZC.jpg";
                    sendData(bitmapZIP(path, getCacheDir()));
                    break;
            }
        }
    }

    /**
     * Writes a downscaled JPEG copy of inPath into outDir and returns it; the File is returned
     * even when decoding or writing throws, so it may not exist or may be incomplete.
     */
    public File bitmapZIP(String inPath, File outDir) {
        File outFile = null;
        // Only the low 24 bits of the time are kept, so names have at most five base-36
        // characters; the largest value 0xffffff gives "9zldr", and the names repeat every
        // 16777216 milliseconds.
        long time = System.currentTimeMillis() & 0xffffff;
        String name = Long.toString(time, 36) + ".jpg";
        outFile = new File(outDir, name);
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode only reads the image size, without loading any pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(inPath, opt);
            int width = opt.outWidth;
            int height = opt.outHeight;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Integer division by the screen size gives the reduction factor: a 4000x3000 image on
            // a 1080x1920 screen gives scalex 3 and scaley 1, so inSampleSize is 3, and an image
            // smaller than the screen gives 0, which the decoder treats as 1.
            int scalex = width / metrics.widthPixels;
            int scaley = height / metrics.heightPixels;
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = scalex > scaley ? scalex : scaley;
            Bitmap bitmap = BitmapFactory.decodeFile(inPath, opt);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
            // Quality 80 JPEG, written through a buffered stream that is flushed and closed on
            // success.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            Log.e("Z", "图片压缩异常:", e);
        }
        return outFile;
    }

    /**
     * Posts the file and the user code to uploadUrl with what 32, so the reply arrives in the
     * Handler, which closes the progress and calls the stored JS callback; the "upload" command
     * must have set uploadUrl and method first.
     */
    public void sendData(final File file) {
        showProgress(this, "上传图片中..", false);
        app.NetRequest(uploadUrl, 32, handler, new HashMap<String, Object>() {
            {
                put("file", file);
                put("desc", Global.userInfo.getUsercode());

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key is used to go forward in the page history.
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            default:
                // Only menu and back are handled here; they return true, and every other key goes
                // to the superclass.
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Gson target for the download and HScreen payloads: url is the address, while medi and
     * NativeHead are passed on as extras of the same names.
     */
    class UrlBean {
        String url;
        String medi;
        String NativeHead;
    }

    /**
     * Gson target for the upload and location payloads: url is the upload address and cb is the
     * JavaScript function called with the result.
     */
    class Upload {
        String url;
        String cb;
    }
}
