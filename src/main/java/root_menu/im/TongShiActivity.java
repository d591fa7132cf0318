/*
 * First colleague screen: the "isTeacher" extra picks between a group tree of orgs and a unit tree
 * of departments, each loaded with one request and shown under a fixed header. setParent links
 * every node to its parent before the adapter gets the tree. Tapping a department that has a pk
 * opens LianXiRenActivity for its staff. Tapping an org requests that org's departments; the
 * result is a message that there are none, a click on the row's own button, or
 * TongShiChildActivity opened with a breadcrumb array and a name-to-node map built by getParen.
 */
package root_menu.im;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.galtador.GaltaDorActivity;

import bean.DeptInfo;
import bean.OverallBean;
import bean.WrapDeptInfo;
import bean.WrapOverallBean;

import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import root_menu.TongShiChildActivity;

import tools.StringUtil;

/**
 * 同事的第一级界面
 */
public class TongShiActivity extends BarterActivity {
	private TongShiAdapter1 oa;
	private TongShiAdapter tsa;
	private ListView addres_list;// 一级列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.tong_shi_activity);
		super.onCreate(savedInstanceState);
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		TextView medi = (TextView) findViewById(R.id.medi);
		addres_list = (ListView) findViewById(R.id.list_view);
		addres_list.addHeaderView(
				View.inflate(this, R.layout.tong_shi_head, null), null, false);

		String s = this.getIntent().getStringExtra("isTeacher");
		if ("t".equals(s)) {// 根据跳转的不同来请求不同的数据显示
			medi.setText("集团同事");
			app.NetRequest(Global.mapUrl.get("getOrgs.do"), 0, new Handler() {
				public void handleMessage(android.os.Message msg) {
					try {
						WrapOverallBean wob = new Gson().fromJson(
								"" + msg.obj, WrapOverallBean.class);
						if ("200".equals("" + wob.getCode())) {
							// Only the first org in the response becomes the root. A failed code
							// or a parse error shows an empty tree instead, so the list holds only
							// the header.
							OverallBean ob = wob.getData().get(0);
							setParent(ob, null);
							oa = new TongShiAdapter1(TongShiActivity.this, ob, true);
							addres_list.setAdapter(oa);
						} else {
							oa = new TongShiAdapter1(TongShiActivity.this,
									new OverallBean(new ArrayList<OverallBean>()), true);
							addres_list.setAdapter(oa);
						}
					} catch (Exception e) {
						oa = new TongShiAdapter1(TongShiActivity.this,
								new OverallBean(new ArrayList<OverallBean>()), true);
						addres_list.setAdapter(oa);
					} 
				};
			}, "String");
		} else {// 单元同事
			medi.setText("单位同事");
			app.NetRequest(String.format(Global.mapUrl.get("getDept.do"), ""),
					0, new Handler() {
						public void handleMessage(android.os.Message msg) {
							try {
								WrapDeptInfo wdi = new Gson().fromJson(
										"" + msg.obj, WrapDeptInfo.class);
								if ("200".equals("" + wdi.getCode())) {
									List<DeptInfo> deptList = wdi.getData();
									DeptInfo di = new DeptInfo(deptList);
									setParent(di, null);
									tsa = new TongShiAdapter(
											TongShiActivity.this, di);
									
									addres_list.setAdapter(tsa);
								} else {
									tsa = new TongShiAdapter(
											TongShiActivity.this,
											new DeptInfo(new ArrayList<DeptInfo>()));
									addres_list.setAdapter(tsa);
								}
							}  catch (Exception e) {
								tsa = new TongShiAdapter(TongShiActivity.this,
										new DeptInfo(new ArrayList<DeptInfo>()));
								addres_list.setAdapter(tsa);
							}
						};
					}, "String");
		}

