/*
 * Shows one workflow bill and lets the user act on it. onCreate reads the TaskBean extra and
 * requests getBillInfo.do. A 200 reply fills billInfoBean, copying any null key field from the
 * task, and showBill then rebuilds the details list from the head groups and five body tables.
 * onClick, onActivityResult and flowAction all read billInfoBean, so every button except back has
 * to wait for the load. Reject and assign first open another screen, and flowAction runs with the
 * id that screen returns. The action bar shows only when the isBccklog extra is true.
 */
package app.backlog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import constant.Global;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.List;

/**
 * 单据详情：表头、表体、审批历史，批准 / 驳回 / 指派（flowAction.do）。extras "isBccklog"(是否待办)、"TaskBean"
 */
public class DaibanChildActivity extends BarterActivity {
	/**
	 * The task from the caller. Its asCode, pk_task, pk_group, billType and billPk fill gaps in
	 * the loaded bill, and its pk_taskuser goes into the reject screen, the assign request and
	 * flowAction.
	 */
	TaskBean task;
	boolean isBacklog;
	/**
	 * Stays null until getBillInfo.do answers with code 200, and onClick checks it before any
	 * action.
	 */
	BillInfoBean billInfoBean;
	LinearLayout details;
	EditText note;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.daiban_child_activity);
		super.onCreate(savedInstanceState);
		task = (TaskBean) getIntent().getSerializableExtra("TaskBean");
		isBacklog = getIntent().getBooleanExtra("isBccklog", false);
		((TextView) findViewById(R.id.medi)).setText(task.getBillTypeName());
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		// Sizes the back arrow to 48x20 dp, because setCompoundDrawables draws nothing for a
		// drawable without bounds.
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		((Button) findViewById(R.id.right)).setText("审批历史 ");
		details = (LinearLayout) findViewById(R.id.details);
		note = (EditText) findViewById(R.id.note);
		findViewById(R.id.action).setVisibility(isBacklog ? View.VISIBLE : View.GONE);

		showProgress(this, "加载单据中..", true);
		// The format fills asCode, then pk_task, and the reply reaches handleMessage as a String.
		app.NetRequest(String.format(Global.mapUrl.get("getBillInfo.do"), task.getAsCode(), task.getPk_task()), 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cancelProgress();
				try {
					// A parse error, a missing code or a non-200 code falls through to the failure
					// toast below.
					JsonObject jo = JsonParser.parseString("" + msg.obj).getAsJsonObject();
					if ("200".equals(jo.get("code").getAsString())) {
						billInfoBean = new Gson().fromJson(jo.get("data"), BillInfoBean.class);
						// The bill reply may leave key fields out, so each null one is taken from
						// the task. flowAction and the assign request read them from billInfoBean.
						if (billInfoBean.getAsCode() == null)
							billInfoBean.setAsCode(task.getAsCode());
						if (billInfoBean.getPk_task() == null)
							billInfoBean.setPk_task(task.getPk_task());
						if (billInfoBean.getPk_group() == null)
							billInfoBean.setPk_group(task.getPk_group());
						if (billInfoBean.getBillType() == null)
							billInfoBean.setBillType(task.getBillType());
						if (billInfoBean.getBillPk() == null)
							billInfoBean.setBillPk(task.getBillPk());
						showBill();
						return;
					}
				} catch (Exception e) {
				}
				Toast.makeText(DaibanChildActivity.this, "获取单据信息失败", Toast.LENGTH_SHORT).show();
			}
		}, "String");
	}

	void showBill() {
		// Clears first, so calling showBill again does not duplicate lines.
		details.removeAllViews();
		// The task title heads the list. Each head group then adds a title line, skipped when its
		// name is empty, and its name:value lines.
		addLine(task.getTitle(), true, null);
		if (billInfoBean.getBillHeadGroups() != null) {
			for (BillHeadGroupBean g : billInfoBean.getBillHeadGroups()) {
				if (!g.getGroupName().isEmpty()) {
					addLine(g.getGroupName(), true, null);
				}
				if (g.getBillHeads() != null) {
					for (BillHeadBean h : g.getBillHeads()) {
						addLine(h.getName() + ":  " + h.getValue(), false, null);
					}
				}
			}
		}
		// Each of the five body lists adds its own section, and a null or empty list adds nothing.
		addBodies(billInfoBean.getBodyname(), billInfoBean.getBillBodys());
		addBodies(billInfoBean.getBodyname1(), billInfoBean.getBillBodys1());
		addBodies(billInfoBean.getBodyname2(), billInfoBean.getBillBodys2());
		addBodies(billInfoBean.getBodyname3(), billInfoBean.getBillBodys3());
		addBodies(billInfoBean.getBodyname4(), billInfoBean.getBillBodys4());
	}

	/** 一个表体：标题 + 每行一条"明细N"，点开 Details */
	void addBodies(String name, final List<BillBodyBean> bodies) {
		// A body table with no rows gets no title line either.
		if (bodies == null || bodies.isEmpty()) {
			return;
		}
		addLine(TextUtils.isEmpty(name) ? "明细" : name, true, null);
		for (int i = 0; i < bodies.size(); i++) {
			// Copies the index into a final local so that each listener keeps its own row. For
			// example, the third row opens Details at location 2.
			final int location = i;
			addLine("明细" + (i + 1) + "  >", false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DaibanChildActivity.this, Details.class);
					// Passes the whole list with the clicked index, so Details can page through
					// every row of this table.
					intent.putExtra("date", (Serializable) bodies);
					intent.putExtra("location", location);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Appends one full-width row. Title rows are 32 dp on grey and plain rows are 30 dp on white.
	 * Any clickable row gets blue text whether or not it is a title, and four leading spaces
	 * indent the text.
	 */
	void addLine(String text, boolean title, View.OnClickListener click) {
		TextView tv = new TextView(this);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, app.dip2px(title ? 32 : 30)));
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setBackgroundColor(title ? 0xffeeeeee : 0xffffffff);
		tv.setTextColor(click != null ? 0xff1976d2 : title ? 0xff000000 : 0xff333333);
		tv.setText("    " + text);
		if (click != null) {
			tv.setOnClickListener(click);
		}
		details.addView(tv);
	}

	/**
	 * Back works before the bill loads, but every other button needs billInfoBean.
	 */
	public void onClick(View v) {
		Intent intent;
		if (v.getId() == R.id.left) {
			finish();
			return;
		}
		if (billInfoBean == null) {
			Toast.makeText(this, "单据信息未加载", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (v.getId()) {
		case R.id.right:
			intent = new Intent(this, ApprovalActivity.class);
			intent.putExtra("billInfoBean", billInfoBean);
			startActivity(intent);
			break;
		case R.id.agree:
			// Approve carries no id, and flowAction supplies a default note when the note box is
			// empty.
			flowAction("approve", "");
			break;
		case R.id.reject:
			intent = new Intent(this, RejectActivity.class);
			intent.putExtra("billInfoBean", billInfoBean);
			intent.putExtra("pk_taskuser", task.getPk_taskuser());
			// Request code 0. onActivityResult acts only on result code 0 with a RejectNodeBean
			// extra.
			startActivityForResult(intent, 0);
			break;
		case R.id.assign:
			showProgress(this, "获取办理人员中..", true);
			// The arguments fill the format in order: pk_taskuser, asCode, pk_task, pk_group and
			// the fixed word assign.
			app.NetRequest(String.format(Global.mapUrl.get("getAssignPsnGroupList.do"), task.getPk_taskuser(),
					billInfoBean.getAsCode(), billInfoBean.getPk_task(), billInfoBean.getPk_group(), "assign"), 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					cancelProgress();
					try {
						LinkedTreeMap<String, Object> map = new Gson().fromJson("" + msg.obj, LinkedTreeMap.class);
						// Only the prefix of the code's text is checked, so a numeric 200 that
						// Gson reads as 200.0 still counts as success.
						if (("" + map.get("code")).startsWith("200")) {
							List<?> data = (List<?>) map.get("data");
							if (data == null || data.isEmpty()) {
								Toast.makeText(DaibanChildActivity.this, "没有可指派的办理人员", Toast.LENGTH_SHORT).show();
								return;
							}
							Intent intent = new Intent(DaibanChildActivity.this, ZipaiActivity.class);
							intent.putExtra("data", (Serializable) data);
							// Request code 1. onActivityResult acts only on result code 1 with the
							// chosen ids in the id extra.
							startActivityForResult(intent, 1);
							return;
						}
					} catch (Exception e) {
					}
					Toast.makeText(DaibanChildActivity.this, "获取办理人员失败", Toast.LENGTH_SHORT).show();
				}
			}, "String");
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A screen closed without returning data changes nothing.
		if (data == null) {
			return;
		}
		// The result codes are matched literally, 0 for reject and 1 for assign, rather than
		// against RESULT_OK.
		if (requestCode == 0 && resultCode == 0) {
			Object node = data.getSerializableExtra("RejectNodeBean");
			if (node instanceof zipaiBean) {
				flowAction("reject", ((zipaiBean) node).getId());
			} else {
				Toast.makeText(this, "没有可驳回的环节", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 1 && resultCode == 1) {
			String ids = data.getStringExtra("id");
			if (TextUtils.isEmpty(ids)) {
				Toast.makeText(this, "未选择流程办理人员", Toast.LENGTH_SHORT).show();
			} else {
				flowAction("assign", ids);
			}
		}
	}

	/** flowaction：approve 批准 / reject 驳回 / assign 指派；ids：驳回环节id或办理人id */
	void flowAction(String action, String ids) {
		// Reject and assign may send an empty note, but approve replaces an empty note with a
		// default agreement text.
		String appNote = note.getText().toString().trim();
		if ("approve".equals(action) && appNote.isEmpty()) {
			appNote = "同意";
		}
		// The flowAction.do template holds the placeholders [1] to [7]. Each one is replaced in
		// turn, and s turns null fields into empty text.
		String url = Global.mapUrl.get("flowAction.do");
		url = url.replace("[1]", s(billInfoBean.getAsCode()));
		url = url.replace("[2]", s(billInfoBean.getPk_task()));
		url = url.replace("[3]", action);
		// The note is the only value that is URL-encoded, and it is encoded twice. For example, a
		// space becomes + and then %2B.
		url = url.replace("[4]", URLEncoder.encode(URLEncoder.encode(appNote)));
		url = url.replace("[5]", s(billInfoBean.getPk_group()));
		url = url.replace("[6]", s(ids));
		url = url.replace("[7]", s(task.getPk_taskuser()));
		showProgress(this, "提交中..", false);
		app.NetRequest(url, 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cancelProgress();
				try {
					LinkedTreeMap<String, Object> map = new Gson().fromJson("" + msg.obj, LinkedTreeMap.class);
					if (("" + map.get("code")).startsWith("200")) {
						Toast.makeText(DaibanChildActivity.this, "办理成功", Toast.LENGTH_SHORT).show();
						// RESULT_OK tells the calling screen that the task was handled.
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(DaibanChildActivity.this, map.get("msg") == null ? "办理失败" : "" + map.get("msg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(DaibanChildActivity.this, "办理失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, "String");
	}

	/**
	 * Maps null to empty text, so String.replace is never given a null replacement.
	 */
	static String s(String x) {
		return x == null ? "" : x;
	}
}
