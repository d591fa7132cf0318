// Stand-in for Huawei HMS's PushReceiver: a BroadcastReceiver that turns the push broadcasts into
// the calls the app's subclass (push.huawei.HuaweiPushReceiver) overrides. The token and push-state
// broadcasts are sent by HuaweiPush.HuaweiPushApi; the message and event broadcasts come from
// whoever sends them (nothing in this stand-in does).
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_PUSH_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_EVENT = "com.huawei.intent.action.PUSH";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
    /** String extra of ACTION_TOKEN. */
    public static final String EXTRA_TOKEN = "device_token";
    /** byte[] extra of ACTION_PUSH_MESSAGE. */
    public static final String EXTRA_MESSAGE = "msg_data";
    /** Extra of ACTION_EVENT: the name of an Event. */
    public static final String EXTRA_EVENT = "event_type";
    /** boolean extra of ACTION_PUSH_STATE. */
    public static final String EXTRA_PUSH_STATE = "push_state";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, intent.getStringExtra(EXTRA_TOKEN), extras);
        } else if (ACTION_PUSH_MESSAGE.equals(action)) {
            onPushMsg(context, intent.getByteArrayExtra(EXTRA_MESSAGE), extras);
        } else if (ACTION_EVENT.equals(action)) {
            onEvent(context, Event.valueOf(intent.getStringExtra(EXTRA_EVENT)), extras);
        } else if (ACTION_PUSH_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra(EXTRA_PUSH_STATE, false));
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
