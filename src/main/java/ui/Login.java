/*
 * Runs the sign-in screen and installs app.handler, which receives the replies to network requests
 * made here and elsewhere. initUI checks the account and password and calls initialize, which
 * posts the DES-encoded password to "login.do". The handler's case 10 reads the login flag. Flag
 * "0" requests user info, and case 11 then fills Global.userInfo, saves the "ID" preference and
 * calls login() to open RootMenuActivity. The same handler also processes friend (14), mail (15),
 * group (16), latest-message (93) and forced-logout (99) replies, writing shared state in Global
 * and FNApplication.
 */
package ui;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import bean.Group;

import com.ralvevan.comm.adapter.BAdapterPassword;
import com.ralvevan.im.bean.LoginRs;
import com.ralvevan.im.bean.MailInfo;
import com.ralvevan.im.bean.UserInfo;
import com.ralvevan.im.bean.WrapFriend;
import com.ralvevan.im.bean.WrapGroup;
import com.ralvevan.im.bean.WrapLoginRs;
import com.ralvevan.im.bean.WrapMailInfo;
import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import constant.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import push.PushManager;

import root_menu.RootMenuActivity;
import root_menu.view.AppView;

import setPassword.SetDevice;
import setPassword.SetPassword1;

import tools.NetControl;
import tools.StringUtil;

public class Login extends BarterActivity implements View.OnClickListener {

	private EditText accountET;// 账号
	private EditText passwordET;// 密码

	private Dialog dialog;
	private NotificationManager manager;

	TelephonyManager tm;
	Notification notif;

