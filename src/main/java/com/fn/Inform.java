/*
 * Handles JPush broadcasts for the app: only the notification-received and notification-opened
 * actions do any work, and every other action is ignored. When a notification arrives, a badge
 * counter kept in the "config" preferences under "BadgerCont" is raised by one and shown on the
 * launcher icon through ShortcutBadger. When a notification is tapped, a stored "ID" must be
 * present. The JSON extra is then parsed into Callback, and its targetType is forwarded under the
 * "jpush" extra to Welcome or RootMenuActivity, depending on whether Global.userInfo is set.
 */
package com.fn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;

import constant.Global;

import me.leolin.shortcutbadger.ShortcutBadger;

import root_menu.RootMenuActivity;

import ui.Welcome;

public class Inform extends BroadcastReceiver {

    boolean isFailed = true;

    /**
     * @param context
     * @return 华为桌面的版本号是否不低于 63029
     */
    public boolean checkIsSupportedByVersion(Context context) {
        // Any failure, including the launcher package not being installed, falls through to false,
        // so only an installed launcher at or above the threshold returns true.
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo("com.huawei.android.launcher", 0);
            if (packageinfo.versionCode >= 63029) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        SharedPreferences mSharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Dispatch is on the action string, and a null action would throw from this String switch
        // before any case runs.
        switch (intent.getAction()) {
            case JPushInterface.ACTION_REGISTRATION_ID:
                break;
            case JPushInterface.ACTION_MESSAGE_RECEIVED:
                break;
            case JPushInterface.ACTION_NOTIFICATION_RECEIVED:
                try {
                    // An absent counter reads as 0, so the first notification shows 1; a stored 4
                    // becomes 5.
                    int badgeCount = mSharedPreferences.getInt("BadgerCont", 0) + 1;
                    boolean state = ShortcutBadger.applyCount(context, badgeCount);
                    Log.e("Z", "桌面角标设置：" + (state ? "成功" : "失败"));
                    // The raised count is saved even when applyCount reports failure, because the
                    // state is only logged; commit writes synchronously, so the next broadcast
                    // reads the new value.
                    mSharedPreferences.edit().putInt("BadgerCont", badgeCount).commit();
                } catch (Exception e) {
                    Log.e("Z", "收到推送异常：", e);
                }
                break;
            case JPushInterface.ACTION_NOTIFICATION_OPENED:
                // A missing "ID" is treated as a logged-out user: a toast is shown and nothing is
                // launched.
                String ID = mSharedPreferences.getString("ID", null);
                if (ID == null) {
                    Toast.makeText(context, "该用户已注销，请重新登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                String Json = bundle.getString(JPushInterface.EXTRA_EXTRA);
                // Gson returns null for a null or empty extra, and the empty Callback fallback
                // then forwards a null targetType instead of failing.
                Callback cb = new Gson().fromJson(Json, Callback.class);
                if (cb == null) {
                    cb = new Callback();
                }
                if (Global.userInfo == null) {
                    // The incoming intent, with its JPush extras, is redirected to the activity;
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                    // Activity.
                    intent.setClass(context, Welcome.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("jpush", cb.targetType);
                    context.startActivity(intent);
                } else {
                    intent.setClass(context, RootMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("jpush", cb.targetType);
                    context.startActivity(intent);
                }
                break;
            case JPushInterface.ACTION_RICHPUSH_CALLBACK:
                break;
            case JPushInterface.ACTION_CONNECTION_CHANGE:
                break;
            default:
                break;
        }
    }

    /**
     * Gson fills these fields by matching JSON keys to the field names; only targetType is read in
     * this class.
     */
    class Callback {
        String targetType;
        String taskQtyj;
    }

    /**
     * Plays the default notification sound on a separate thread, looping for five seconds before
     * stopping. If MediaPlayer.create returns null, the resulting exception is caught and logged.
     */
    private void ring(Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MediaPlayer mp = MediaPlayer.create(context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mp.setLooping(true);
                    mp.setVolume(1.0f, 1.0f);
                    mp.start();
                    Thread.sleep(5 * 1000);
                    mp.stop();
                } catch (Exception e) {
                    Log.e("Z", "MediaPlayer:", e);
                }
            }
        }.start();
    }

}
