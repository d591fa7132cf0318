// Stand-in for ShareSDK's OnekeyShare (the one-tap share sheet): show() lets the customize
// callback fill the parameters of a web-page share (the platform "Wechat", whose parameters the
// app fills with title, text, image and link) and hands the title, text and link on to Android's
// ACTION_SEND chooser. There is no platform client to authorise, so disableSSOWhenAuthorize has
// nothing to switch off.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {

    private static final String PLATFORM = "Wechat";

    private ShareContentCustomizeCallback customizeCallback;

    public void disableSSOWhenAuthorize() {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void show(Context context) {
        Platform.ShareParams params = new Platform.ShareParams();
        if (customizeCallback != null) {
            customizeCallback.onShare(new Platform(PLATFORM), params);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (params.getTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        }
        StringBuilder text = new StringBuilder();
        if (params.getText() != null) {
            text.append(params.getText());
        }
        if (params.getUrl() != null) {
            text.append(text.length() > 0 ? "\n" : "").append(params.getUrl());
        }
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(send, params.getTitle());
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
