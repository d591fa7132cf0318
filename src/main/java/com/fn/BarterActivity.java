/*
 * Base activity for the app's screens, tracking foreground and background changes through a static
 * flag in FNApplication and the "config" preferences. When the whole app leaves the foreground,
 * onStop stores the leave time in "outTime" and clears FNApplication.isBackgroundRunning. The next
 * onResume sees the cleared flag and sets it again. It then runs GestureLock, and if the device is
 * online it tells the application it is back in the foreground and queries offline messages.
 * GestureLock compares the time spent away with "GestureTime" to decide whether to open
 * GestureLockActivity.
 */
package com.fn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import constant.Global;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import push.PushManager;

import root_menu.MsgAdapter;
import root_menu.gesture.GestureLockActivity;
import root_menu.view.AppView;

import tools.NetControl;
import tools.StringUtil;

import ui.Login;

/**
 * 父ACT
 */
public class BarterActivity extends Activity {

	/**
	 * Static, so every subclass shares one handle, and each onCreate reassigns it to the same
	 * file.
	 */
	public static SharedPreferences config; 
	public FNApplication app;
	static PopupWindow popup;
	View head1;
	public YDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config=getSharedPreferences("config", Context.MODE_PRIVATE);
		app = FNApplication.getContext();
	}

	//是否在后台运行（只让主页面运行，其它的不运行）
	public static boolean isNoBackground = true;

	@Override
	protected void onResume() {
		super.onResume();
		if(isNoBackground){//区分是否在后台运行
			if(!FNApplication.isBackgroundRunning){
				FNApplication.isBackgroundRunning = true;
				GestureLock(); 
				if(NetControl.isNetworkConnected()){
					// Runs only on the first resume after a background stop, because the flag set
					// just above blocks repeat calls; request code 93 and FNApplication.handler
					// route the offline-message reply.
					app.BackgroundRunning(true);
					//查询离线消息
					app.NetRequest(Global.mapUrl.get("queryNewMsg.do"),93,FNApplication.handler,"String");
				}
			}
		}
		// Reset on each resume; GestureLock opens no lock screen while this is true.
		FNApplication.openOK = false;//用于区分是否有动画的界面
	}

	//手势判断
	public void GestureLock(){   
		ActivityManager am=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> recentTaskInfos =am.getRunningTasks(1);
		String currentRunningActivityName=null;
		if(recentTaskInfos!=null){
			currentRunningActivityName=recentTaskInfos.get(0).topActivity.toString();
		}
		String getloginid = config.getString("ID",null);
		String[] idParts = null;
		
		if(getloginid!=null){
			// "ID" is stored comma-separated: the first part keys the saved gesture data, and the
			// second part must pass the StringUtil.isNull test for the lock to apply.
			idParts = getloginid.split(",");
		}
		if(idParts!=null){
		String data= config.getString(idParts[0],null);
			if(data!=null){
				long openTime = System.currentTimeMillis();
				// A missing "outTime" defaults to now, so the elapsed time is 0, and the strict
				// test below opens no lock even when GestureTime is 0.
				long outTime = config.getLong("outTime",openTime);
				int time = config.getInt("GestureTime", 0);//默认为0秒后解锁界面
				if(currentRunningActivityName!=null&&currentRunningActivityName.contains("GestureLockActivity")){
				}else{
					if(!StringUtil.isNull(idParts[1])){
						if(currentRunningActivityName!=null){
							if(!FNApplication.openOK){//保证只运行在需要手势解锁的界面
								// Both sides are in milliseconds: with outTime 10000, now 15000
								// and GestureTime 3000, the elapsed 5000 is above 3000, so the
								// lock screen opens.
								if(openTime-outTime>time){
									Intent intent = new Intent(this,GestureLockActivity.class);
									startActivity(intent);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			//因为现在的应用数字角标只有一个，所以这里的区分了MSG-APP
			int cont = MsgAdapter.cont;
			// The single launcher badge shows the message count plus the app count, and the total
			// is also saved as "BadgerCont".
			cont+=AppView.allCont;
			ShortcutBadger.applyCount(this, cont);
			config.edit().putInt("BadgerCont", cont).commit();
			if(isNoBackground && !app.isAppOnForeground()){
				if(NetControl.isNetworkConnected()){
					ActivityManager am=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> recentTaskInfos =am.getRunningTasks(1);
					if(recentTaskInfos!=null){
						String currentRunningActivityName = recentTaskInfos.get(0).topActivity.toString();
						if(!currentRunningActivityName.contains("Login")&&!currentRunningActivityName.contains("Welcome"))//只要不是登录界面就退到后台重连
							app.BackgroundRunning(false);
					}
				}
				FNApplication.isBackgroundRunning = false;
				config.edit().putLong("outTime", System.currentTimeMillis()).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDialog!=null&&mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	/**
	 *  退出
	 * */
	public void logout(){
		try {
			String getloginid = config.getString("ID",null);
			if(getloginid!=null){
				// The greedy regex empties everything between the first and last comma, so
				// "u1,abc,x" becomes "u1,,x"; this empties the part that GestureLock tests.
				getloginid = getloginid.replaceAll("(?<=,).+(?=,)", "");
				config.edit().putString("ID",getloginid).commit();
			}
			Global.cc.send("{\"status\":302,"
					+ "\"from\":\""+Global.userInfo.getUsercode()+"\""+ ","
					+"\"time\":\""+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date())+"\""+","
					+"\"target\":\"0\","
					+ "\"msg\":\"1\"}");
			PushManager.INSTANSE.unsetAliasAndTags(Global.userInfo.getUsercode());
			app.exitCC();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs even if any step above throws, so the user always lands on Login with
			// "cleanPassword" and this activity finishes.
			Intent intents=new Intent(this,Login.class);
			intents.putExtra("flag", "cleanPassword");
			startActivity(intents);
			finish();
		}
	}

	@SuppressLint("NewApi")
	public void showProgress(Context context,String hint,boolean cancelable) {
		// Replaces mDialog without dismissing an earlier dialog; cancelProgress and setHint act
		// only on the newest one.
		mDialog = new YDialog(context);
		mDialog.setHint(hint);
		mDialog.setCancel(cancelable);
		mDialog.show();
	}
	@SuppressLint("NewApi")
	public void cancelProgress() {
		if(mDialog!=null&&mDialog.isShowing()){
			mDialog.cancel();
		}

	}
	@SuppressLint("NewApi")
	public void setHint(String hint) {
		if(mDialog!=null&&mDialog.isShowing()){
			mDialog.setHint(hint);
		}
	}
	public void call(String tel) {
		if (!TextUtils.isEmpty(tel)) {
			Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +tel));
			dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dial);
		}

	}
}