	/**
	 * Set to true as soon as a code-14 reply arrives, before it is parsed, so it stays true even
	 * when the reply fails or cannot be parsed; GroupOK does the same for code 16.
	 */
	public static boolean FriendOK = false;
	public static boolean GroupOK = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.login_activity);
		super.onCreate(savedInstanceState);
		// Registered so the delayed forced-logout toast in case 99 has a live Login to use as its
		// context; each new Login instance reassigns it here.
		app.login = this;
		app.BackgroundRunning(false);
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		try {
			// Builds the agent string as the WebView agent followed by ";mac:" plus the device ID
			// and ";ver:" plus the version name. If any lookup throws, app.UserAgent is left
			// unchanged.
			app.UserAgent = new WebView(this).getSettings().getUserAgentString() + ";mac:" + tm.getDeviceId() + ";ver:" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {}

		app.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 10: {
					try {
						String re = (String)msg.obj;
						Gson gson = new Gson();
						WrapLoginRs wlr = gson.fromJson(re, WrapLoginRs.class);
						LoginRs lr = wlr.getData();

						// The code is compared as text after concatenation, so both numeric and
						// string JSON codes match "200".
						if( "200".equals(wlr.getCode()+"") ){
							// Flags other than "0", "1", "3", "4" and "10" match no case and are
							// ignored.
							switch (lr.getLoginflag()) {
							case "0":
								setHint("取用户信息..");
								// The reply comes back to this same handler with what = 11.
								app.NetRequest(String.format(Global.mapUrl.get("queryUserInfo.do"), ""), 11, this, "String");
								break;
							case "1":
								Toast.makeText(Login.this, "户名密码错误或者停用："+lr.getErrmsg(), Toast.LENGTH_SHORT).show();
								cancelProgress();
								break;
							// Flags 3 and 4 both send the user to SetPassword1 with the phone
							// number and the device ID.
							case "3":
							case "4":
								Toast.makeText(Login.this, "系统初始密码:"+lr.getErrmsg(), Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(Login.this,SetPassword1.class);
								intent.putExtra("equip", tm.getDeviceId());
								intent.putExtra("tel", accountET.getText()+"");
								startActivity(intent);
								cancelProgress();
								break;
							case "10":
								Toast.makeText(Login.this, "绑定设备："+lr.getErrmsg(), Toast.LENGTH_SHORT).show();
								Intent intent1 = new Intent(Login.this,SetDevice.class);
								intent1.putExtra("tel", accountET.getText()+"");
								intent1.putExtra("equip", tm.getDeviceId());
								startActivity(intent1);
								cancelProgress();
								break;
							}
						}else{
							if(wlr != null){
								Toast.makeText(Login.this, wlr.getMsg(), Toast.LENGTH_SHORT).show();
							}
							cancelProgress();
						}
					} catch (Exception e) {
						Toast.makeText(Login.this, "网络异常", Toast.LENGTH_SHORT).show();
						Log.e("Z", "密码验证异常返回："+msg.obj);
						cancelProgress();
					}

				}
					break;
				case 11:
					try {
						String re = (String)msg.obj;
						Gson json = new Gson();
						LinkedTreeMap<String, Object> map = json.fromJson(re, LinkedTreeMap.class);
						// Gson parses untyped JSON numbers as Double, so the code is cast to
						// double; a missing code fails on unboxing and lands in the catch.
						if ((double)map.get("code") == 200) {
							List<LinkedTreeMap<String, Object>> list = (List<LinkedTreeMap<String, Object>>)map.get("data");
							// Only the first entry of the data list is used.
							LinkedTreeMap<String, Object> m1 = list.get(0);
							// Every field is coerced with ""+, so an absent key becomes the text
							// "null" rather than a null reference.
							Global.userInfo = new UserInfo((List)m1.get("moduleList"), ""+ m1.get("pk_psndoc"),
									""+ m1.get("usercode"), ""+ m1.get("name"), ""+ m1.get("shortname"), ""+ m1.get("code"), ""+ m1.get("mobile"), ""+ m1.get("officePhone"),
									""+ m1.get("email"), ""+m1.get("sex"), ""+ m1.get("pk_dept"), ""+ m1.get("deptname"), ""+ m1.get("zhiwu"), ""+ m1.get("gangwei"),
									""+ m1.get("pk_org"), ""+ m1.get("orgname"), ""+ m1.get("isFriend"), ""+ m1.get("uHeadImg"), ""+ m1.get("largeAvatar"), ""+ m1.get("cardid"),
									""+ m1.get("imid"), ""+ m1.get("pk_company"), ""+m1.get("homePhone"), ""+m1.get("glbdef3"), ""+m1.get("postalcode"), ""+m1.get("isUploadHeadImg"),
									""+m1.get("resumeurl"));
							Global.userInfo.setLoginId(accountET.getText()+"");
							Global.userInfo.setPwd(passwordET.getText()+"");
							Global.userInfo.setEncodePwd(BAdapterPassword.desEncode(passwordET.getText()+""));
							Global.userInfo.setDeviceId(tm.getDeviceId());
							// Stored as "account,password,headImage". onCreate splits it on commas
							// to refill the two fields, and case 99 blanks the middle part.
							config.edit().putString("ID", accountET.getText()+","+Global.userInfo.getPwd()+","+Global.userInfo.getuHeadImg()).commit();
							login();
						}else{
							Toast.makeText(Login.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
							cancelProgress();
						}

					}catch (Exception e1) {
						Log.e("Z", "获取用户信息异常:"+e1);
						Log.e("Z", "获取用户信息异常:"+msg.obj);
						Toast.makeText(Login.this, "获取用户信息异常", Toast.LENGTH_SHORT).show();
						cancelProgress();
					}
					break;

				case 14: {
					try {
						// Set before parsing; see FriendOK.
						FriendOK = true;
						String re = (String)msg.obj;
						Gson gson = new Gson();
						WrapFriend wf = gson.fromJson(re, WrapFriend.class);
						if ("200".equals(wf.getCode()+"")) {
							Global.FriendsDataList = wf.getData();
							// Cached under the usercode plus "fridnd"; the two broadcasts tell
							// listeners that friends and messages changed.
							RW.writeCurrencyBean(Login.this, Global.FriendsDataList, Global.userInfo.getUsercode() + "fridnd");
							app.sendBroadcast(new Intent("add.friend"));
							app.sendBroadcast(new Intent("chat.newmessage"));
						}else {
							Toast.makeText(Login.this, "获取好友信息失败", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e1) {
						Log.e("Z", "获取好友信息异常"+msg.obj);
					}
				}
					break;
				case 15:
					try {
						String res = (String)msg.obj;
						Gson gson = new Gson();
						WrapMailInfo info = gson.fromJson(res, WrapMailInfo.class);
						if ("200".equals(info.getCode()+"")) {
							com.fn.FNApplication.MailInfo = info.getData();
							// Each entry is decoded in place before sorting.
							for(MailInfo mailid : com.fn.FNApplication.MailInfo) {
								mailid.decode();
							}
							// Entries whose mailpop equals the given host score 2 and the rest
							// score 1; the higher score sorts first. For example, o1 matching and
							// o2 not gives 2 > 1, so the result is -1 and o1 comes first.
							Collections.sort(com.fn.FNApplication.MailInfo , new Comparator<MailInfo>() {
								@Override
								public int compare(MailInfo o1 , MailInfo o2) {
									return (o1.getMailpop().equals("mail.company.example") ? 2 : 1) > (o2.getMailpop().equals("mail.company.example") ? 2 : 1) ? -1 : 1;
								}
							});
							AppView.appview.getBadgeNumbers(null);
						}else {
							// On a non-200 reply, and in the catch below, the mail list is
							// replaced by an empty list.
							com.fn.FNApplication.MailInfo = new ArrayList<>();
							Toast.makeText(Login.this, "获取邮箱信息失败", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						com.fn.FNApplication.MailInfo = new ArrayList<>();
					}
					break;
				case 16:
					try {
						GroupOK = true;
						String re = (String)msg.obj;
						Gson gson = new Gson();
						WrapGroup wg = gson.fromJson(re, WrapGroup.class);
						if ("200".equals(wg.getCode()+"")) {
							Global.GroupDataList = wg.getData();
							// Cached under the usercode plus "group", mirroring the friend cache.
							RW.writeCurrencyBean(Login.this, Global.GroupDataList, Global.userInfo.getUsercode() + "group");
							app.sendBroadcast(new Intent("chat.addgroup"));
							app.sendBroadcast(new Intent("chat.newmessage"));
						}else{
							Log.e("Z", "获取群组信息失败");
						}
					} catch (Exception e1) {
						Log.e("Z", "群组信息异常"+msg.obj);
					}

					break;
				case 93: {
					try {
						Gson json = new Gson();
						LinkedTreeMap<String, Object> map = json.fromJson(msg.obj + "", LinkedTreeMap.class);

						if ((double)map.get("code") == 200) {
							List<LinkedTreeMap<String, Object>> data = (List<LinkedTreeMap<String, Object>>)map.get("data");
							for (LinkedTreeMap<String, Object> m1 : data) {
								// The status arrives as a Double and is truncated to int for the
								// switch below.
								double chatStatus = (double)m1.get("status");
								// The label lets case 222 leave the whole switch from inside its
								// loop. After the switch, every record is still stored as a new
								// message.
								statusSwitch: switch ((int)chatStatus) {
								case 203:
								case 209:
									// For image and voice statuses, the msg text is replaced by a
									// placeholder before the record is stored.
									m1.put("msg", "[图片]");
									break;
								case 204:
								case 210:
									m1.put("msg", "[语音]");
									break;
								case 221:
									// For status 221, group info is fetched asynchronously. If the
									// members text does not contain the current usercode, the
									// group with that id is dropped from GroupDataList. This check
									// runs after the record below has already been stored.
									app.NetRequest(String.format(Global.mapUrl.get("getGroupInfo.do"), m1.get("id")), 0, new Handler() {
										@Override
										public void handleMessage(Message msg) {
											try {
												Gson json = new Gson();
												LinkedTreeMap<String, Object> map = json.fromJson(msg.obj + "", LinkedTreeMap.class);
												LinkedTreeMap<String, Object> datum = (LinkedTreeMap<String, Object>)map.get("data");

												if (!(datum.get("members") + "").contains(Global.userInfo.getUsercode())) {
													for (Group g : Global.GroupDataList) {
														if (g.getId().equals(m1.get("id"))) {
															// Breaking right after remove ends the for-each, so
															// iteration never continues over the modified list.
															Global.GroupDataList.remove(g);
															break;
														}
													}
												}
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									}, "String");
									break;
								case 222:
									// For status 222, the matching group is removed at once, and
									// the labeled break leaves the switch directly after the
									// removal.
									for (Group g : Global.GroupDataList) {
										if (g.getId().equals(m1.get("id"))) {
											Global.GroupDataList.remove(g);
											break statusSwitch;
										}
									}
									break;
								case 224:
									// For status 224, group info is fetched only when no group
									// with that id is already held.
									boolean isNewGroup = true;
									for (Group g : Global.GroupDataList) {
										if (g.getId().equals(m1.get("id"))) {
											isNewGroup = false;
											break;
										}
									}
									if (isNewGroup) {
										app.NetRequest(String.format(Global.mapUrl.get("getGroupInfo.do"), m1.get("id")), 0, new Handler() {
											@Override
											public void handleMessage(Message msg) {
												try {
													Gson json = new Gson();
													LinkedTreeMap<String, Object> map = json.fromJson(msg.obj + "", LinkedTreeMap.class);
													LinkedTreeMap<String, Object> m1 = (LinkedTreeMap<String, Object>)map.get("data");
													// The enabled field must be a JSON boolean for this
													// cast to succeed; otherwise the catch only prints
													// the stack trace.
													Global.GroupDataList.add(new Group(m1.get("id") + "", m1.get("userId") + "", m1.get("gName") + "", m1.get("members") + "", (boolean)m1.get("enabled")));
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										}, "String");
									}
									break;
								}

								// Each record is rebuilt as online_count 0 and offline_count taken
								// from "n". It is stored through RW.addNewMsg, and one broadcast
								// is sent per record.
								LinkedTreeMap<String, Object> newMsg = new LinkedTreeMap<String, Object>();
								newMsg.put("targetid", m1.get("id") + "");
								newMsg.put("status", chatStatus);
								newMsg.put("online_count", 0d);
								newMsg.put("offline_count", (double)m1.get("n"));
								newMsg.put("creationtime", m1.get("creationtime") + "");
								newMsg.put("msg", m1.get("msg") + "");
								RW.addNewMsg(Login.this, newMsg);
								sendBroadcast(new Intent("chat.newmessage"));
							}
						}else {
							Toast.makeText(Login.this, "取最新消息失败" + map.get("msg"), Toast.LENGTH_SHORT).show();
							Log.e("Z", "取最新消息失败" + map.get("msg") + map.get("status"));
						}
					} catch (Exception e) {
						Log.e("Z", "取最新消息解析异常：", e);
					}
				}
					break;
				case 99: {
					// Forced logout unsets the push alias, then sends a status-302 frame stamped
					// with the current time and closes the connection. Failures there are only
					// logged, so the restart below still runs.
					PushManager.INSTANSE.unsetAliasAndTags(Global.userInfo.getUsercode());
					// 关闭Socket
					try {
						Global.cc.send("{\"status\":302,\"from\":\"" + Global.userInfo.getUsercode() + "\",\"time\":\"" +
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()) + "\",\"target\":\"0\",\"msg\":\"1\"}");
						app.exitCC();
					} catch (Exception e) {
						Log.e("Z", e + "");
					}

					// Restarts Login in a cleared task. The "cleanPassword" extra makes
					// onNewIntent empty the password field if it reaches an existing instance.
					Intent activity = new Intent(Login.this, Login.class);
					activity.putExtra("flag", "cleanPassword");
					activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(activity);

					String savedId = config.getString("ID", null);
					if (savedId != null) {
						// The pattern matches from the first comma to the last one, so
						// "acct,pw,img" becomes "acct,,img" and the saved password comes back
						// empty.
						config.edit().putString("ID", savedId.replaceAll("(?<=,).+(?=,)", "")).commit();
					}

					postDelayed(new Runnable() {
						@Override
						public void run() {
							// Delayed by 500 ms and shown through app.login, which the restarted
							// Login reassigns in its onCreate.
							Toast.makeText(app.login, "您的帐号在别一个地方登录,\n所以您被迫下线了！", Toast.LENGTH_SHORT).show();
						}
					}, 500);
				}
					break;
				default:
					break;
				}

			}
		};
		accountET = (EditText) findViewById(R.id.ID);
		passwordET = (EditText) findViewById(R.id.PW);
		accountET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit to the account clears the password. For this reason the restore below
				// must set the account before the password, or the restored password would be
				// wiped.
				passwordET.setText("");
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// A valid number is "1" followed by 10 digits, exactly 11 characters, so any input
				// longer than 11 characters fails this match and shows the warning.
				if (s.toString().length() > 11) {
					Pattern p = Pattern.compile("1\\d{10}");
					Matcher m = p.matcher(accountET.getText().toString());
					if (!m.matches()) {
						Toast.makeText(Login.this, "手机号不正确", Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});

		String savedId = config.getString("ID", null);
		if (savedId != null) {
			String[] idParts = savedId.split(",");
			if (idParts != null) {
				if (idParts.length > 0) {
					accountET.setText(idParts[0]);
				}
				if (idParts.length > 1) {
					passwordET.setText(idParts[1]);
				}
			}
		}
		// With restored credentials this attempts sign-in immediately.
		initUI();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if ("cleanPassword".equals(intent.getStringExtra("flag"))) {
			passwordET.setText("");
		}
	}

	/**
	 * An empty account does nothing. Otherwise the phone format, a non-empty password and network
	 * access are required, and any open Global.cc connection is closed before initialize sends the
	 * login.
	 */
	private void initUI() {
		String phone = accountET.getText().toString();
		if (!phone.isEmpty()) {// 有账号
			Pattern p = Pattern.compile("1\\d{10}");
			Matcher m = p.matcher(phone);
			if (!m.matches()) {
				Toast.makeText(this, "手机号不正确", Toast.LENGTH_LONG).show();
			} else if (passwordET.getText().toString().isEmpty()) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else {
				if (NetControl.isNetworkConnected()) {
					if (Global.cc != null) {
						Global.cc.close();
						Global.cc = null;
					}
					initialize();
				} else {
					Toast.makeText(Login.this, "请打开网络连接",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is true only between onResume and onStop of this screen.
		BarterActivity.isNoBackground = true;
	}

	@Override
	protected void onStop() {
		BarterActivity.isNoBackground = false;
		super.onStop();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login: {
			initUI();
		}
			break;
		case R.id.forget_pwd:
			// Like sign-in, this closes any open Global.cc connection before moving on, then opens
			// SetPassword1 with the phone number and the device ID.
			if (NetControl.isNetworkConnected()) {
				if (Global.cc != null) {
					Global.cc.close();
					Global.cc = null;
				}
				Intent intent = new Intent(this, SetPassword1.class);
				intent.putExtra("tel", accountET.getText()+"");
				intent.putExtra("equip", tm.getDeviceId());
				startActivity(intent);
			} else {
				Toast.makeText(this, "请打开网络连接", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	// 初始化
	void initialize() {
		try {
			String password = passwordET.getText()+"";
			if (!StringUtil.isNull(password)) {
				showProgress(this, "密码验证中..", false);
				String url = String.format(Global.mapUrl.get("login.do"),
						accountET.getText()+"",
						tm.getDeviceId());
				HashMap<String, Object> form = new HashMap<>();
				form.put("userPwd", BAdapterPassword.desEncode(passwordET.getText()+""));
				app.NetRequest(url, 10, app.handler, form);
			}
		} catch (Exception e) {
			cancelProgress();
			Toast.makeText(this, "网络 不给力", Toast.LENGTH_SHORT).show();
		}
	}

	void login() {
		cancelProgress();

		Intent intent = new Intent(this, RootMenuActivity.class);
		// Forwards any "jpush" extra from the intent that launched this Login to the main menu.
		intent.putExtra("jpush", getIntent().getStringExtra("jpush"));
		startActivity(intent);
	}

}
