/*
 * Registers the app with one of three push back-ends and routes later calls to whichever applies:
 * the MiPush library when SdkUtil reports a Xiaomi device and the current process is the main one,
 * otherwise Huawei HMS push when SdkUtil reports it supported, otherwise JPush. registerPush must
 * run first, because it stores mContext, which every other method reads, and builds
 * huaweiApiClient. On the Huawei path, connect() leads to onConnected, which asks for a token.
 * HuaweiPushReceiver stores that token in the static huaweiToken field. resumePush and pausePush
 * then send that token, or an empty string, to the server over Global.cc.
 */
package push;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.GetTagResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.xiaomi.mipush.sdk.MiPushClient;

import constant.Global;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import tools.SdkUtil;

/**
 * An enum with a single constant gives one shared instance, which is also passed to the Huawei
 * builder as its connection and failure listener.
 */
public enum PushManager implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {
    INSTANSE;

    private static final String MI_APP_ID = "YOUR_MI_APP_ID";
    private static final String MI_APP_KEY = "YOUR_MI_APP_KEY";
    private final static boolean SET_ALL_PUSH_ON=false;//设置全部不推送的是否控制.
    /**
     * Set only in registerPush, so calling any other method before it leaves the SDK calls without
     * a context.
     */
    Context mContext;

    private HuaweiApiClient huaweiApiClient;
    /**
     * Written by HuaweiPushReceiver.onToken and read by setReceiveNotifyMsg(true), so it stays
     * null until HMS has delivered a token.
     */
    public static String huaweiToken;

