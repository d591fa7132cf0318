/*
 * Lets the user tick one or more people from a list passed in the intent and returns the ticked
 * entries as the activity result. Entries whose id appears in the comma-separated "select" extra
 * start ticked. Each entry's "select" key holds its tick state. The row binder, the row click
 * listener and the confirm button all read or write that key on the same shared list. Each row
 * view carries its bound map and its check icon as tags, so a click can toggle the state without
 * looking up the position.
 */
package app.backlog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.jcodecraeer.xrecyclerview.BaseRecyclerAdapter;
import com.jcodecraeer.xrecyclerview.BaseRecyclerHolder;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NextStaffActivity extends BarterActivity {
	List<Map<String, Object>> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.next_staff_activity);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		data = (List<Map<String, Object>>) intent.getSerializableExtra("data");
		String[] selectlist = intent.getStringExtra("select").split(",");
		for (String selectId : selectlist) {
			for (Map<String, Object> child : data) {
				// The ids are compared with String.equals, so an entry whose "id" is not a String
				// never matches and starts unticked.
				if (selectId.equals(child.get("id"))) {
					child.put("select", true);
					// Only the first entry with a matching id is marked; a later duplicate id in
					// data stays unticked.
					break;
				}
			}
		}

		((TextView) findViewById(R.id.medi)).setText("下一流程办理人员");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48.0F), app.dip2px(20.0F));
		left.setCompoundDrawables(img, null, null, null);
		((Button) findViewById(R.id.right)).setText("确定 ");
		left.setCompoundDrawables(img, null, null, null);
		XRecyclerView list = (XRecyclerView) findViewById(R.id.list_view);
		LinearLayoutManager Linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		list.setHasFixedSize(true);
		list.setLayoutManager(Linear);
		list.setPullRefreshEnabled(false);
		list.setLoadingMoreEnabled(false);
		// The adapter shares the data list itself, so the ticks it records are what the confirm
		// branch of onClick later scans.
		list.setAdapter(new BaseRecyclerAdapter<Map<String, Object>>(data, R.layout.zipai_item,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Map<String, Object> item = (Map<String, Object>) v.getTag(R.id.key1);
						ImageView select = (ImageView) v.getTag(R.id.key2);
						Object x = item.get("select");
						// A missing "select" key counts as unticked, so the first tap ticks the
						// row.
						if (x == null) {
							item.put("select", true);
							select.setImageDrawable(getResources().getDrawable(R.drawable.cyake));
						} else
							if ((boolean) x) {
								item.put("select", false);
								select.setImageDrawable(null);
							} else {
								item.put("select", true);
								select.setImageDrawable(getResources().getDrawable(R.drawable.cyake));
							}
					}
				}, null) {

			@Override
			public void convert(BaseRecyclerHolder holder, Map<String, Object> item) {
				ImageView select = (ImageView) holder.getView(R.id.select);
				TextView name = (TextView) holder.getView(R.id.name);
				name.setText(item.get("name") + "");
				// Same three-way reading as the click listener: null or false shows no icon, true
				// shows the check icon.
				Object isselect = item.get("select");
				if (isselect == null)
					select.setImageDrawable(null);
				else if ((boolean) isselect)
					select.setImageDrawable(getResources().getDrawable(R.drawable.cyake));
				else
					select.setImageDrawable(null);

				// The tags are reset on every bind because a recycled row view may now show a
				// different entry, and the click listener must toggle that entry.
				holder.itemView.setTag(R.id.key1, item);
				holder.itemView.setTag(R.id.key2, select);
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;

		case R.id.right:
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Keeps only entries whose "select" is true, in list order; with nothing ticked an
			// empty list is returned.
			for (Map<String, Object> item : data) {
				Object x = item.get("select");
				if (x != null && (boolean) x)
					list.add(item);
			}

			Intent intent = new Intent();
			intent.putExtra("data", (Serializable) list);
			// Result code 1 with the list under "data" is what ZipaiActivity handles for its
			// request code 1.
			setResult(1, intent);
			finish();
			break;
		}
	}
}
