/*
 * Shows the details screen for one group chat: its name, owner, member count, a mute-style switch,
 * a grid of up to ten members, and a button that dissolves the group for its owner or quits it for
 * anyone else. The group comes from the launching intent. Members are fetched from the server into
 * the public static alldata, which is cleared in onDestroy. Name changes, quitting and dissolving
 * each go to the server first; on a 200 code the matching entry in the shared Global.GroupDataList
 * is updated or removed, an event message goes to the group, and "chat.addgroup" is broadcast. A
 * receiver for "chat.newmessage", registered in onCreate and unregistered in onDestroy, reloads or
 * closes the screen when events for this group arrive.
 */
package root_menu.im;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bean.Group;

import com.ralvevan.comm.bean.BaseJsonBean;
import com.fn.BarterActivity;
import com.fn.RW;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import constant.Global;

import java.util.List;

import root_menu.RootMenuActivity;
import root_menu.view.CheckSwitchButton;

import tools.CommonUtil;

public class GroupInfoActivity extends BarterActivity {

	
	
	private EditText et;
	private Button delete;
	TextView count, name, master;
	Group group;
	XRecyclerView gv;
	Dialog dialog;
	/**
	 * Filled by the member-list response in setAdapter and set to null in onDestroy, so readers
	 * must expect null once this screen is gone.
	 */
	public static java.util.List<LinkedTreeMap<String, Object>> alldata;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		alldata = null;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.group_info_activity);
		super.onCreate(savedInstanceState);
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("chat.newmessage");
		// The receiver must be unregistered exactly once, which onDestroy does; registering it
		// anywhere else would need a matching unregister.
		this.registerReceiver(receiver, intentfilter);
		// Every later step dereferences group, so the screen cannot work without a serializable
		// "Group" extra.
		group = (Group) getIntent().getSerializableExtra("Group");

		Button left = (Button) findViewById(R.id.left);
		Drawable leftimg = this.getResources().getDrawable(R.drawable.selector_back);
		// setCompoundDrawables draws a drawable only with its bounds set, so the back icon is
		// given an explicit 48 by 20 dip box.
		leftimg.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(leftimg, null, null, null);
		((TextView)findViewById(R.id.medi)).setText("群信息");
		View v = View.inflate(this, R.layout.group_info_footview, null);

		gv = (XRecyclerView) findViewById(R.id.gv);
		StaggeredGridLayoutManager mStaggeredGridLayoutManager;
		mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(4, OrientationHelper.VERTICAL);
		gv.setHasFixedSize(true);
		gv.setLayoutManager(mStaggeredGridLayoutManager);
		// Paging and pull-to-refresh are off because the whole list arrives in one request; the
		// footer added below holds all the detail widgets, which is why they are looked up through
		// v.
		gv.setLoadingMoreEnabled(false);
		gv.setPullRefreshEnabled(false);
		gv.addFootView(v);

		CheckSwitchButton slipSwitch = (CheckSwitchButton) v.findViewById(R.id.slipSwitch);
		slipSwitch.setChecked(group.enabled);
		slipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switch first flips enabled on the matching shared group entry, then sends
				// flag 1 for checked or 0 for unchecked; no handler is passed, so the local change
				// stands whatever the server answers.
				if (isChecked) {
					for (Group g : Global.GroupDataList) {
						if (g.getId().equals(group.getId())) {
							g.enabled = true;
							break;
						}
					}
					app.NetRequest(String.format(Global.mapUrl.get("shieldGroup.do"), Global.userInfo.getUsercode(), group.getId(), 1),
							0, null, "String");
				}else{
					for (Group g : Global.GroupDataList) {
						if (g.getId().equals(group.getId())) {
							g.enabled = false;
							break;
						}
					}
					app.NetRequest(String.format(Global.mapUrl.get("shieldGroup.do"), Global.userInfo.getUsercode(), group.getId(), 0),
							0, null, "String");
				}
				
				
			}
		});
		count = (TextView) v.findViewById(R.id.count);
		name = (TextView) v.findViewById(R.id.name);
		master = (TextView) v.findViewById(R.id.master);
		delete = (Button) v.findViewById(R.id.delete);
		// Ownership is decided by comparing the group's user id with the current user code; the
		// delete case in onClick repeats the same test.
		if (group.getUserId().equals(Global.userInfo.getUsercode())) {
			delete.setText("解散群");
		} else {
			delete.setText("退出群");
		}
		name.setText(group.getgName());

		// The progress dialog opened here is closed at the start of the member-list handler.
		showProgress(this, "加载群成员数据中..", true);
		setAdapter();

	}

	/**
	 * Fetches the member list and rebuilds the grid; it is called again by the receiver after
	 * membership events, each time replacing the adapter.
	 */
	private void setAdapter() {
		app.NetRequest(String.format(Global.mapUrl.get("getGroupsMemberList.do"), group.getId()), 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					cancelProgress();

					// Gson maps the JSON into LinkedTreeMaps with numbers as Double, so members
					// stay untyped maps keyed by field name.
					alldata = (List<LinkedTreeMap<String, Object>>) new Gson().fromJson("" + msg.obj, LinkedTreeMap.class).get("data");
					count.setText("查看详细成员信息（共" + alldata.size() + "名）");
					// Only the first ten members are shown: with 25 members, subList(0, 10) passes
					// ten, and the adapter adds an invite cell plus, for the owner, a remove cell,
					// giving twelve cells.
					gv.setAdapter(new GroupInfoAdapter(group, alldata.size() > 9 ? alldata.subList(0, 10) : alldata,
							Global.userInfo.getUsercode().equals(group.getUserId())));
					for (LinkedTreeMap<String, Object> f : alldata) {
						// A member matches only when its "id" is a JSON string equal to the owner
						// id; if none matches, the owner label keeps its layout text.
						if (group.getUserId().equals(f.get("id"))) {
							master.setText("" + f.get("uName"));
							break;
						}
					}

				} catch (Exception e) {
					Log.e("Z", "取成员信息异常", e);
				}

			}
		}, "String");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 4 is the one the adapter's invite and remove cells use, so a successful
		// invite or removal closes this screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 4:
				finish();
				break;
			}
		}

	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.group_name:
			// The dialog and et fields are set only here, and the chang and cancel cases read
			// them, so those buttons work only after this dialog has been opened.
			View d = View.inflate(GroupInfoActivity.this, R.layout.group_name_change, null);
			et = (EditText) d.findViewById(R.id.content);

			dialog = new Dialog(GroupInfoActivity.this, R.style.root_menu_activity);
			dialog.setContentView(d, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			break;
		case R.id.count:
			intent = new Intent(this, GroupMemberActivity.class);
			startActivity(intent);
			break;

		case R.id.chang:
			if (TextUtils.isEmpty(et.getText().toString())) {
				showMsg("群名称不能为空");
			} else {
				showProgress(this, "数据提交中..", true);
				app.NetRequest(
						String.format(Global.mapUrl.get("updGroupName.do"), group.getId(),
								java.net.URLEncoder.encode(java.net.URLEncoder.encode(et.getText().toString()))),
						0, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								try {
									BaseJsonBean bjb = new Gson().fromJson("" + msg.obj, BaseJsonBean.class);
									// The code is turned into a string before comparing, so both a
									// numeric and a string 200 pass.
									if ("200".equals("" + bjb.getCode())) {
										String newName = et.getText().toString();
										// The event text ends with the marker followed by the new
										// name, and the receiver's 225 case cuts the name out
										// after that same marker, so the two strings must change
										// together.
										CommonUtil.SendMsg(225, group.getId(),
												Global.userInfo.getName() + "修改群组名称为" + newName);
										for (Group g : Global.GroupDataList) {
											if (g.getId().equals(group.getId())) {
												g.setgName(newName);
												break;
											}
										}
										name.setText(newName);
										showMsg("修改群名称成功!");
										app.sendBroadcast(new Intent("chat.addgroup"));
									} else {
										showMsg("修改群名称失败");
									}
								} catch (Exception e) {
									showMsg("修改群名称异常");
								} finally {
									cancelProgress();
								}
							}
						}, "String");
			}
			// The dialog closes at once, before the server answers and also when the name was
			// empty.
			dialog.cancel();
			break;
		case R.id.cancel:
			dialog.cancel();
			break;
		case R.id.delete:
			// The owner dissolves the group and leaves the switch through the break inside this
			// block; every other user falls through to the quit request.
			if (group.getUserId().equals(Global.userInfo.getUsercode())) {
				app.NetRequest(String.format(Global.mapUrl.get("delGroup.do"), Global.userInfo.getUsercode(), group.getId()),
						0, new Handler() {

							@Override
							public void handleMessage(Message msg) {
								try {
									BaseJsonBean bjb = new Gson().fromJson("" + msg.obj, BaseJsonBean.class);
									if ("200".equals("" + bjb.getCode())) {

										// Removing from the list while iterating is tolerated only
										// because the loop breaks right after the removal.
										for (Group g : Global.GroupDataList) {
											if (g.getId().equals(group.getId())) {
												Global.GroupDataList.remove(g);
												RootMenuActivity.rma.adapter.removeNewMsg(group.getId());
												RW.deleteImMsg(GroupInfoActivity.this, group.getId());
												RW.deleteNewMsg(GroupInfoActivity.this,
														group.getId() + "_" + Global.userInfo.getUsercode());
												// Result code 3 is set again after the loop, so the
												// caller gets it even when the group was not in the
												// shared list.
												setResult(3);
												break;
											}
										}
										CommonUtil.SendMsg(222, group.getId(),
												Global.userInfo.getName() + "解散了群:" + group.getgName());
										app.sendBroadcast(new Intent("chat.addgroup"));
										showMsg("删除群成功");

										setResult(3);
										finish();
									} else {
										showMsg("删除群失败");
									}
								} catch (Exception e) {
									showMsg("删除群异常");
								}
							}
						}, "String");
				break;
			}
			app.NetRequest(String.format(Global.mapUrl.get("quitGroupByID.do"), Global.userInfo.getUsercode(), group.getId()), 0,
					new Handler() {

						@Override
						public void handleMessage(Message msg) {
							try {
								BaseJsonBean bjb = new Gson().fromJson("" + msg.obj, BaseJsonBean.class);
								if ("200".equals("" + bjb.getCode())) {
									for (Group g : Global.GroupDataList) {
										if (g.getId().equals(group.getId())) {
											Global.GroupDataList.remove(g);
											RootMenuActivity.rma.adapter.removeNewMsg(group.getId());
											RW.deleteImMsg(GroupInfoActivity.this, group.getId());
											RW.deleteNewMsg(GroupInfoActivity.this,
													group.getId() + "_" + Global.userInfo.getUsercode());
											break;
										}
									}
									CommonUtil.SendMsg(223, group.getId(),
											Global.userInfo.getName() + "退出了群聊:" + group.getgName());
									showMsg("退出群组成功");
									app.sendBroadcast(new Intent("chat.addgroup"));

									setResult(3);
									finish();
								} else {
									showMsg("退出群组失败");
								}
							} catch (Exception e) {
								showMsg("退出群组异常");
							}
						}
					}, "String");
			break;
		default:
			break;
		}
	}

	void showMsg(final String s) {
		// Toasts must be shown on the main thread, so calls from other threads are posted through
		// runOnUiThread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(GroupInfoActivity.this, s, Toast.LENGTH_SHORT).show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GroupInfoActivity.this, s, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Reacts only to messages whose targetid is this group; the extras are copied into a map
	 * shaped like a server message before the status is checked.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (group.getId().equals(intent.getStringExtra("targetid"))) {
				LinkedTreeMap<String, Object> msg = new LinkedTreeMap<String, Object>();
				msg.put("creationtime", intent.getStringExtra("creationtime"));
				msg.put("status", intent.getDoubleExtra("status", 0));
				msg.put("targetid", intent.getStringExtra("targetid"));
				msg.put("fromid", intent.getStringExtra("fromid"));
				msg.put("msg", intent.getStringExtra("msg"));

				// The status extra defaults to 0 and is cast to int, so a missing status reaches
				// the default case and does nothing.
				double status = (Double) msg.get("status");
				boolean found = false;
				switch ((int) status) {
				case 222:
				case 221: // 222解散群
					for (Group g : Global.GroupDataList) {
						if (g.getId().equals(msg.get("targetid"))) {
							found = true;
							break;
						}
					}
					// If the group is no longer in the shared list, it is treated as gone: the
					// screen closes with result 3; otherwise only the member list is reloaded.
					if (!found) {
						GroupInfoActivity.this.setResult(3);
						finish();
					} else {
						setAdapter();
					}
					break;
				case 224:
					setAdapter();
					break;
				case 225: // 修改群名
					String gname = msg.get("msg") + "";
					// The marker is five characters long, so +5 skips it: "X修改群组名称为Team" yields
					// "Team".
					name.setText(gname.substring(gname.indexOf("群组名称为") + 5));
					break;

				default:
					break;
				}
			}
		}
	};
}