    public void registerPush(Context context) {
        mContext = context;
        Log.d("PushManager", "registerPush SET_ALL_PUSH_ON="+SET_ALL_PUSH_ON);
        // The Xiaomi branch also needs shouldInit(). A Xiaomi device running this from a secondary
        // process skips MiPush and falls through to the Huawei check and then to JPush.
        if (SdkUtil.INSTANSE.isXiaomi() && shouldInit()) {
            Log.d("PushManager", "registerPush use MI_APP_ID="+MI_APP_ID+", MI_APP_KEY="+MI_APP_KEY);
            MiPushClient.registerPush(context, MI_APP_ID,MI_APP_KEY);
        }else if(SdkUtil.INSTANSE.isHuaweiPushSupport()) {
            Log.d("PushManager", "registerPush use huaweiApiClient");

            // connect() returns at once. A successful connection arrives later in onConnected,
            // which requests the token.
            huaweiApiClient = new HuaweiApiClient.Builder(mContext)
                    .addApi(HuaweiPush.PUSH_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            huaweiApiClient.connect();
        }
        else {
            Log.d("PushManager", "registerPush use JPushInterface="+"");
            //极光推送
            JPushInterface.setDebugMode(true);
            JPushInterface.init(mContext);
        }
    }

    /**
     * Calls the MiPush unregister and the Huawei disconnect together, without checking which
     * back-end registerPush chose.
     */
    public void unregisterPush() {
        MiPushClient.unregisterPush(mContext);
        huaweiApiClient.disconnect();
    }

    public void setAliasAndTags(String tags) {
        if (SdkUtil.INSTANSE.isXiaomi()) {
            // On MiPush the same string serves as topic, user account and alias.
            MiPushClient.subscribe(mContext, tags, null);
            MiPushClient.setUserAccount(mContext, tags, null);
            MiPushClient.setAlias(mContext, tags, null);
            // The accept window from 0:00 to 23:59 covers the whole day.
            MiPushClient.setAcceptTime(mContext, 0, 0, 23, 59, null);
        }else if (SdkUtil.INSTANSE.isHuaweiPushSupport()) {
            // The Huawei branch ignores tags and only reconnects, which runs onConnected and
            // requests a token again.
            huaweiApiClient.connect();
        } else {
             //极光推送
            JPushInterface.setAliasAndTags(mContext, tags, null, new TagAliasCallback() {
                @Override
                public void gotResult(int i, String s, Set<String> set) {
                    switch (i) {
                        case 0:
                            Log.e("JPush", "标签别名设置成功" +tags );
                            break;
                        case 6002:
                            Log.e("JPush", "由于超时未能设定标签别名。1分钟后再试一次" );
                            break;
                        default:
                            Log.e("JPush", "标签别名设置失败" );
                            break;
                    }
                }
            });
        }
    }

    public void unsetAliasAndTags(String tags) {
        if (SdkUtil.INSTANSE.isXiaomi()) {
            MiPushClient.unsubscribe(mContext, tags, null);
            MiPushClient.unsetUserAccount(mContext, tags, null);
            MiPushClient.unsetAlias(mContext, tags, null);
        }else if (SdkUtil.INSTANSE.isHuaweiPushSupport()) {

            // Sends an empty token to the server before disconnecting, so the server stops holding
            // the old token.
            setReceiveNotifyMsg(false);
            huaweiApiClient.disconnect();
        }
        else {
            // Clears the JPush alias by setting it to an empty string.
            JPushInterface.setAliasAndTags(mContext, "", null, new TagAliasCallback() {
                @Override
                public void gotResult(int i, String s, Set<String> set) {
                    switch (i) {
                        case 0:
                            Log.e("JPush", "标签别名撤销成功" +set );
                            break;
                        case 6002:
                            Log.e("JPush", "由于超时未能设定标签别名。1分钟后再试一次" );
                            break;
                        default:
                            Log.e("JPush", "标签别名设置失败" );
                            break;
                    }
                }
            });
        }
    }

    public void pausePush() {
        if (SdkUtil.INSTANSE.isXiaomi()) {
            MiPushClient.pausePush(mContext, null);
        }else if (SdkUtil.INSTANSE.isHuaweiPushSupport()) {
            // The Huawei branch leaves the HMS connection alone and only sends an empty token to
            // the server. resumePush sends the stored token back.
            setReceiveNotifyMsg(false);
        }
        else {
            JPushInterface.stopPush(mContext);
        }
    }

    public void resumePush() {
        if (SdkUtil.INSTANSE.isXiaomi()) {
            MiPushClient.resumePush(mContext, null);
        }else if (SdkUtil.INSTANSE.isHuaweiPushSupport()) {
            setReceiveNotifyMsg(true);
        }
        else {
            JPushInterface.resumePush(mContext);
        }
    }

    /**
     * Returns true only when a running process has this pid and is named exactly as the package,
     * that is, the default process. A process whose name carries a suffix after the package name
     * gets false, as does an empty process list.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = mContext.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnected() {
        Log.i("huaweipush", "onConnected, IsConnected: " + huaweiApiClient.isConnected());
        // The token is not returned here. It is stored through HuaweiPushReceiver.onToken.
        getToken();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("huaweipush", "onConnectionFailed, ErrorCode: " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("huaweipush", "onConnectionSuspended, cause: " + i + ", IsConnected: " + huaweiApiClient.isConnected());
    }

    private void setPassByMsg(boolean isEnable) {
        //如果应用需要接收透传消息，则需要将enable设为true，
//        如果需要禁止接收透传消息，则需要将enable改为false。
        HuaweiPush.HuaweiPushApi.enableReceiveNormalMsg(huaweiApiClient, isEnable);
    }

    /**
     * Builds a JSON message with status 342 and msg set to the token when enabling, or to "" when
     * disabling. It is sent only if Global.cc exists and is open.
     */
    private void setReceiveNotifyMsg(boolean isEnable) {
        // 开启时把华为token发给服务器，关闭时发送空token

        String HuaweiToken="";
        if(isEnable){
            HuaweiToken = PushManager.huaweiToken;
        }

        try{
            Log.i("huaweipush", System.currentTimeMillis()+" 342 waite to setReceiveNotifyMsg "+isEnable);

            if (Global.cc!=null&&Global.cc.isOpen())
            {
                // LinkedTreeMap keeps insertion order, so the JSON fields come out as status,
                // time, target, msg, from.
                LinkedTreeMap<String, Object> send = new LinkedTreeMap<String, Object>();
                send.put("status", 342);
                send.put("time", "");
                send.put("target", "");
                send.put("msg", HuaweiToken);
                send.put("from", "");
                Global.cc.send(new Gson().toJson(send));

                Log.i("huaweipush", Global.userInfo.getUsercode()+" 342succes UploadHuaweiToken " + HuaweiToken);

            }
            else {
                // Blocks the calling thread for 1500 ms and returns without sending or retrying.
                Thread.sleep(1500);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Sets a fixed location tag and logs the pending getTags result through toString, without
     * waiting for it.
     */
    public void setTag() {
        HashMap<String, String> map = new HashMap<>();
        map.put("location", "ShangHai");
        Log.i("huaweipush", "setTags " + HuaweiPush.HuaweiPushApi.setTags(huaweiApiClient, map));

        //获取tag
        PendingResult<GetTagResult> pendingResult = HuaweiPush.HuaweiPushApi.getTags(huaweiApiClient);
        Log.i("huaweipush", "setTags get " + pendingResult.toString());
    }

    /**
     * 注册普通token，即Push Token
     * 结果通过回调返回
     */
    private void getToken() {
        // Without a connected client the request is skipped, so this depends on onConnected having
        // fired.
        if (!isConnected()) {
            Log.d("huaweipush", "get token failed, HMS is disconnect.");
            return;
        }
        PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(huaweiApiClient);
        tokenResult.setResultCallback(new ResultCallback<TokenResult>() {
            @Override
            public void onResult(TokenResult result) {
                // The callback only logs the result code.
                Log.d("huaweipush", "onResultt."+result.getTokenRes());
            }
        });
    }

    /**
     * 注销token，即Push Token
     * 注销后设备将无法接收到消息<p>
     * 从华为推送服务器端请求删除Token，然后断开连接。
     */
    private void delToken() {
        if (huaweiApiClient == null || !huaweiApiClient.isConnected()) {
            Log.w("huaweipush", "delete token failed, HMS is disconnect.");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.w("huaweipush", "to delete token.");
                    if (!TextUtils.isEmpty(PushManager.huaweiToken) && huaweiApiClient != null) {
                        HuaweiPush.HuaweiPushApi.deleteToken(huaweiApiClient, PushManager.huaweiToken);
                        PushManager.huaweiToken = null;
                        huaweiApiClient.disconnect();
                        Log.w("huaweipush", "to disconnect huaweiApiClient");
                    } else {
                        Log.w("huaweipush", "delete token's params is invalid.");
                    }
                } catch (Exception e) {
                    Log.e("huaweipush", "delete token exception, " + e.toString());
                }
            }
        }.start();
    }

    /**
     * 查询推送状态
     * 结果通过异步方式返回
     */
    private void getState() {
        if (!isConnected()) {
            Log.d("huaweipush", "get push state failed, HMS is disconnect.");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                HuaweiPush.HuaweiPushApi.getPushState(huaweiApiClient);
            }
        }.start();
    }

    /**
     * 判断HMS是否连接成功
     *
     * @return HMS是否连接成功
     */
    public boolean isConnected() {
        // False before registerPush has built a client, on the MiPush and JPush paths, and while
        // HMS is disconnected.
        return huaweiApiClient != null && huaweiApiClient.isConnected();
    }
}
