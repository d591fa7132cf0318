// Stand-in for the Xiaomi push SDK's MiPushClient: the static calls PushManager makes. It keeps
// what it is given (registration, topics, user accounts, aliases, accept time, paused state) in
// memory; nothing is sent anywhere.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class MiPushClient {

    /** Aliases currently set. */
    public static final Set<String> aliases = new HashSet<String>();
    /** True between pausePush and resumePush. */
    public static boolean paused;

    private static final Set<String> topics = new HashSet<String>();
    private static final Set<String> userAccounts = new HashSet<String>();
    private static String appId;
    private static int[] acceptTime;

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
    }

    public static void unregisterPush(Context context) {
        appId = null;
        topics.clear();
        userAccounts.clear();
        aliases.clear();
    }

    public static void subscribe(Context context, String topic, String category) {
        topics.add(topic);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        topics.remove(topic);
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        userAccounts.add(userAccount);
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        userAccounts.remove(userAccount);
    }

    public static void setAlias(Context context, String alias, String category) {
        aliases.add(alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
    }

    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        acceptTime = new int[]{startHour, startMin, endHour, endMin};
    }

    public static void pausePush(Context context, String category) {
        paused = true;
    }

    public static void resumePush(Context context, String category) {
        paused = false;
    }
}
