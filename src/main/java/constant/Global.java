/*
 * Holds the app's shared client state and drives its chat socket. Server URLs are built once from
 * system properties into a table of format templates. A single static WebSocketClient is rebuilt
 * on each connect attempt: text frames are parsed as JSON and routed by sender and status, and
 * binary frames carry a fixed-size header followed by image or voice bytes. Each routed message is
 * written through RW as a chat record and an unread summary, then announced with a
 * "chat.newmessage" broadcast, while Connect keeps retrying until onOpen sets connectSucceed to
 * 1000.
 */
package constant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bean.Group;

import com.ralvevan.im.bean.Friend;
import com.ralvevan.im.bean.UserInfo;
import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

import root_menu.RootMenuActivity;

import tools.CommonUtil;
import tools.NetControl;
import tools.SdkUtil;

/**
 * 全局变量
 */
public class Global {
    /**
     * Read once at class initialisation; the URL strings below are concatenated from it at that
     * moment, so changing HOST later does not change them.
     */
    public static String HOST = System.getProperty("newfn.host", "203.0.113.10");
    /**
     * Shares the "newfn.port" property with IP, so the two differ only if the code changes; only
     * two mapUrl entries use this prefix.
     */
    static String jsIP = "http://" + HOST + ":" + System.getProperty("newfn.port", "86");
    /**
     * Same host and same "newfn.imPort" property as byteIP; only the scheme differs, ws for the
     * socket and http for the byte-message query.
     */
    public static String IMIP="ws://" + HOST + ":" + System.getProperty("newfn.imPort", "82");
    public static String byteIP="http://" + HOST + ":" + System.getProperty("newfn.imPort", "82");
    public static String IP="http://" + HOST + ":" + System.getProperty("newfn.port", "86");
    /**
     * Must be set before any socket message arrives, since setMapAndAddMap and several onMessage
     * branches call getUsercode on it.
     */
    public static UserInfo userInfo;
    /**
     * Set to 1000 by onOpen and reset by onClose; Connect polls it from a background thread to
     * decide whether to retry.
     */
    public static int connectSucceed = 0;
    /**
     * Mutated from the socket callback (status 220 removes entries), so it must be non-null once
     * the socket is connected.
     */
    public static List<Friend> FriendsDataList;
    /**
     * Status 224 scans and appends to this list from the socket callback, so it must be non-null
     * by then.
     */
    public static List<Group> GroupDataList;

