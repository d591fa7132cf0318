/*
 * Lets the user tick friends and enter a group name, then asks the server to create the group.
 * Ticks are kept on the shared Friend objects: cleared on open, toggled by taps and read back on
 * confirm, while the search box only changes which of those objects the adapter lists, so ticks
 * survive filtering. On success the group is added to the global group list and saved through RW,
 * a 224 notice goes out to it, a chat.addgroup broadcast and a group reload follow, and this
 * screen is replaced by the new group's chat.
 */
package root_menu.im;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Group;

import com.ralvevan.im.bean.Friend;
import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import constant.Global;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tools.CommonUtil;

/**
 * 发起群聊：选好友、起群名，addGroup.do
 */
public class CreateGroupActivity extends BarterActivity {
	ListView lv;
	ChooseAdapter mAdapter;
	EditText gname;
	List<Friend> friends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.create_group_activity);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.medi)).setText("发起群聊");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		((Button) findViewById(R.id.right)).setText("确定　");
		gname = (EditText) findViewById(R.id.gname);

		// The global friend list itself is used, not a copy, so clearing ticks here also clears
		// them there.
		friends = Global.FriendsDataList == null ? new ArrayList<Friend>() : Global.FriendsDataList;
		for (Friend f : friends) {
			f.setChecked(false);
		}
		lv = (ListView) findViewById(R.id.list);
		mAdapter = new ChooseAdapter(this, friends);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Friend friend = (Friend) parent.getAdapter().getItem(position);
				// Child 1 of a row is the tick box, as ChooseAdapter lays it out; the Friend flag
				// follows the box.
				CheckBox item_cb = (CheckBox) ((RelativeLayout) view).getChildAt(1);
				item_cb.toggle();
				friend.setChecked(item_cb.isChecked());
				((TextView) findViewById(R.id.names)).setText(getMemberNames());
			}
		});
		((EditText) findViewById(R.id.filter_search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				List<Friend> filterDateList = new ArrayList<Friend>();
				for (Friend f : friends) {
					// An empty query lists every friend; otherwise a name must contain the query,
					// case-sensitive.
					if (TextUtils.isEmpty(s) || (f.getuName() != null && f.getuName().contains(s))) {
						filterDateList.add(f);
					}
				}
				mAdapter.updateListView(filterDateList);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/** 选中好友的名字，如 "A、B、" */
	String getMemberNames() {
		StringBuilder sb = new StringBuilder();
		for (Friend f : friends) {
			if (f.isChecked()) {
				sb.append(f.getuName());
				sb.append("、");
			}
		}
		return sb.toString();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			final String name = gname.getText().toString().trim();
			// Ids are joined by commas without a trailing one, so ticking a and b gives "a,b".
			StringBuilder ids = new StringBuilder();
			for (Friend f : friends) {
				if (f.isChecked()) {
					if (ids.length() > 0)
						ids.append(",");
					ids.append(f.getId());
				}
			}
			final String members = ids.toString();
			// The name is checked before members, so when both are missing only the name warning
			// shows.
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(this, "请输入群名称", Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(members)) {
				Toast.makeText(this, "请至少选择一位好友", Toast.LENGTH_SHORT).show();
				break;
			}
			final String names = getMemberNames();
			showProgress(this, "创建群组中..", true);
			// The name is URL-encoded twice, so a space becomes + and then %2B.
			app.NetRequest(String.format(Global.mapUrl.get("addGroup.do"), URLEncoder.encode(URLEncoder.encode(name)), members,
					Global.userInfo.getUsercode()), 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					cancelProgress();
					try {
						LinkedTreeMap<String, Object> map = new Gson().fromJson("" + msg.obj, LinkedTreeMap.class);
						if (!("" + map.get("code")).startsWith("200")) {
							Toast.makeText(CreateGroupActivity.this, "创建群组失败", Toast.LENGTH_SHORT).show();
							return;
						}
						Object data = map.get("data");
						// The group id is data.id when data is an object, otherwise data itself as
						// text.
						String gid = data instanceof Map ? "" + ((Map) data).get("id") : "" + data;
						String me = Global.userInfo.getUsercode();
						if (Global.GroupDataList == null) {
							Global.GroupDataList = new ArrayList<Group>();
						}
						// The member string passed is the creator's id followed by the ticked ids.
						Global.GroupDataList.add(new Group(gid, me, name, me + "," + members, true));
						RW.writeCurrencyBean(CreateGroupActivity.this, Global.GroupDataList, me + "group");
						// The invitation text names every ticked friend through getMemberNames,
						// trailing 、 included.
						CommonUtil.SendMsg(224, gid, Global.userInfo.getName() + "邀请" + names + "加入了群聊");
						app.sendBroadcast(new Intent("chat.addgroup"));
						// Groups are reloaded from the server through the application handler with
						// what 16.
						app.NetRequest(String.format(Global.mapUrl.get("getGroupsByID.do"), me), 16, FNApplication.handler, "String");
						Toast.makeText(CreateGroupActivity.this, "创建群组成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(CreateGroupActivity.this, ChatingActivity.class);
						intent.putExtra("target", gid);
						startActivity(intent);
						// The new chat replaces this screen, so Back returns to where group
						// creation started.
						finish();
					} catch (Exception e) {
						Toast.makeText(CreateGroupActivity.this, "创建群组失败", Toast.LENGTH_SHORT).show();
					}
				}
			}, "String");
			break;
		}
	}
}
