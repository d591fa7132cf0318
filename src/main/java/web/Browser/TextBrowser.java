/*
 * Opens the weburl extra in an X5 web view. First it copies the cookies that the shared OkHttp
 * client holds for that address into the X5 cookie store, so the page request carries the same
 * cookies as the app's network calls.
 */
package web.Browser;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import com.fn.BarterActivity;
import com.newfn.R;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class TextBrowser extends BarterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("weburl");
        /**
         * 同步cookie到X5的webview
         *
         */
        try {
            // Any exception while copying is only printed, and the page still loads without the
            // cookies not yet copied.
            CookieManager cookieManager = CookieManager.getInstance();
            List<Cookie> cks = app.mOkHttpClient.cookieJar().loadForRequest(HttpUrl.parse(url));
            for (Cookie ck : cks) {
                cookieManager.setCookie(url, ck.toString());
            }
            // sync flushes the copied cookies to the X5 store before loadUrl below.
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }


        setContentView(R.layout.activity_text_browser);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);// 设置背景透明
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        X5WebView webview = (X5WebView) findViewById(R.id.webview);
        webview.loadUrl(url);
    }
}