    /**
     * Maps an endpoint key to a URL template. Static fields initialise in textual order, so IP,
     * IMIP, byteIP and jsIP already hold their values when this initializer runs. Most templates
     * use %s for String.format; a few use [1]..[n] tokens, which String.format leaves untouched.
     * Keys ending in 0 or 1 tell apart two templates for the same path.
     */
    public static HashMap<String, String> mapUrl = new HashMap<String, String>() {
        {
            put("getFriends.do", IP + "/mobile/im/getFriends.do?uid=%s");
            put("getGroupsByID.do", IP + "/mobile/im/getGroupsByID.do?uid=%s");
            put("getGroupsMembers.do", IP + "/mobile/im/getGroupsMembers.do?uid=%s");
            put("addFriendByID.do", IP + "/mobile/im/addFriendByID.do?uid=%s&targetid=%s");
            put("addGroupByID.do", IP + "/mobile/im/addGroupByID.do?uid=%s&targetid=%s");
            put("quitGroupByID.do", IP + "/mobile/im/quitGroupByID.do?uid=%s&targetid=%s");
            put("addGroup.do", IP + "/mobile/im/addGroup.do?gname=%s&members=%s&uid=%s");
            put("queryHistory.do", IP + "/mobile/im/queryHistory.do?fgid=%s&isGroup=%s&&startTime=%s&endTime=%s&pageSize=10");
            put("delFriendByID.do", IP + "/mobile/im/delFriendByID.do?uid=%s&targetid=%s");
            put("delGroup.do", IP + "/mobile/im/delGroup.do?uid=%s&targetid=%s");
            put("updGroupName.do", IP + "/mobile/im/updGroupName.do?uid=%s&gname=%s");
            put("delGroupMember.do", IP + "/mobile/im/delGroupMember.do?uid=%s&targetid=%s&fromid=%s");
            put("uploadHeadimg.do", IP + "/mobile/im/uploadHeadimg.do");
            put("lastVerison.do", IP + "/mobile/about/lastVerison.do?ostype=android&appCorp=fn");
            put("cpdt.do", IP + "/mobile/about/cpdt.do?apptype=android&appCorp=fn");
            put("upMobile.do", IP + "/mobile/about/upMobile.do?mobile=%s&equip=%s&supplier=%s&apptype=android");
            put("getConfigs.do", IP + "/mobile/mail/getConfigs.do?&userCode=%s");
            put("removeConfig.do", IP + "/mobile/mail/removeConfig.do?usermailconfigid=%s");
            put("save.do", IP + "/mobile/mail/save.do?ismainmail=%s&keepCopy=Y&mailaddress=%s&mailpop=%s&mailsmtp=%s&userCode=%s&mailtype=IMAP&popPort=%s&popSSL=%s&smtpPort=%s&smtpSSL=%s&usermailconfigid=%s");
            put("login.do", IP + "/mobile/login/login.do?userCode=%s&equip=%s&appType=android");
            put("getTaskList.do", IP + "/mb/flow/getTaskList.do?taskType=%s&taskSysType=%s&startNo=0&endNo=100");
            put("getLastTask.do", IP + "/mb/flow/getLastTask.do?taskSysType=%s");
            put("getBillInfo.do", IP + "/mb/flow/getBillInfo.do?asCode=%s&pk_task=%s");
            put("getFlowHis.do", IP + "/mb/flow/getFlowHis.do?asCode=%s&billType=%s&billPk=%s");
            put("flowAction.do", IP + "/mb/flow/flowAction.do?asCode=[1]&pk_task=[2]&flowaction=[3]&appNote=[4]&pk_group=[5]&ids=[6]&pk_taskuser=[7]");
            put("getRejectNodes.do", IP + "/mb/flow/getRejectNodes.do?asCode=[1]&pk_task=[2]&pk_group=[3]&pk_taskuser=[4]");
            put("getNewsList.do", IP + "/mb/news/getNewsList.do?startNo=%s&endNo=%s");
            put("getImgNewsList.do", IP + "/mb/news/getImgNewsList.do?startNo=0&endNo=4");
            put("getInfoList.do0", IP + "/mb/info/getInfoList.do?startNo=%s&endNo=%s&type=%s");
            put("getOrgs.do", IP + "/mb/org/getOrgs.do?");
            put("getDept.do", IP + "/mb/org/getDept.do?orgid=%s");
            put("getPsnList.do", IP + "/mb/org/getPsnList.do?pk_dept=%s");
            put("queryPsn.do", IP + "/mb/org/queryPsn.do?key=[1]&pageIndex=[2]&pageSize=10");
            put("queryUserInfo.do", IP + "/mobile/im/queryUserInfo.do?userid=%s");
            // The push parameter is filled with the device manufacturer in getWebSocketClient.
            put("WebSocketServlet.socket", IMIP + "/websocket/servlet/WebSocketServlet.socket?push=%s");
            put("csrv_queryByteMsg.action", byteIP + "/websocket/csrv_queryByteMsg.action?uid=%s");
            put("changePwd.do", IP + "/mobile/im/changePwd.do?mobile=%s&equip=%s");
            put("sendSms.do", IP + "/mobile/im/sendSms.do?mobile=%s");
            put("QRCode", IP + "/pages/im/QR/QRCode_fn.html");
            put("updateEquip.do", IP + "/mobile/im/updateEquip.do?mobile=%s&equip=%s&appType=android");
            put("searchPerson.do", IP + "/mb/roster/searchPerson.do?pageSize=10&name=[1]&pageIndex=[2]");
            put("detail.html", IP + "/pages/im/vita/detail.html?pk_psndoc=%s");
            put("updatePersionMobile.do", IP + "/pt/personManage/updatePersionMobile.do?mobile=%s&pkPsndoc=%s");
            put("sendSmsNk.do", IP + "/mobile/im/sendSmsNk.do?mobile=%s");
            put("markAsReaded.do", IP + "/mb/info/markAsReaded.do?type=info");
            put("getunreadCount.do", IP + "/mb/info/getunreadCount.do");
            put("loginQRCode.do", IP + "/mb/org/loginQRCode.do?code=%s");
            put("getAllNewsList.do", IP + "/mb/news/getAllNewsList.do?startNo=%s&endNo=%s&keyWord=%s");
            put("getInfoList.do1", IP + "/mb/info/getInfoList.do?startNo=%s&endNo=%s&type=%s&keyWord=%s");
            put("getInfoCount.do", IP + "/mb/info/getInfoCount.do");
            put("shieldGroup.do", IP + "/mobile/im/shieldGroup.do?userid=%s&groupId=%s&enabled=%s");
            put("saveAppRecord.do", IP + "/pt/logs/saveAppRecord.do?moduleid=%s");
            put("getTaskSysType.do", IP + "/mb/flow/getTaskSysType.do");
            put("queryNewMsg.do",IP+"/mobile/im/queryNewMsg.do");
            put("updMsgReaded.do",IP+"/mobile/im/updMsgReaded.do?gfid=%s&isGroup=%s");
            put("getGroupInfo.do", IP + "/mobile/im/getGroupInfo.do?gid=%s");
            put("getResCfg.do", IP + "/syncResource/getResCfg.do?ver=%s");
            put("signin.do",IP+"/pt/signin/signin.do?lat=%s&lng=%s&address=%s");
            put("getPostion.do",IP+"/pt/signin/getPostion.do");
            put("getSignIn.do",IP+"/pt/signin/getSignIn.do?date=%s&month=%s");
            put("getAppQty.do",IP+"/mb/app/getAppQty.do?appKey=");
            put("getCommonImgList.do",IP+"/cms/service/getCommonImgList.do?columnType=%s&startNo=0&endNo=4");
            put("getCommonList.do",IP+"/cms/service/getCommonList.do?columnType=%s&startNo=%s&endNo=%s&keyWord=%s");
            put("keepLogin.do",IP+"/mobile/common/keepLogin.do");
            put("updateBiddingLogin.do",jsIP+"/fjcoal/system/updateBiddingLogin.do?phone=%s&userName=%s");
            put("judgeMobileForYongYouLogin.do",jsIP+"/fjcoal/system/judgeMobileForYongYouLogin.do?phone=%s");
            put("getGroupsMemberList.do",IP+"/mobile/im/getGroupsMemberList.do?uid=%s");
            put("queryUserInfo.do0", IP + "/mb/org/queryUserInfo.do?userid=%s");
            put("addPersonalModule.do", IP + "/pt/md/addPersonalModule.do?moduleIds=%s");
            put("getAssignPsnGroupList.do", IP + "/mb/flow/getAssignPsnGroupList.do?pk_taskuser=%s&asCode=%s&pk_task=%s&pk_group=%s&flowaction=%s");
            put("about.do",IP+"/mobile/about/about.do?appCorp=fn");
            put("operatingList.html",IP+"/pages/operating/operatingList.html");
        }
    };
    /**
     * 保存数据到库里并添加到newMsg内
     * @param context
     * @param creationtime 创建时间
     * @param status  状态
     * @param targetid 对方id
     * @param fromid   发送者id
     * @param filepath  路径
     * @param msg   消息
     */
    public static void setMapAndAddMap(Context context, String creationtime,double status,String targetid,String fromid,String filepath,String msg){
        // Stays null unless an unread summary for this conversation is found whose time has not
        // yet been recorded as a flag.
        String flag = null;
        // Summary entries come back as Gson maps, so numeric values such as offline_count are
        // Doubles and need the double cast below.
        List<LinkedTreeMap<String, Object>> newMsgList = RW.getNewMsgList(context);
        if(newMsgList!=null) {
            for (LinkedTreeMap<String, Object> child : newMsgList) {
                // Summaries are keyed by peer id plus "_" plus the current user's code; for
                // targetid "10001" and user code "u1" the key is "10001_u1", and only entries with
                // a positive offline count qualify.
                if (child.get("targetid").equals(targetid + "_" + userInfo.getUsercode()) && (double) child.get("offline_count") > 0) {
                    String time = child.get("creationtime") + "";
                    // The first qualifying time not already known to RW.flagIsContain becomes the
                    // flag, and the scan stops there.
                    if (!RW.flagIsContain(context, targetid, time)) {
                        flag = time;
                        break;
                    }
                }
            }
        }

        // Record handed to RW.addImMsg; flag carries the creation time of the earlier unread entry
        // found above, or null.
        LinkedTreeMap<String,Object> data = new LinkedTreeMap<>();
        data.put("creationtime",creationtime);
        data.put("status", status);
        data.put("targetid", targetid);
        data.put("fromid", fromid);
        data.put("filepath",filepath);
        data.put("msg", msg);
        data.put("flag", flag);
        RW.addImMsg(context, data);
    }
    /**
     * 聊天内容传递
     * @param context
     * @param data
     */
    public static void sendMsg(Context context,LinkedTreeMap<String,Object> data,boolean isSingle){
        /*添加到聊天记录数据库中*/
        setMapAndAddMap(context, data.get("creationtime")+"", (double)data.get("status"),  isSingle ? data.get("from")+"" : data.get("target") + "", data.get("from") + "", "",  data.get("msg") + "");
        // The conversation id depends on isSingle: for one-to-one messages it is the sender
        // ("from"), otherwise the group ("target"). The record was stored by setMapAndAddMap just
        // before this. status must already be a Double, which Gson gives for JSON numbers.
        Intent intent = new Intent("chat.newmessage");
        intent.putExtra("creationtime",data.get("creationtime")+"");
        intent.putExtra("status", (double)data.get("status"));
        intent.putExtra("targetid", isSingle ? data.get("from")+"" : data.get("target") + "");
        intent.putExtra("fromid", data.get("from") + "");
        intent.putExtra("msg",data.get("msg") + "");
        // Summary row for the conversation list, stored through RW.addNewMsg with fixed online and
        // offline counts of 1.0 and -1.0.
        LinkedTreeMap<String, Object> setOfflineData = new LinkedTreeMap<>();
        setOfflineData.put("targetid", isSingle ? data.get("from")+"" : data.get("target") + "");
        setOfflineData.put("status", data.get("status"));
        setOfflineData.put("online_count", 1.0);
        setOfflineData.put("offline_count", -1.0);
        setOfflineData.put("creationtime", data.get("creationtime")+"");
        setOfflineData.put("msg",data.get("msg") + "");
        RW.addNewMsg(context,setOfflineData);
        // The broadcast goes out only after both RW writes, so a receiver reacting to it can read
        // the stored message.
        FNApplication.getContext().sendBroadcast(intent);
    }
    /**
     * The one live client; getWebSocketClient closes and replaces it on every call.
     */
    public static WebSocketClient cc;