		addres_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Object in = parent.getItemAtPosition(position);
				if (in instanceof DeptInfo) {
					DeptInfo inf = (DeptInfo) in;
					String pk_dept = inf.getPk_dept();
					String name = inf.getName();
					// A department without a pk is ignored, with no message.
					if (pk_dept != null) {
						Intent intent = new Intent(TongShiActivity.this,
								LianXiRenActivity.class);
						// The getPsnList.do template is filled with the department pk, and the
						// list screen fetches that url itself.
						intent.putExtra("url", String.format(
								Global.mapUrl.get("getPsnList.do"), pk_dept));
						intent.putExtra("name", name);
						startActivity(intent);
					}
				} else {
					final OverallBean node = (OverallBean) in;
					final String pk = node.getPk_org();
					if (!StringUtil.isNull(pk)) {// 点击一级列表的条目，如果不是最后一级弹出二级列表
						app.NetRequest(
								String.format(
										Global.mapUrl.get("getDept.do"), pk), 0,
								new Handler() {
									public void handleMessage(
											android.os.Message msg) {
										try {
											WrapDeptInfo wdi = new Gson()
													.fromJson("" + msg.obj,
															WrapDeptInfo.class);
											if ("200".equals("" + wdi.getCode())) {
												List<DeptInfo> deptList = wdi
														.getData();
												if (deptList.size() == 0) {

													// With no departments returned, a leaf has nothing
													// to show, while an inner org falls back to its
													// row's button. The cast assumes group-tree rows are
													// TongShiAdapter1.Overall views.
													if (node.isLeaf()) {
														Toast.makeText(
																TongShiActivity.this,
																"当前结点没有人",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														TongShiAdapter1.Overall v = (TongShiAdapter1.Overall) view;
														v.btn.performClick();
													}
												} else {
													DeptInfo di = new DeptInfo(
															deptList);
													// The new department tree is marked fully expanded
													// before it goes into the map passed on.
													setParent(di, null);

													Intent in = new Intent(
															TongShiActivity.this,
															TongShiChildActivity.class);
													Map mapData = new HashMap();
													String[] list;
													// For a leaf org X under named parents B and then A,
													// list is [X, B, A], and the map gets X to the
													// departments and B and A to their nodes. For an
													// inner org the walk starts from its first child, so
													// X itself lands at index 1: [X本部, X, B, A], with
													// "X本部" mapped to the departments and X to the org.
													if (node.isLeaf()) {
														list = getParen(node, 1,
																mapData);
														list[0] = node
																.getShortname();
														mapData.put(node
																.getShortname(),
																di);
													} else {
														list = getParen(node
																.getChildren()
																.get(0), 1,
																mapData);
														list[0] = node.getShortname()
																+ "本部";
														mapData.put(node.getShortname() + "本部", di);
													}
													in.putExtra("Paren", list);
													// HashMap is Serializable; the cast picks the
													// Serializable overload of putExtra.
													in.putExtra("Value",
															(Serializable) mapData);
													startActivity(in);
												}
											} else {
												Toast.makeText(
														TongShiActivity.this,
														"获取单元组织列表失败",
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (Exception e) {
											Toast.makeText(
													TongShiActivity.this,
													"同事单元组织数据异常",
													Toast.LENGTH_SHORT).show();
										} 
									};
								}, "String");
					} else {
						Toast.makeText(TongShiActivity.this, "当前结点没有人",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Fills the breadcrumb while the calls return. Each call adds one to length, and the first
	 * parent that is null, or whose name StringUtil.isNull flags, stops the walk and allocates the
	 * array at that length. Index 0 is left for the caller, and index k holds the k-th named
	 * ancestor; for C under B under A under an unnamed root, length reaches 3. Each named ancestor
	 * is also put in mapData under its short name, so equal short names overwrite each other.
	 */
	public String[] getParen(OverallBean node, int length,
			Map mapData) {
		OverallBean pa = node.getParent();
		String[] paren;
		if (pa != null && !StringUtil.isNull(pa.getName())) {
			paren = getParen(pa, length + 1, mapData);
			paren[length] = pa.getShortname();
			mapData.put(pa.getShortname(), pa);
		} else
			paren = new String[length];
		return paren;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.seek:
			startActivity(new Intent(this, GaltaDorActivity.class));
			break;
		}
	}

	/**
	 * Recursively sets each department's parent link and marks it expanded, so the unit tree opens
	 * fully.
	 */
	void setParent(DeptInfo di, DeptInfo parent) {
		di.setParent(parent);
		di.setExpanded(true);
		List<DeptInfo> x = di.getChildren();
		for (int i = 0; i < x.size(); i++) {
			setParent(x.get(i), di);
		}
	}

	/**
	 * Same walk for orgs, but every node starts collapsed.
	 */
	void setParent(OverallBean di, OverallBean parent) {
		di.setParent(parent);
		di.setExpanded(false);
		List<OverallBean> x = di.getChildren();
		for (int i = 0; i < x.size(); i++) {
			setParent(x.get(i), di);
		}
	}
}
