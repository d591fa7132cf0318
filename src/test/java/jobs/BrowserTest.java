package jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.newfn.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import web.Browser.X5Browser;
import web.Browser.X5WebView;

/** J19 Browser. */
public class BrowserTest extends AppTest {

    @Test
    public void browser() throws Exception {
        login("13800000001", "123456");
        String page = server.baseUrl() + "/pages/app/view.html?id=1072";
        X5Browser b = Robolectric.buildActivity(X5Browser.class, new Intent().putExtra("weburl", page).putExtra("medi", "薪资查询").putExtra("NativeHead", "1")).setup().get();
        X5WebView x5 = (X5WebView) b.findViewById(R.id.webview);
        View v = x5.getView();
        System.out.println("VIEW " + v.getClass() + " x5core=" + x5.getX5WebViewExtension());
        android.webkit.WebView w = (android.webkit.WebView) v;
        System.out.println("URL " + shadowOf(w).getLastLoadedUrl());
        System.out.println("COOKIE sys " + android.webkit.CookieManager.getInstance().getCookie(page));
        System.out.println("COOKIE x5 " + com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(page));
        Object app = shadowOf(w).getJavascriptInterface("APP");
        System.out.println("APP " + app);
    }
}