    /**
     * Builds a new client but does not connect it; the caller must call connect(). Any previous
     * client is closed first. If building fails, cc has already been cleared, so the method
     * returns null.
     */
    public static WebSocketClient getWebSocketClient(final Context context) {
        if (cc!=null){
            cc.close();
            cc=null;
        }
        try {
            // The template's single %s becomes the manufacturer string, sent as the push query
            // parameter.
            String imurl = String.format(mapUrl.get("WebSocketServlet.socket"), SdkUtil.INSTANSE.getMANUFACTURER());
            // Reuses the HTTP client's cookies for IP so the socket handshake carries the same
            // session. Only cookies with path "/" are kept and joined as "name=value;", so cookies
            // a=1 and b=2 give "a=1;b=2;".
            List<Cookie> cks = FNApplication.getContext().mOkHttpClient.cookieJar().loadForRequest(HttpUrl.parse(IP));
            final StringBuilder cookie = new StringBuilder();
            for (Cookie ck : cks) {
                if ("/".equals(ck.path())) {
                    cookie.append(String.format("%s=%s;", ck.name(), ck.value()));
                }
            }

            // Passes the cookie string as a handshake header, with Draft_17 framing and a connect
            // timeout argument of 0.
            cc = new WebSocketClient(new URI(imurl), new Draft_17(), new HashMap<String, String>() {
                {
                    put("Cookie", cookie.toString());
                }
            },0) {
                @Override
                public void onMessage(String message) {

                    // Gson maps every JSON number to Double, which is why status is cast to double
                    // below.
                    final LinkedTreeMap<String, Object> data = new Gson().fromJson(message, new TypeToken<LinkedTreeMap<String, Object>>() {
                    }.getType());
                    // A sender id of exactly five digits starting with 1 is treated as a
                    // one-to-one message: "10023" matches, while "20023" and "1002" do not and go
                    // to status routing.
                    Pattern pa = Pattern.compile("1\\d{4}");
                    Matcher mat = pa.matcher(data.get("from") + "");
                    //判断是个人发给个人
                    if (mat.matches()) {
                        sendMsg(context,data,true);
                    } else {
                        // Reached only for senders that do not match the pattern; a missing or
                        // non-numeric status field fails at this cast.
                        double status = (double) data.get("status");
                        //接收配置
                        if(status == 321){
                            String msg = (String) data.get("msg");
                            String from = (String) data.get("from");
                            try {
                                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                if (packageInfo.versionName.startsWith(from)) {
                                    ((RootMenuActivity) context).setConfig(msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The double status is truncated to int for matching, so 221.0 selects
                        // case 221.
                        switch ((int)status){
                            // Reloads the user's groups (result code 16 to the app handler), then
                            // stores and broadcasts the message under the group id.
                            case 221:case 222:case 225:
                                FNApplication.getContext().NetRequest(String.format(mapUrl.get("getGroupsByID.do"), userInfo.getUsercode()), 16, FNApplication.handler, "String");
                                sendMsg(context,data,false);
                                break;
                            // iscontains ends up true only when no group in the list already has
                            // the target id.
                            case 224://增加群(如果没有相同的群，就添加到本地；如果有就不添加)
                                boolean iscontains = true;
                                for (int i = 0, size = Global.GroupDataList.size(); i < size; i++) {
                                    if (Global.GroupDataList.get(i).getId().equals(data.get("target") + "")) {
                                        iscontains=false;
                                        break;
                                    }
                                }
                                if (iscontains){
                                    // The group name is the text captured between "邀请" and
                                    // "加入了群聊"; for "A邀请X加入了群聊" it is "X". If the text does not
                                    // match, no group is added, but the reload and sendMsg below
                                    // still run.
                                    Pattern p = Pattern.compile("邀请(.*)加入了群聊");
                                    Matcher m = p.matcher(data.get("msg") + "");
                                    if (m.find()) {
                                        Global.GroupDataList.add(new Group(data.get("target") + "", data.get("from") + "", m.group(1), data.get("from") + "," + userInfo.getUsercode(), true));
                                    }
                                }
                                //更新群组数据
                                FNApplication.getContext().NetRequest(String.format(mapUrl.get("getGroupsByID.do"), userInfo.getUsercode()), 16, FNApplication.handler, "String");
                                sendMsg(context,data,false);
                                break;
                            // Removes the friend whose id equals the sender. The break right after
                            // remove stops the for-each before it touches the modified list again.
                            case 220://删除好友时，就将好友寻编移除
                                for (Friend f : Global.FriendsDataList) {
                                    if (f.getId().equals(data.get("from"))) {
                                        Global.FriendsDataList.remove(f);
                                        break;
                                    }
                                }
                                // Tells listeners the friend list has changed before the message
                                // itself is stored and broadcast.
                                FNApplication.getContext().sendBroadcast(new Intent("add.friend"));
                                sendMsg(context,data,true);
                                break;
                            // Stored and broadcast as one-to-one messages with no other side
                            // effects.
                            case 201:
                            case 206:
                            case 208:
                                sendMsg(context,data,true);
                                break;
                            case 207:
                                // Reloads the friend list (result code 14 to the app handler)
                                // before storing the message.
                                FNApplication.getContext().NetRequest(String.format(mapUrl.get("getFriends.do"), userInfo.getUsercode()), 14, FNApplication.handler, "String");
                                sendMsg(context,data,true);
                                break;
                            case 122:
                                // Only signals the app handler with what 99; nothing is stored or
                                // broadcast.
                                FNApplication.handler.sendEmptyMessage(99);
                                break;
                            // Passes the message's time and creationtime to
                            // RW.ChangeImMsgPrimaryKey; no record or broadcast is created.
                            case 130:
                                //消息成功
                                RW.ChangeImMsgPrimaryKey(context,  data.get("time") + "", data.get("creationtime") + "");
                                break;
                            // Any other status is stored and broadcast as a group message, keyed
                            // by target.
                            default://其他类型
                                sendMsg(context,data,false);
                                break;
                        }
                    }
                }
                // array() returns the buffer's whole backing array, and the body is everything
                // after the first 101 bytes.
                @Override
                public void onMessage(ByteBuffer bytebuffer){
                    // 前101字节为消息头，其余为内容
                    byte[] frame = bytebuffer.array();
                    byte[] body = Arrays.copyOfRange(frame, 101, frame.length);
                    // The header is: a three-digit type, the sender id, one or more "$" as
                    // padding, the target id, more padding, then a timestamp with "$" between
                    // year, month and day and milliseconds after a colon.
                    Pattern p = Pattern.compile("(\\d{3})-(\\w+)\\$+-(\\w+)\\$+-(\\d{4}\\$\\d{2}\\$\\d{2}\\s\\d{2}:\\d{2}:\\d{2}:\\d{3})");
                    // The header bytes are decoded with the platform default charset before
                    // matching.
                    Matcher ma = p.matcher(new String(Arrays.copyOfRange(frame, 0, 101)));
                    double msgType=0;
                    String fromid=null,targetid=null,sendtime=null;
                    // When the header does not match, msgType stays 0 and the ids stay null; no
                    // case below is taken, but the broadcast at the end is still sent with those
                    // values.
                    if(ma.find()) {
                        msgType=Double.valueOf(ma.group(1));
                        fromid=ma.group(2);
                        targetid=ma.group(3);
                        // Only the timestamp group is changed, so its "$" date separators become
                        // "-".
                        sendtime=ma.group(4).replace("$","-");
                    }
                    Intent intent = new Intent("chat.newmessage");
                    switch ((int)msgType) {
                        // For 203 and 204 the conversation is keyed by the header's target id; 209
                        // and 210 below use the sender id as both target and sender.
                        case 203://图片消息
                            LinkedTreeMap<String, Object> setOfflineData = new LinkedTreeMap<>();
                            setOfflineData.put("targetid", targetid);
                            setOfflineData.put("status", msgType);
                            setOfflineData.put("online_count", 1.0);
                            setOfflineData.put("offline_count", -1.0);
                            setOfflineData.put("creationtime", sendtime);
                            setOfflineData.put("msg", "[图片]");
                            RW.addNewMsg(context, setOfflineData);
                            // The current time in milliseconds is both the image cache key and the
                            // filepath stored for the message.
                            String Uri = System.currentTimeMillis() + "";
                            Bitmap bitmap;
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            // A bounds-only decode reads the size first. The sample size is the
                            // larger of width/540 and height/960, at least 1: a 2160x1920 image
                            // gives max(4, 2) = 4, while anything under 540x960 gives 0, which is
                            // raised to 1.
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(body, 0, body.length, opt);
                            int width=opt.outWidth;
                            int height = opt.outHeight;
                            width=width/540;
                            height=height/960;
                            opt.inJustDecodeBounds = false;
                            opt.inSampleSize = width > height ? width : height;
                            if (opt.inSampleSize < 1) {
                                opt.inSampleSize = 1;
                            }
                            bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, opt); // 按照压缩比例，得到bitmap
                            // The decoded bitmap is kept in the app image loader under the
                            // timestamp key; the stored message refers to it only by that key.
                            FNApplication.loaderimg.addBitmap(Uri, bitmap);
                            setMapAndAddMap(context, sendtime, msgType, targetid, fromid, Uri, "[图片]");
                            intent.putExtra("targetid", targetid);
                            intent.putExtra("filepath", Uri);
                            intent.putExtra("msg", "[图片]");
                            break;
                        case 204:
                            LinkedTreeMap<String, Object> setOfflineData2 = new LinkedTreeMap<>();
                            setOfflineData2.put("targetid", targetid);
                            setOfflineData2.put("status", msgType);
                            setOfflineData2.put("online_count", 1.0);
                            setOfflineData2.put("offline_count", -1.0);
                            setOfflineData2.put("creationtime", sendtime);
                            setOfflineData2.put("msg", "[语音]");
                            RW.addNewMsg(context, setOfflineData2);
                            // Voice bytes are written to a file, and the path CommonUtil.SaveFile
                            // returns is stored and broadcast as filepath.
                            String newfilepath = CommonUtil.SaveFile(body);
                            setMapAndAddMap(context, sendtime, msgType, targetid, fromid, newfilepath, "[语音]");

                            intent.putExtra("targetid", targetid);
                            intent.putExtra("filepath", newfilepath);
                            intent.putExtra("msg", "[语音]");
                            break;
                        // Same image handling as 203, but the summary, the record and the
                        // broadcast all use the sender id as the conversation.
                        case 209:
                            LinkedTreeMap<String, Object> setOfflineData3 = new LinkedTreeMap<>();
                            setOfflineData3.put("targetid", fromid);
                            setOfflineData3.put("status", msgType);
                            setOfflineData3.put("online_count", 1.0);
                            setOfflineData3.put("offline_count", -1.0);
                            setOfflineData3.put("creationtime", sendtime);
                            setOfflineData3.put("msg", "[图片]");
                            RW.addNewMsg(context, setOfflineData3);
                            String uri = System.currentTimeMillis() + "";
                            Bitmap bitmap1;
                            BitmapFactory.Options opt1 = new BitmapFactory.Options();
                            opt1.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(body, 0, body.length, opt1);
                            int width1=opt1.outWidth;
                            int height1 = opt1.outHeight;
                            width1=width1/540;
                            height1=height1/960;
                            opt1.inJustDecodeBounds = false;
                            opt1.inSampleSize = width1 > height1 ? width1 : height1;
                            if (opt1.inSampleSize < 1) {
                                opt1.inSampleSize = 1;
                            }
                            bitmap1 = BitmapFactory.decodeByteArray(body, 0, body.length, opt1); // 按照压缩比例，得到bitmap
                            FNApplication.loaderimg.addBitmap(uri, bitmap1);
                            setMapAndAddMap(context, sendtime, msgType, fromid, fromid, uri, "[图片]");
                            intent.putExtra("targetid", fromid);
                            intent.putExtra("filepath", uri);
                            intent.putExtra("msg", "[图片]");

                            break;
                        // Same voice handling as 204, keyed on the sender id instead of the target
                        // id.
                        case 210:
                            LinkedTreeMap<String, Object> setOfflineData4 = new LinkedTreeMap<>();
                            setOfflineData4.put("targetid", fromid);
                            setOfflineData4.put("status", msgType);
                            setOfflineData4.put("online_count", 1.0);
                            setOfflineData4.put("offline_count", -1.0);
                            setOfflineData4.put("creationtime", sendtime);
                            setOfflineData4.put("msg", "[语音]");
                            RW.addNewMsg(context, setOfflineData4);
                            String filepath2 = CommonUtil.SaveFile(body);
                            setMapAndAddMap(context, sendtime, msgType, fromid, fromid, filepath2, "[语音]");

                            intent.putExtra("targetid", fromid);
                            intent.putExtra("filepath", filepath2);
                            intent.putExtra("msg", "[语音]");

                            break;
                    }
                    // Added for every frame, whether or not a case matched.
                    intent.putExtra("fromid", fromid);
                    intent.putExtra("creationtime", sendtime);
                    intent.putExtra("status", msgType);
                    FNApplication.getContext().sendBroadcast(intent);
                }
                @Override
                public void onOpen(ServerHandshake handshake) {
                    // Setting 1000 ends the retry loop in Connect.
                    connectSucceed=1000;
                }

                // Any close code other than 1000 is stored as-is, which is never 1000, so
                // Connect's loop keeps retrying while the network is up.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // 1000 marks an open socket; a normal close also has code 1000
                    connectSucceed=code==1000?0:code;
                }

                @Override
                public void onError(Exception ex) {
                    // Errors are only logged; connectSucceed is left to onClose.
                    Log.e("Z", "收消息有异常", ex);
                }
            };
        }catch (Exception e){
            // On failure the exception is logged and the method returns cc, which is then null.
            Log.e("Z", "异常：" + e);
        }
        return cc;
    }

    /**
     * 断开重连
     */
    public static void Connect(final Context context){
        // Retries run on a new background thread so the caller never waits on the network.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A short delay before the first attempt.
                    Thread.sleep(300);
                    // Each pass builds a fresh client (closing the previous one) and calls
                    // connect(), which returns without waiting for the handshake. The 5-second
                    // sleep gives onOpen time to set 1000 before the loop checks again. Any
                    // exception, including a null client, ends the loop.
                    while(NetControl.isNetworkConnected() && connectSucceed!=1000){
                        getWebSocketClient(context).connect();
                        Thread.sleep(1000 * 5);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
