/*
 * Shows the user's groups from Global.GroupDataList in a list with a back button, and opens a chat
 * with a group when its row is tapped. The activity keeps its own copy of the global list in
 * groups, which both the adapter and the click handler read. Whenever the "chat.addgroup"
 * broadcast arrives, refresh re-copies that list and redraws the rows. The receiver is registered
 * at the end of onCreate and unregistered in onDestroy.
 */
package root_menu.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bean.Group;

import com.fn.BarterActivity;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的群组列表
 */
public class GroupActivity extends BarterActivity {
	ListView listView;
	List<Group> groups = new ArrayList<>();
	GroupAdapter adapter = new GroupAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.group_activity);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.medi)).setText("群组");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		findViewById(R.id.right).setVisibility(View.INVISIBLE);

		listView = (ListView) findViewById(R.id.list_view);
		// With no groups the adapter count is 0, so the hint view shows in place of the list.
		listView.setEmptyView(findViewById(R.id.hint));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GroupActivity.this, ChatingActivity.class);
				// The position indexes the same groups list that getView reads, so the tapped row
				// and the chat target always agree.
				intent.putExtra("target", groups.get(position).getId());
				startActivity(intent);
			}
		});
		refresh();
		// This registration must stay paired with the unregister in onDestroy.
		registerReceiver(receiver, new IntentFilter("chat.addgroup"));
	}

	void refresh() {
		// The list is copied so later changes to the global list do not reach the adapter until
		// the next refresh; a null global becomes an empty list.
		groups = Global.GroupDataList == null ? new ArrayList<Group>() : new ArrayList<Group>(Global.GroupDataList);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	class GroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just its position; callers look up the group through
			// groups.get(position).
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only the name is reset on them.
			if (convertView == null) {
				convertView = View.inflate(GroupActivity.this, R.layout.group_item, null);
			}
			((TextView) convertView.findViewById(R.id.name)).setText(groups.get(position).getgName());
			return convertView;
		}
	}
}
