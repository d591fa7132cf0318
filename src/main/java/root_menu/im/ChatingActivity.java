/*
 * Shows one conversation, single or group, whose id comes in the target extra, and lets the user
 * send text and emoji, accept friend requests and play voice notes. Messages live in msgs as
 * string-keyed maps in creationtime order; addMsgs merges local rows from RW, server history from
 * loadHistory, sent messages and broadcast arrivals into it, and ChatAdapter renders it.
 * findTarget decides from the global group and friend lists whether the chat is a group, a friend
 * or neither, and is rerun when those lists may have changed. Opening and destroying the screen
 * both report the conversation as read to the server.
 */
package root_menu.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bean.Group;

import com.ralvevan.comm.bean.BaseJsonBean;
import com.ralvevan.im.bean.Friend;
import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import constant.Global;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import root_menu.RootMenuActivity;

import tools.CommonUtil;

/**
 * 单聊/群聊。extra "target"：好友usercode或群id
 */
public class ChatingActivity extends BarterActivity {
	String target;
	boolean isGroup;
	Group group;
	Friend friend;
	ListView listView;
	EditText content;
	GridView faces;
	TextView medi;
	Button right;
	ChatAdapter adapter = new ChatAdapter();
	/**
	 * Kept sorted by creationtime; each message is a map with the keys set in row().
	 */
	List<LinkedTreeMap<String, Object>> msgs = new ArrayList<>();
	/**
	 * Sender id to display name, filled from the group member list and from names carried in 206
	 * requests; used where the global friend list has no entry.
	 */
	HashMap<String, String> names = new HashMap<>();
	List<String> faceCodes = new ArrayList<>();
	/**
	 * Times in this fixed-width, zero-padded form sort correctly as plain strings, which addMsgs
	 * relies on.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.chating_activity);
		super.onCreate(savedInstanceState);
		target = getIntent().getStringExtra("target");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		medi = (TextView) findViewById(R.id.medi);
		right = (Button) findViewById(R.id.right);
		content = (EditText) findViewById(R.id.content);
		findTarget();

		listView = (ListView) findViewById(R.id.list_view);
		TextView more = new TextView(this);
		more.setText("查看更多消息");
		more.setGravity(android.view.Gravity.CENTER);
		more.setPadding(0, app.dip2px(8), 0, app.dip2px(8));
		more.setTextColor(0xff999999);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Older pages are fetched from just before the oldest loaded message, or from now
				// when nothing is loaded yet.
				String before = msgs.isEmpty() ? sdf.format(new Date()) : msgs.get(0).get("creationtime") + "";
				addMsgs(RW.getImMsgList(ChatingActivity.this, before, target, "10"), false);
				loadHistory(before, false);
			}
		});
		listView.addHeaderView(more);
		listView.setAdapter(adapter);

		// 表情：只列出存在的 f000-f079 图片
		for (int i = 0; i < 80; i++) {
			// Only codes with a drawable in this package are offered; with none, the face button
			// is hidden below.
			String code = String.format("f%03d", i);
			if (getResources().getIdentifier(code, "drawable", getPackageName()) != 0) {
				faceCodes.add(code);
			}
		}
		faces = (GridView) findViewById(R.id.faces);
		faces.setAdapter(new FaceAdapter());
		faces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SpannableString s = new SpannableString("[" + faceCodes.get(position) + "]");
				// getSelectionStart() is -1 when the field has no cursor, so the insert falls back
				// to the start.
				content.getText().insert(Math.max(0, content.getSelectionStart()), app.MatchingImage(s));
			}
		});
		if (faceCodes.isEmpty()) {
			findViewById(R.id.face).setVisibility(View.GONE);
		}

		// Group and friend changes only refresh the target, while new messages are merged; see
		// receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("chat.newmessage");
		filter.addAction("chat.addgroup");
		filter.addAction("add.friend");
		registerReceiver(receiver, filter);

		// Local rows are shown first, then server history before now is merged in when it arrives;
		// both scroll to the bottom.
		addMsgs(RW.getImMsgList(this, "9999", target, "10"), true);
		loadHistory(sdf.format(new Date()), true);
		if (isGroup) {
			// Member names let group messages from non-friends show a name rather than an id;
			// parse errors are ignored.
			app.NetRequest(String.format(Global.mapUrl.get("getGroupsMemberList.do"), target), 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						List<LinkedTreeMap<String, Object>> data = (List<LinkedTreeMap<String, Object>>) new Gson()
								.fromJson("" + msg.obj, LinkedTreeMap.class).get("data");
						for (LinkedTreeMap<String, Object> m : data) {
							names.put("" + m.get("id"), "" + m.get("uName"));
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			}, "String");
		}
		clearUnread();
		// The Y/N flag tells the server whether target is a group.
		app.NetRequest(String.format(Global.mapUrl.get("updMsgReaded.do"), target, isGroup ? "Y" : "N"), 0, null, "String");
	}

	/** 按 GroupDataList / FriendsDataList 判断群聊还是单聊 */
	void findTarget() {
		// Both are reset so a target that has left the lists is no longer treated as a group or
		// friend.
		group = null;
		friend = null;
		if (Global.GroupDataList != null) {
			for (Group g : Global.GroupDataList) {
				if (g.getId().equals(target)) {
					group = g;
					break;
				}
			}
		}
		// Group membership wins: a friend is looked up only when target is not a known group id.
		if (group == null && Global.FriendsDataList != null) {
			for (Friend f : Global.FriendsDataList) {
				if (f.getId().equals(target)) {
					friend = f;
					break;
				}
			}
		}
		isGroup = group != null;
		if (isGroup) {
			medi.setText(group.getgName());
			right.setText("群信息 ");
			right.setVisibility(View.VISIBLE);
		} else if (friend != null) {
			medi.setText(friend.getuName());
			right.setText("资料 ");
			right.setVisibility(View.VISIBLE);
		} else {
			// Unknown target: the title falls back to a learned name or the raw id, and the info
			// button is hidden.
			medi.setText(names.containsKey(target) ? names.get(target) : target);
			right.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resolves a display name: own name, then the friend list, then names, else the id itself.
	 */
	String nameOf(String id) {
		if (Global.userInfo.getUsercode().equals(id)) {
			return Global.userInfo.getName();
		}
		if (Global.FriendsDataList != null) {
			for (Friend f : Global.FriendsDataList) {
				if (f.getId().equals(id)) {
					return f.getuName();
				}
			}
		}
		return names.containsKey(id) ? names.get(id) : id;
	}

	/** 一条消息，字段与RW存储的相同 */
	LinkedTreeMap<String, Object> row(String time, double status, String targetid, String fromid, String filepath, String msg) {
		// status is stored as a double because rows parsed by Gson carry numbers as Double, and
		// the adapter and addMsgs unbox it that way.
		LinkedTreeMap<String, Object> m = new LinkedTreeMap<>();
		m.put("creationtime", time);
		m.put("status", status);
		m.put("targetid", targetid);
		m.put("fromid", fromid);
		m.put("filepath", filepath);
		m.put("msg", msg);
		return m;
	}

	/** 加入消息（按creationtime去重、排序） */
	void addMsgs(List<LinkedTreeMap<String, Object>> list, boolean toBottom) {
		if (list != null) {
			for (LinkedTreeMap<String, Object> m : list) {
				boolean has = false;
				// A message counts as present when both creationtime and fromid match, so repeated
				// deliveries of the same row are skipped.
				for (LinkedTreeMap<String, Object> o : msgs) {
					if ((o.get("creationtime") + "").equals(m.get("creationtime") + "")
							&& (o.get("fromid") + "").equals(m.get("fromid") + "")) {
						has = true;
						break;
					}
				}
				if (!has) {
					msgs.add(m);
					if ((double) m.get("status") == 206 && !TextUtils.isEmpty(m.get("msg") + "")) {
						// A 206 text of the form "hello#@bl;X" records X as the requester's name.
						String[] x = (m.get("msg") + "").split("#@bl;");
						if (x.length > 1) {
							names.put(m.get("fromid") + "", x[1]);
						}
					}
				}
			}
			Collections.sort(msgs, new Comparator<LinkedTreeMap<String, Object>>() {
				@Override
				public int compare(LinkedTreeMap<String, Object> o1, LinkedTreeMap<String, Object> o2) {
					return (o1.get("creationtime") + "").compareTo(o2.get("creationtime") + "");
				}
			});
		}
		// Names learned above may give an unknown target a title.
		if (friend == null && !isGroup) {
			findTarget();
		}
		adapter.notifyDataSetChanged();
		if (toBottom) {
			// The header row takes position 0, so with n messages position n is the last message.
			listView.setSelection(adapter.getCount());
		}
	}

	/** 取服务器上 endTime 之前的历史消息 */
	void loadHistory(String endTime, final boolean toBottom) {
		try {
			// Format arguments: target, the group flag, an empty third value, and endTime
			// URL-encoded.
			String url = String.format(Global.mapUrl.get("queryHistory.do"), target, isGroup ? "Y" : "N", "",
					URLEncoder.encode(endTime, "UTF-8"));
			app.NetRequest(url, 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						LinkedTreeMap<String, Object> map = new Gson().fromJson("" + msg.obj, LinkedTreeMap.class);
						// Replies whose code does not start with 200 are dropped, as are all parse
						// errors.
						if (!("" + map.get("code")).startsWith("200")) {
							return;
						}
						List<LinkedTreeMap<String, Object>> data = (List<LinkedTreeMap<String, Object>>) map.get("data");
						List<LinkedTreeMap<String, Object>> list = new ArrayList<>();
						for (LinkedTreeMap<String, Object> d : data) {
							// The server field from becomes fromid; each row is also saved through
							// RW.addImMsg before merging.
							LinkedTreeMap<String, Object> m = row(d.get("creationtime") + "", Double.valueOf(d.get("status") + ""),
									target, d.get("from") + "", "", d.get("msg") + "");
							RW.addImMsg(ChatingActivity.this, m);
							list.add(m);
						}
						addMsgs(list, toBottom);
					} catch (Exception e) {
					}
				}
			}, "String");
		} catch (Exception e) {
		}
	}

	/** 清除未读数 */
	void clearUnread() {
		List<LinkedTreeMap<String, Object>> list = RW.getNewMsgList(this);
		if (list != null) {
			for (LinkedTreeMap<String, Object> row : list) {
				// Unread rows are keyed as target_usercode; the row is rewritten under the plain
				// target with its counters reset, and only the first match is changed.
				if ((target + "_" + Global.userInfo.getUsercode()).equals(row.get("targetid"))) {
					row.put("targetid", target);
					row.put("online_count", -1.0);
					row.put("offline_count", 0.0);
					RW.addNewMsg(this, row);
					break;
				}
			}
		}
		try {
			// Removes the badge from the root menu list; any exception here is ignored.
			RootMenuActivity.rma.adapter.removeNewMsg(target);
		} catch (Exception e) {
		}
	}

	void send() {
		String s = content.getText().toString();
		if (TextUtils.isEmpty(s.trim())) {
			Toast.makeText(this, "不能发送空消息", Toast.LENGTH_SHORT).show();
			return;
		}
		// One-to-one messages are sent only to a target found in the friend list.
		if (!isGroup && friend == null) {
			Toast.makeText(this, "对方还不是您的好友", Toast.LENGTH_SHORT).show();
			return;
		}
		String time = sdf.format(new Date());
		// 201 marks a one-to-one message and 202 a group message; the same code goes into the
		// socket frame, the stored record and the list row.
		int status = isGroup ? 202 : 201;
		LinkedTreeMap<String, Object> frame = new LinkedTreeMap<>();
		frame.put("status", status);
		frame.put("from", Global.userInfo.getUsercode());
		frame.put("time", time);
		frame.put("target", target);
		frame.put("msg", s);
		// 以发送时间为键先存储（130回执可能先于发送返回就到），收到130回执后由Global改为服务器时间
		Global.setMapAndAddMap(this, time, status, target, Global.userInfo.getUsercode(), "", s);
		try {
			// disableHtmlEscaping keeps characters such as < and & literal in the JSON instead of
			// unicode escapes.
			Global.cc.send(new GsonBuilder().disableHtmlEscaping().create().toJson(frame));
		} catch (Exception e) {
			// On failure the method returns before the conversation list and the chat list are
			// updated.
			Toast.makeText(this, "发送失败，请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// Conversation list entry for this chat, with the message as its latest text.
		LinkedTreeMap<String, Object> newMsg = new LinkedTreeMap<>();
		newMsg.put("targetid", target);
		newMsg.put("status", (double) status);
		newMsg.put("online_count", -1.0);
		newMsg.put("offline_count", -1.0);
		newMsg.put("creationtime", time);
		newMsg.put("msg", s);
		RW.addNewMsg(this, newMsg);
		try {
			RootMenuActivity.rma.adapter.notifyDataChanged();
		} catch (Exception e) {
		}
		addMsgs(Collections.singletonList(row(time, status, target, Global.userInfo.getUsercode(), "", s)), true);
		content.setText("");
	}

	/** 同意好友申请(206)：addFriendByID.do，然后回207 */
	void accept(final String from) {
		showProgress(this, "添加好友中..", true);
		app.NetRequest(String.format(Global.mapUrl.get("addFriendByID.do"), Global.userInfo.getUsercode(), from), 0,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// The progress dialog is closed first in the reply handler, whatever the
						// outcome.
						cancelProgress();
						try {
							BaseJsonBean bjb = new Gson().fromJson(msg.obj + "", BaseJsonBean.class);
							// Only the exact code 200 counts as success.
							if ("200".equals(bjb.getCode() + "")) {
								String text = Global.userInfo.getName() + "通过了您的好友申请，现在可以开始聊天了";
								// The 207 reply goes to the requester, is stored and shown here,
								// then the friend list is reloaded through the application handler
								// with what 14.
								CommonUtil.SendMsg(207, from, text);
								String time = sdf.format(new Date());
								Global.setMapAndAddMap(ChatingActivity.this, time, 207, from, Global.userInfo.getUsercode(), "", text);
								addMsgs(Collections.singletonList(row(time, 207, from, Global.userInfo.getUsercode(), "", text)), true);
								app.NetRequest(String.format(Global.mapUrl.get("getFriends.do"), Global.userInfo.getUsercode()), 14,
										FNApplication.handler, "String");
								Toast.makeText(ChatingActivity.this, "已添加好友", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ChatingActivity.this, "添加好友失败", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(ChatingActivity.this, "添加好友失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, "String");
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			// Group info uses request code 3 and the friend profile 4; for an unknown target the
			// button does nothing.
			if (isGroup) {
				intent = new Intent(this, GroupInfoActivity.class);
				intent.putExtra("Group", group);
				startActivityForResult(intent, 3);
			} else if (friend != null) {
				intent = new Intent(this, FriendImgActivity.class);
				intent.putExtra("Friend", friend);
				startActivityForResult(intent, 4);
			}
			break;
		case R.id.send:
			send();
			break;
		case R.id.face:
			faces.setVisibility(faces.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3：退出/解散了群，4：删除了好友
		if (resultCode == 3 || resultCode == 4) {
			finish();
		} else {
			// Any other result re-reads the global lists to rebuild the title and button.
			findTarget();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate is removed here; the voice player is released and
		// the chat is marked read again.
		unregisterReceiver(receiver);
		if (player != null) {
			player.release();
		}
		app.NetRequest(String.format(Global.mapUrl.get("updMsgReaded.do"), target, isGroup ? "Y" : "N"), 0, null, "String");
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// chat.addgroup and add.friend only re-resolve the target; losing group membership
			// closes the chat.
			if (!"chat.newmessage".equals(intent.getAction())) {
				boolean wasGroup = isGroup;
				findTarget();
				if (wasGroup && !isGroup) {
					Toast.makeText(ChatingActivity.this, "您已不在该群中", Toast.LENGTH_SHORT).show();
					finish();
				}
				return;
			}
			// Messages for other conversations are ignored here.
			if (!target.equals(intent.getStringExtra("targetid"))) {
				return;
			}
			addMsgs(Collections.singletonList(row(intent.getStringExtra("creationtime"), intent.getDoubleExtra("status", 0),
					target, intent.getStringExtra("fromid"), intent.getStringExtra("filepath"), intent.getStringExtra("msg"))), true);
			// The chat is open, so its unread count is cleared at once.
			clearUnread();
		}
	};

	class ChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return msgs.size();
		}

		@Override
		public Object getItem(int position) {
			return msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(ChatingActivity.this, R.layout.chating_item, null);
			}
			final LinkedTreeMap<String, Object> m = msgs.get(position);
			final String fromid = m.get("fromid") + "";
			String text = m.get("msg") + "";
			// status must be a Double in the map, as row() and Gson store it.
			int status = (int) (double) m.get("status");
			boolean mine = Global.userInfo.getUsercode().equals(fromid);

			TextView time = (TextView) convertView.findViewById(R.id.time);
			String t = m.get("creationtime") + "";
			// The first 16 characters run to the minute, so a time label shows only when the
			// minute differs from the previous message; messages at 10:01:05 and 10:01:40 share
			// one label.
			t = t.length() > 16 ? t.substring(0, 16) : t;
			String last = position > 0 ? msgs.get(position - 1).get("creationtime") + "" : "";
			time.setText(t);
			time.setVisibility(last.startsWith(t) ? View.GONE : View.VISIBLE);

			TextView notice = (TextView) convertView.findViewById(R.id.notice);
			Button accept = (Button) convertView.findViewById(R.id.accept);
			LinearLayout bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			ImageView pic = (ImageView) convertView.findViewById(R.id.pic);
			// Rows are recycled, so the button and the text click listener from a previous message
			// are reset first.
			accept.setVisibility(View.GONE);
			tv.setOnClickListener(null);

			// These statuses render as a centred notice instead of a bubble.
			if (status == 206 || status == 207 || status == 208 || (status >= 220 && status <= 225)) {
				notice.setVisibility(View.VISIBLE);
				bubble.setVisibility(View.GONE);
				if (status == 206) {
					String[] x = text.split("#@bl;");
					notice.setText((x.length > 1 ? x[1] : nameOf(fromid)) + "请求添加您为好友：" + x[0]);
					// The accept button shows only on others' requests while the target is not yet
					// a friend.
					if (!mine && friend == null) {
						accept.setVisibility(View.VISIBLE);
						accept.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								accept(fromid);
							}
						});
					}
				} else if (status == 221 && text.contains("#@bl;")) {
					// Shows the text after the 5-character marker #@bl;.
					notice.setText(text.substring(text.indexOf("#@bl;") + 5));
				} else {
					notice.setText(text);
				}
				return convertView;
			}
			notice.setVisibility(View.GONE);
			bubble.setVisibility(View.VISIBLE);
			bubble.setGravity(mine ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT);
			name.setText(nameOf(fromid));
			// Sender names are shown only for others' messages in groups.
			name.setVisibility(isGroup && !mine ? View.VISIBLE : View.GONE);
			tv.setBackgroundColor(mine ? 0xffa0e75a : 0xffffffff);
			pic.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			final String filepath = m.get("filepath") + "";
			if (status == 203 || status == 209) {
				// Images come only from the loader's memory cache; without a hit a text
				// placeholder is shown.
				Bitmap b = TextUtils.isEmpty(filepath) ? null : FNApplication.loaderimg.getBitmapFromMemory(filepath);
				if (b != null) {
					pic.setImageBitmap(b);
					pic.setVisibility(View.VISIBLE);
					tv.setVisibility(View.GONE);
				} else {
					tv.setText("[图片]");
				}
			} else if (status == 204 || status == 210) {
				tv.setText("[语音] 点击播放");
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Only one player exists at a time; starting another note releases the
							// previous one.
							if (player != null) {
								player.release();
							}
							player = new MediaPlayer();
							player.setDataSource(filepath);
							player.prepare();
							player.start();
						} catch (Exception e) {
							Toast.makeText(ChatingActivity.this, "语音无法播放", Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				// Plain text goes through MatchingImage, as emoji inserted from the face grid do.
				tv.setText(app.MatchingImage(new SpannableString(text)));
			}
			return convertView;
		}
	}

	class FaceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return faceCodes.size();
		}

		@Override
		public Object getItem(int position) {
			return faceCodes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = convertView == null ? new ImageView(ChatingActivity.this) : (ImageView) convertView;
			// Each face cell is 32dp square, and its drawable is looked up by name.
			iv.setLayoutParams(new GridView.LayoutParams(app.dip2px(32), app.dip2px(32)));
			iv.setImageResource(getResources().getIdentifier(faceCodes.get(position), "drawable", getPackageName()));
			return iv;
		}
	}
}
