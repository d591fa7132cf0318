// Stand-in for the JPush SDK's JPushInterface: the broadcast action and extra names the app's
// receiver (com.fn.Inform) switches on, and the calls PushManager makes. It keeps what it is given
// (initialised, alias, tags, stopped) in memory and answers through the callback; nothing is sent
// anywhere.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** The alias last set; "" after it was cleared, null before any was set. */
    public static String alias;
    /** True between stopPush and resumePush. */
    public static boolean stopped;

    private static final Set<String> tags = new HashSet<String>();
    private static boolean debugMode;
    private static boolean initialized;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initialized = true;
        log("init " + context.getPackageName());
    }

    /** A null alias or null tags leave that part unchanged; "" clears the alias. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (alias != null) {
            JPushInterface.alias = alias;
        }
        if (tags != null) {
            JPushInterface.tags.clear();
            JPushInterface.tags.addAll(tags);
        }
        log("setAliasAndTags alias=" + JPushInterface.alias + " tags=" + JPushInterface.tags + " initialized=" + initialized);
        if (callback != null) {
            callback.gotResult(0, alias, tags);
        }
    }

    public static void stopPush(Context context) {
        stopped = true;
        log("stopPush");
    }

    public static void resumePush(Context context) {
        stopped = false;
        log("resumePush");
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d("JPushInterface", msg);
        }
    }
}
