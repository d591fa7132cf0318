/*
 * Lets the user choose the next workflow node and its handlers, then returns the chosen handler
 * ids. The intent's data is a list of nodes, each a map with a "name" and a "psns" list of people
 * maps holding "id" and "name". When there is exactly one node, it is chosen up front, and its
 * person too if there is only one. Otherwise the user picks a node through NextNodeActivity
 * (request 0) and then people through NextStaffActivity (request 1). The two results update
 * select, selectid and the labels, and confirm returns selectid with result code 1.
 */
package app.backlog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fn.BarterActivity;
import com.newfn.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ZipaiActivity extends BarterActivity {
	TextView next_node, next_staff;
	List<Map<String, Object>> data;
	/**
	 * The index in data of the chosen node; it stays 0 when the single node was chosen up front.
	 */
	int select;
	/**
	 * Holds the chosen people's ids joined by commas; an empty value means no handler is chosen.
	 */
	String selectid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account);
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.medi)).setText("流程办理");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48.0F), app.dip2px(20.0F));
		left.setCompoundDrawables(img, null, null, null);

		data = (List<Map<String, Object>>) getIntent().getSerializableExtra("data");
		next_node = (TextView) findViewById(R.id.next_node);
		next_staff = (TextView) findViewById(R.id.next_staff);
		if (data.size() == 1) {
			next_node.setText(data.get(0).get("name") + "");
			// The tag holds the node name and is also the marker that a node has been chosen,
			// which the staff button checks.
			next_node.setTag(data.get(0).get("name") + "");
			List<Map<String, Object>> child = (List<Map<String, Object>>) data.get(0).get("psns");
			if (child.size() == 1) {
				next_staff.setText(child.get(0).get("name") + "");
				selectid = (String) child.get(0).get("id");
			}

		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;

		case R.id.next_node:
			Intent intent = new Intent(this, NextNodeActivity.class);
			intent.putExtra("data", (Serializable) data);
			// Before any node is chosen, getTag() is null and the concatenation sends the text
			// "null".
			intent.putExtra("select", next_node.getTag() + "");
			this.startActivityForResult(intent, 0);
			break;

		case R.id.next_staff:
			// People can only be picked once a node is chosen, because their list comes from
			// data.get(select).
			if (next_node.getTag() == null) {
				Toast.makeText(this, "请先选择下一环节", Toast.LENGTH_SHORT).show();
				break;
			}
			intent = new Intent(this, NextStaffActivity.class);

			intent.putExtra("data", (Serializable) data.get(select).get("psns"));
			// Passing the current ids lets NextStaffActivity pre-tick those people.
			intent.putExtra("select", selectid);
			this.startActivityForResult(intent, 1);
			break;
		case R.id.confirm:
			// Confirm needs at least one id; an empty id list from request 1 also lands here.
			if (TextUtils.isEmpty(selectid))
				Toast.makeText(this, "未选择流程办理人员", Toast.LENGTH_SHORT).show();
			else {
				 intent = new Intent();
				intent.putExtra("id", selectid);
				setResult(1, intent);
				finish();
			}

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A result without an intent, such as a back press, changes nothing; resultCode itself is
		// never checked.
		if (intent != null)
			switch (requestCode) {
			case 0:

				// The chosen node's position comes back as an int under "data", and 0 is used when
				// it is absent.
				select = intent.getIntExtra("data", 0);

				next_node.setText(data.get(select).get("name") + "");
				next_node.setTag(data.get(select).get("name") + "");
				List<Map<String, String>> child = (List<Map<String, String>>) data.get(select).get("psns");
				// Changing the node clears the previous handlers unless the new node has exactly
				// one person, who is then chosen automatically.
				if (child.size() == 1) {
					next_staff.setText(child.get(0).get("name"));
					selectid = child.get(0).get("id");
				} else {
					next_staff.setText("");
					selectid = "";
				}

				break;
			case 1:
				StringBuilder id = new StringBuilder();
				StringBuilder name = new StringBuilder();
				List<Map<String, Object>> list = (List<Map<String, Object>>) intent.getSerializableExtra("data");

				// Ids and names are joined in list order, e.g. ids "a" and "b" become "a,b"; an
				// empty list leaves both empty.
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> map = list.get(i);
					id.append(map.get("id"));
					name.append(map.get("name"));
					if (i < list.size() - 1) {
						id.append(",");
						name.append(",");
					}
				}
				selectid = id.toString();
				next_staff.setText(name.toString());
				break;
			}

	}
}
