/*
 * Loads the nodes a task can be rejected to, shows them as tappable rows and returns the one the
 * user picks. The request URL comes from a template whose numbered placeholders are filled from
 * the passed bill info and task user. The handler parses the JSON reply and either finishes at
 * once when there are no nodes, or builds one row per node in addchild. Picking a row records its
 * position in subscript, and the confirm button returns the node at that position in rejectNodes.
 */
package app.backlog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import java.util.List;

public class RejectActivity extends BarterActivity {
	LinearLayout nodeContainer;
	TextView name, time, result;
	/**
	 * Row positions match rejectNodes indices only while tabcontent holds no views other than the
	 * rows that addchild adds, in list order.
	 */
	int subscript = -1;// 选中的节点
	List<zipaiBean> rejectNodes;// 驳回节点列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.reject_activity);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.medi)).setText("驳回至");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48.0F), app.dip2px(20.0F));
		left.setCompoundDrawables(img, null, null, null);
		((Button) findViewById(R.id.right)).setText(" 确定  ");
		nodeContainer = (LinearLayout) findViewById(R.id.tabcontent);

		Intent intent = getIntent();
		BillInfoBean billInfoBean = (BillInfoBean) intent
				.getSerializableExtra("billInfoBean");

		String pk_taskuser = intent.getStringExtra("pk_taskuser");

		// String.replace substitutes every occurrence of each placeholder, from "[1]" through
		// "[4]", in that order.
		String url = Global.mapUrl.get("getRejectNodes.do");
		url = url.replace("[1]", billInfoBean.getAsCode());
		url = url.replace("[2]", billInfoBean.getPk_task());
		url = url.replace("[3]", billInfoBean.getPk_group());
		url = url.replace("[4]", pk_taskuser);
		app.NetRequest(url, 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {

				WrapRejectNodeBean wrnb = new Gson().fromJson(msg.obj
						+ "", WrapRejectNodeBean.class);
				// The code is compared as text, so a reply is accepted only when its code reads
				// exactly "200".
				if (wrnb != null && "200".equals(wrnb.getCode() + "")) {

					rejectNodes = wrnb.getData();
					// With no nodes the screen closes at once with an empty-string extra, which
					// callers can tell apart from a chosen node under the same key and result
					// code.
					if (rejectNodes == null || rejectNodes.size() < 1) {
						Intent intent = new Intent();
						intent.putExtra("RejectNodeBean", "");
						setResult(0, intent);
						finish();
						return;
					}

					addchild();
				} else {
					Toast.makeText(RejectActivity.this, "获取驳回节点列表失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}, "String");
	}

	void addchild() {
		for (int i = 0; i < rejectNodes.size(); i++) {
			View v = View.inflate(this, R.layout.node_item, null);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The previous row's icon is reset before the new one is marked, so at most
					// one row shows as chosen.
					if (subscript > -1)
						((ImageView) nodeContainer.getChildAt(subscript)
								.findViewById(R.id.select))
								.setBackgroundResource(R.drawable.choose1);

					((ImageView) v.findViewById(R.id.select))
							.setBackgroundResource(R.drawable.choose);
					subscript = nodeContainer.indexOfChild(v);
				}
			});
			// The name field is reassigned on every pass and ends up holding the last row's
			// TextView.
			name = ((TextView) v.findViewById(R.id.name));
			name.setText(rejectNodes.get(i).getName());
			nodeContainer.addView(v);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;

		case R.id.right:
			// Confirm is refused until some row has been tapped, since subscript stays -1 until
			// then.
			if (subscript > -1) {
				Intent intent = new Intent();
				intent.putExtra("RejectNodeBean", rejectNodes.get(subscript));
				setResult(0, intent);
				finish();
			} else {
				Toast.makeText(this, "请至少选择一个驳回对象", Toast.LENGTH_LONG).show();
			}

			break;

		default:
			break;
		}

	}

}
