/*
 * Receives HMS push broadcasts. onToken stores the token in PushManager.huaweiToken and starts a
 * background thread. Every 1500 ms the thread checks whether Global.connectSucceed equals 1000 and
 * a token is present, and if so sends the status-342 JSON over Global.cc once. onEvent handles
 * notification opens and button clicks: it cancels the notification and reads targetType from
 * pushMsg. It checks the saved account ID and launches Welcome or RootMenuActivity with targetType
 * in the "jpush" extra. Pass-through messages and push state are only logged.
 */
package push.huawei;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.huawei.hms.support.api.push.PushReceiver;

import constant.Global;

import push.PushManager;

import root_menu.RootMenuActivity;

import ui.Welcome;

public class HuaweiPushReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is read only for the log line.
        String belongId = extras.getString("belongId");
        String content = "get token and belongId successful, token = " + token + ",belongId = " + belongId;
        Log.i("HuaweiPushReceiver", content);
        PushManager.huaweiToken = token;
        UploadHuaweiToken();
    }

    private void UploadHuaweiToken () {
        // Socket链接后发送华为token
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop has no attempt limit and ends only after one successful send. Any
                // exception, such as one from a null Global.cc, is printed and followed by a 1500
                // ms wait before the next check.
                while (true) {
                    try {

                        Log.i("HuaweiPushReceiver", System.currentTimeMillis()+" 342 waite to UploadHuaweiToken "+PushManager.huaweiToken);

                        // The token is re-read on each pass, so if onToken runs again before the
                        // socket is ready, the newest token is the one sent.
                        if (Global.connectSucceed == 1000 && PushManager.huaweiToken != null) {
                            LinkedTreeMap<String, Object> send = new LinkedTreeMap<String, Object>();
                            send.put("status", 342);
                            send.put("time", "");
                            send.put("target", "");
                            send.put("msg", PushManager.huaweiToken);
                            send.put("from", "");
                            Global.cc.send(new Gson().toJson(send));

                            Log.i("HuaweiPushReceiver", Global.userInfo.getUsercode()+" 342succes UploadHuaweiToken "+PushManager.huaweiToken);

                            break;
                        }
                        Thread.sleep(1500);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemClock.sleep(1500);
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            //CP可以自己解析消息内容，然后做相应的处理
            String content = "Receive a Push pass-by message： " + new String(msg, "UTF-8");
            Log.d("HuaweiPushReceiver", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        Log.d("HuaweiPushReceiver","onEvent "+extras.toString());
        // Only open and button-click events are acted on. Every other event goes straight to
        // super.onEvent.
        if (Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // 0 is the default when the key is missing, so no notification is cancelled in that
            // case.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }

            String pushMsg = extras.getString("pushMsg");
            //缺少大括号，无法转换为map,所以先截去头尾
            pushMsg = pushMsg.substring(1, pushMsg.length() - 1);

            String content = "pushMsg=" + pushMsg;
            Log.d("HuaweiPushReceiver", content);

            // targetType is null when the key is absent, and that null is still forwarded in the
            // intent.
            LinkedTreeMap<String,String> map = new Gson().fromJson(pushMsg, LinkedTreeMap.class);
            String targetType = map.get("targetType");

            //这里获取服务器传过来的信息，用来跳转界面
            SharedPreferences preferences = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
            // ID is treated as a comma-separated value whose second field is empty once the
            // account is gone.
            String ID = preferences.getString("ID", null);
            if (ID != null) {
                // String.split drops trailing empty strings, so "a," gives one element and passes,
                // while "a,,b" gives an empty id[1] and triggers the toast.
                String[] id = ID.split(",");
                if (id != null && id.length > 1) {
                    if (TextUtils.isEmpty(id[1])) {
                        // 账号已注销
                        Toast.makeText(context,"该用户已注销，请重新登录",Toast.LENGTH_SHORT).show();
                        // This early return also skips super.onEvent.
                        return;
                    }
                }
            }
            Intent intent = new Intent();

            // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity.
            // Both targets receive targetType under the same "jpush" key.
            if(Global.userInfo==null) {
                intent.setClass(context,Welcome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("jpush",targetType);
                context.startActivity(intent);
            }
            else {
                intent.setClass(context, RootMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("jpush", targetType);
                context.startActivity(intent);
            }
        }
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        try {
            String content = "The current push status： " + (pushState ? "Connected" : "Disconnected");
            Log.d("HuaweiPushReceiver", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
