package web.Browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.fn.BarterActivity;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The app's X5 web view. Links open inside the view itself, load progress goes to the
 * ProgressChanged callback, and a finished page closes the hosting screen's wait dialog.
 */
public class X5WebView extends WebView {
    private ProgressChanged progressChanged;
    // the address of the page shown, kept by the UI thread for the page bridge's thread
    volatile String page;

    /**
     * Progress of the current page load, 0 to 100.
     */
    public interface ProgressChanged {
        void onProgressChanged(WebView webView, int newProgress);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                page = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (getContext() instanceof BarterActivity) {
                    ((BarterActivity) getContext()).cancelProgress();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressChanged != null) {
                    progressChanged.onProgressChanged(view, newProgress);
                }
            }
        });
    }

    public void setProgressChanged(ProgressChanged progressChanged) {
        this.progressChanged = progressChanged;
    }

    /**
     * Whether web views that don't fill the screen may use the X5 core. tbssdk 44286 has no such
     * switch, so this does nothing.
     */
    public static void setSmallWebViewEnabled(boolean enabled) {
    }
}
