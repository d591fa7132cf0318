/*
 * Web page screen that shows the weburl extra in a WebView and answers a JavaScript bridge named
 * APP. Through the bridge, the page can close the screen, open files, pick or take a photo for
 * upload, ask for the location and view images. Bridge calls arrive on a WebView background
 * thread, so work on views is posted with runOnUiThread. Network results come back through the
 * handler as message 0 for downloads and 32 for uploads. An upload spans several steps: the bridge
 * stores the target and callback, a sheet leads to the camera or gallery, onActivityResult picks
 * the file, sendData posts it, and the handler passes the reply to the page.
 */
package web.Browser;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.google.gson.JsonSyntaxException;
import com.newfn.R;

import constant.Global;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tools.StringUtil;

import zoom_img.ViewPagerActivity;

@SuppressLint("JavascriptInterface")
public class WebBrowserY extends BarterActivity {
    private WebView webView;
    /**
     * The upload bridge action sets uploadUrl and method. sendData and the handler's case 32 read
     * them later, so an upload needs that action first.
     */
    String uploadUrl;
    String method;
    /**
     * This bar exists only under the native header. It stays null when NativeHead is not 1, and
     * every use checks for that.
     */
    private ProgressBar playback;
    /**
     * Milliseconds between progress steps: 200 while a page loads, lowered to 8 when it finishes
     * so the bar runs quickly to the end.
     */
    int speed = 200;
    /**
     * Current bar value. The filling thread and the navigation callback that resets it both use
     * this field.
     */
    int progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs before super.onCreate, so the views already exist when the parent
        // class's onCreate runs.
        setContentView(R.layout.uri);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String NativeHead = intent.getStringExtra("NativeHead");
        // Unless NativeHead is exactly "1", the native header is hidden and a progress dialog
        // covers loading until onPageFinished. With "1", the header shows the medi title, a sized
        // back icon and the progress bar.
        if (!"1".equals(NativeHead)) {
            findViewById(R.id.head3).setVisibility(View.GONE);
            showProgress(this, null, true);
        } else {
            playback = (ProgressBar) findViewById(R.id.playback);
            playbackProgress();
            String medi = intent.getStringExtra("medi");
            if (medi!=null)
                ((TextView)findViewById(R.id.medi)).setText(medi);
            Button left =  (Button)findViewById(R.id.left);
            Drawable img = getResources().getDrawable(R.drawable.selector_back);
            img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
            left.setCompoundDrawables(img, null, null, null);
        }
        url = intent.getStringExtra("weburl");
        init();

    }
    /**
     * Fills the bar from the current progress up to 100 on a new thread, one step every speed
     * milliseconds. Example: at speed 200, a run from 0 takes 101 steps, about 20 seconds, but
     * once onPageFinished sets speed to 8, each remaining step takes 8 ms.
     */
    void playbackProgress(){
        new Thread(){
            @Override
            public void run() {
                while(progress<101) {
                    try {
                        playback.setProgress(progress++);
                        Thread.sleep(speed);
                        // The check follows the increment, so the bar is hidden after the value 99
                        // is set. The final loop still sets 100 on the hidden bar.
                        if(progress==100)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playback.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * Receives the results of app.NetRequest calls made with this handler. Every message first
     * removes the progress dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            cancelProgress();
            switch (msg.what) {
                // For downloads, a null obj means failure and a File means the download finished
                // and is opened with the mime type from the message data. Any other obj is a
                // percentage shown on the YDialog.
                case 0:
                    if (msg.obj == null) {
                        dialog.cancel();
                        Toast.makeText(WebBrowserY.this, "下载异常", Toast.LENGTH_SHORT).show();
                    } else if (msg.obj instanceof File) {
                        dialog.cancel();
                        Bundle bundle=msg.getData();
                        if (bundle!=null)
                            StringUtil.OpenFile((File) msg.obj, WebBrowserY.this,""+bundle.get("mimeType"));
                        else
                            StringUtil.OpenFile((File) msg.obj, WebBrowserY.this,null);
                    } else {
                        if (dialog instanceof YDialog) {
                            ((YDialog) dialog).setHint("加载进度：" + msg.obj + "%");
                        }
                    }
                    break;
                // For uploads, the reply becomes the argument of the page function named by
                // method. Example: with a cb of done, the reply R runs as javascript:done(R).
                case 32:
                    if (msg.obj == null) {
                        Toast.makeText(WebBrowserY.this, "上传失败", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            webView.loadUrl("javascript:" + method + "(" + msg.obj + ")");
                        } catch (Exception e) {
                            Log.e("Z", "Exception:" + e);
                        }
                    }
                    break;

            }
        }
    };

    /**
     * Gson target for the file actions, which read only the url field.
     */
    class UrlBean {
        String url;
    }

    /**
     * Gson target for upload and location requests. url is the upload address and cb the name of
     * the page function that receives the result.
     */
    class Upload {
        String cb;
        String url;
    }

    /**
     * The address the screen was opened at. It fixes the site that the bridge answers.
     */
    String url;
    // the address of the page shown, kept by the UI thread for the bridge's thread
    volatile String page;
    private Dialog dialog;

    /** Whether the page is of the site the screen was opened at, the only one the bridge answers. */
    static boolean sameSite(String page, String home) {
        // Pages match only when both scheme and authority are equal. So http against https, or a
        // different port, fails, and a page without an authority never matches.
        Uri a = Uri.parse(page), b = Uri.parse(home);
        return a.getAuthority() != null && a.getAuthority().equals(b.getAuthority()) && a.getScheme().equals(b.getScheme());
    }

    @SuppressLint("NewApi")
    private void init() {
        // The bridge is added before the first loadUrl, so the first page can already call
        // APP.cmd.
        webView = (WebView) findViewById(R.id.webview);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String cmd(String action, final String json) {
                if (!sameSite(page, url)) {
                    return json;
                }
                switch (action) {
                    case "dialogClose":
                            // dialogClose behaves like the back key: it goes back in history, or
                            // finishes when there is none.
                            onKeyDown(KeyEvent.KEYCODE_BACK,null);
                        break;
                    case "close":
                        finish();
                        break;
                    case "upload":
                        // The upload action only records the target and callback, then opens a
                        // sheet whose photograph and map buttons lead into onClick. Nothing is
                        // sent yet.
                        final Upload upload = new Gson().fromJson(json, Upload.class);
                        uploadUrl = upload.url;
                        method = upload.cb;
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View view = View.inflate(WebBrowserY.this, R.layout.image_change, null);
                                    dialog = new Dialog(WebBrowserY.this, R.style.transparentFrameWindowStyle);
                                    dialog.setContentView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                                    Window window = dialog.getWindow();
                                    // 设置显示动画
                                    window.setWindowAnimations(R.style.img_change);
                                    WindowManager.LayoutParams wl = window.getAttributes();
                                    // The sheet spans the width, wraps its content height and is
                                    // offset down by the display height.
                                    wl.y = getWindowManager().getDefaultDisplay().getHeight();
                                    wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                                    // 设置显示位置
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
                    case "openFile":
                    case "openPdf":
                    case "downloadApp":
                        // openFile, openPdf and downloadApp share one path. They show a YDialog
                        // and download urlBean.url as a File, and the handler's case 0 updates the
                        // dialog, closes it and opens the result.
                        final UrlBean urlBean = new Gson().fromJson(json, UrlBean.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog = new YDialog(WebBrowserY.this);
                                dialog.show();
                            }
                        });
                        app.NetRequest(urlBean.url, 0, handler, "File");
                        break;
                    case "location":
                        // Each request builds a new location client in battery-saving mode with
                        // bd09ll coordinates. The first fix that is not a server error goes to the
                        // page and stops the client.
                        LocationService locationService = new LocationService(WebBrowserY.this);
                        LocationClientOption mOption = locationService.getDefaultLocationClientOption();
                        mOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//可选，设置定位模式，默认高精度
                        mOption.setCoorType("bd09ll");//可选，设置返回经纬度坐标类型，默认gcj02
                        locationService.setLocationOption(mOption);
                        locationService.registerListener(new BDLocationListener() {
                            @Override
                            public void onReceiveLocation(BDLocation location) {
                                if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                                    Gson gson = new Gson();
                                    // The fix reaches the page as an object with lng and lat keys,
                                    // for example {"lng":1.5,"lat":2.5}.
                                    Map<String, Double> map = new HashMap<>();
                                    map.put("lng",  location.getLongitude());
                                    map.put("lat",location.getLatitude());
                                    final String loc = gson.toJson(map);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Only the cb field of the original json is used
                                                // here, to name the page function.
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
                        locationService.start();// 定位SDK
                        break;
                    case "viewImg":
                        try {
                            // viewImg opens the image pager over the given sources at the given
                            // index. Malformed json is only logged.
                            BrowserViewImgBean images = new Gson().fromJson(json, BrowserViewImgBean.class);
                            Intent i = new Intent(WebBrowserY.this, ViewPagerActivity.class);
                            i.putExtra("picPath", images.getSrcs());
                            i.putExtra("index", images.getIndex());
                            startActivity(i);
                        } catch (JsonSyntaxException e) {
                            Log.e("Z", "异常值：" + json);
                        }
                        break;
                }


                return json;
            }

        }, "APP");
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        // 如果访问的页面中有JavaScript，则WebView必须设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setBuiltInZoomControls(true);// 设置显示缩放按钮
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE sends every load to the network instead of reusing cached responses.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        app.setWebCookie(url);
        // page is set to the start url before loading, so the bridge answers even before the first
        // onPageStarted.
        page = url;
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start records the address that sameSite checks against, including
                // history moves.
                page = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (playback!=null) {
                    playback.setProgress(0);
                    progress = 0;
                    speed=200;
                    playback.setVisibility(View.VISIBLE);
                    playbackProgress();
                }
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished page speeds the bar up to 8 ms per step and removes the progress
                // dialog used when there is no native header.
                speed = 8;
                cancelProgress();
            }
        });
        // Downloads started by the page use the same File request and handler case 0 as the
        // openFile bridge actions.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                dialog = new YDialog(WebBrowserY.this);
                dialog.show();
                app.NetRequest(url, 0, handler, "File");
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // isNoBackground returns to true whenever the screen resumes. onClick sets it to false
        // just before leaving for the camera or gallery.
        isNoBackground=true;
    }

    /**
     * Handles the native back button and the two sheet buttons. photograph captures into
     * accessory/LZC.jpg with request 2, and map picks from the gallery with request 1. Any dialog
     * still showing is closed afterwards.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.photograph:
                try {
                    isNoBackground=false;
                    // Opening and releasing the camera at once checks access. If access is
                    // refused, open throws, and the permission hint is shown instead of starting
                    // the capture.
                    Camera c = Camera.open();// 获取摄像头对象
                    c.release();
                    // 邀请调用系统相机照相
                    Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir("accessory"), "LZC.jpg")));
                    startActivityForResult(intent1, 2);
                } catch (Exception e) {
                    Toast.makeText(this, "在权限管理中请允许本程序调用摄像头", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            case R.id.map:
                isNoBackground=false;
                Intent intent = new Intent(Intent.ACTION_PICK,null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                startActivityForResult(intent, 1);
                break;
        }
        if (dialog!=null&&dialog.isShowing())
            dialog.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results do nothing, so no upload starts.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String path = null;
                    Uri uri = data.getData();// 获取的路径是content路径
                    // Gallery results with an authority are content uris, resolved to a file path
                    // through the DATA column. A uri without an authority is taken as a file path
                    // directly.
                    if (!TextUtils.isEmpty(uri.getAuthority())) {
                        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                        if (null == cursor) {
                            Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // An empty cursor or a missing column leaves path null, which is reported
                        // as image not found.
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
                    sendData(new File(path));
                    break;
                case 2:
                    // The camera wrote to the fixed file given as EXTRA_OUTPUT, so that file is
                    // read back. Each new photo overwrites it.
                    sendData(new File(getExternalFilesDir("accessory"), "LZC.jpg"));
                    break;
                default:
                    break;
            }
        }
    }

    // 发送数据
    public void sendData(final File file) {
        // Posts the file, with the user code as desc, to uploadUrl. The reply reaches the handler
        // as message 32, which removes this dialog and calls the stored callback.
        showProgress(this, "上传图片中..", false);
        app.NetRequest(uploadUrl, 32, handler, new HashMap<String, Object>() {{
            put("file", file);
            put("desc", Global.userInfo.getUsercode());
        }});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key moves forward in history when possible. Both handled keys return
                // true and consume the event.
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Runs on the UI thread because the dialogClose bridge action also calls this
                // method from a background thread. Back moves through history; at the first page,
                // webView is cleared and the screen finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            webView = null;
                            finish();
                        }
                    }
                });
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
