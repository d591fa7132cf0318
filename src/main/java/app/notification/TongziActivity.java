/*
 * Shows the notice list, with the loaded and total counts in the title, and pages through it using
 * the same list request as the search screen. onCreate sends the first page (what=1) and the total
 * count (what=2). Both replies go to the shared handler, which appends pages, records the total in
 * shuLian and rewrites the title. Pull-to-refresh (what=0) reloads all rows loaded so far in one
 * request and replaces the list, and onRestart triggers that refresh. The right button marks all
 * notices read on the server and clears the local flags, and the header row opens the search
 * screen.
 */
package app.notification;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.notification.WrapInfoBean.InfoBean;

import com.ralvevan.comm.bean.BaseJsonBean;
import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.jcodecraeer.xrecyclerview.BaseRecyclerAdapter;
import com.jcodecraeer.xrecyclerview.BaseRecyclerHolder;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

import web.Browser.X5Browser;

public class TongziActivity extends BarterActivity {
	XRecyclerView xlv;
	BaseRecyclerAdapter mAdapter;
	private TextView medi;
	/**
	 * Total notice count from the count reply; it stays 0 until that reply arrives, so a first
	 * page that lands earlier shows 10/0 in the title.
	 */
	int shuLian;
	/**
	 * Rows shown by the adapter; adapter positions are this index plus two because of the refresh
	 * header and the search header.
	 */
	List<InfoBean> items = new ArrayList<InfoBean>();

	@Override
	protected void onCreate(Bundle arg0) {
		setContentView(R.layout.tongzi_activity);
		super.onCreate(arg0);
		medi = (TextView) findViewById(R.id.medi);
		medi.setText("通知公告");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		Button right = (Button) findViewById(R.id.right);
		right.setText("一键已读  ");

		xlv = (XRecyclerView) findViewById(R.id.listView);

		// Head View
		TextView headView = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, app.dip2px(40));
		lp.setMargins(app.dip2px(15), app.dip2px(10), app.dip2px(15), app.dip2px(10));
		headView.setLayoutParams(lp);
		headView.setBackgroundResource(R.drawable.selector_t);
		Drawable dra = getResources().getDrawable(R.drawable.search);
		dra.setBounds(0, 0, app.dip2px(18), app.dip2px(18));
		headView.setCompoundDrawables(dra, null, null, null);
		headView.setCompoundDrawablePadding(app.dip2px(10));
		headView.setGravity(Gravity.CENTER_VERTICAL);
		// The header is a TextView with only a hint that looks like a search box; typing happens
		// on SeekTongZiActivity.
		headView.setHint("搜索");
		headView.setClickable(true);
		headView.setPadding(app.dip2px(15), 0, 0, 0);
		headView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TongziActivity.this,
						SeekTongZiActivity.class);
				startActivity(intent);
			}
		});

		xlv.addHeaderView(headView);
		LinearLayoutManager Linear = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		xlv.setHasFixedSize(true);
		xlv.setLayoutManager(Linear);
		xlv.setRefreshProgressStyle(22);
		xlv.setLoadingMoreProgressStyle(7);
		xlv.setArrowImageView(R.drawable.xlistview_arrow0);
		xlv.setLoadingListener(new XRecyclerView.LoadingListener() {

			@Override
			public void onRefresh() {
				// Reloads every row loaded so far in one request, and at least ten: with 23 items
				// the range is 0 to 22, with 4 it is 0 to 9. The end passed is start plus size
				// minus one, as in the first load.
				app.NetRequest(
						String.format(Global.mapUrl.get("getInfoList.do0"), 0,
								Math.max(items.size(), 10) - 1, "O"), 0, handler, "String");
				// The count is fetched again too, so the total in the title follows new notices.
				app.NetRequest(Global.mapUrl.get("getInfoCount.do"), 2,
						handler, "String");
			}

			// Fetches the next ten starting at the loaded count, e.g. 10 to 19 after the first
			// page.
			@Override
			public void onLoadMore() {
				// LoadMore Data
				app.NetRequest(
						String.format(Global.mapUrl.get("getInfoList.do0"),
								items.size(), items.size() + 9, "O"), 1,
						handler, "String");
			}
		});

		mAdapter = new BaseRecyclerAdapter<InfoBean>(items,
				R.layout.bulletin_child_item, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						InfoBean bean = (InfoBean) v.getTag();
						Intent intent = new Intent(TongziActivity.this,
								X5Browser.class);
						if (bean.isNewflag()) {
							bean.setNewflag(false);
							// Plus two skips the refresh header and the search header, matching
							// the insert offset in the handler.
							mAdapter.notifyItemChanged(items.indexOf(bean) + 2);
						}
						intent.putExtra("weburl", bean.getDetailUrl());
						intent.putExtra("NativeHead", "1");
						intent.putExtra("medi", "通知公告");
						startActivity(intent);
					}
				}, null) {

			@Override
			public void convert(BaseRecyclerHolder holder, InfoBean item) {
				TextView tito = (TextView) holder.getView(R.id.tito);
				TextView time = (TextView) holder.getView(R.id.time);
				tito.setTextColor(item.isNewflag() ? 0xff555555 : 0xff999999);
				tito.setText(item.getTitle());
				// The send time needs at least 11 characters, or substring throws during binding.
				time.setText("发布时间：" + item.getSendtime().substring(0, 11));
				holder.itemView.setTag(item);
			}

		};
		xlv.setAdapter(mAdapter);
		// LoadData
		showProgress(this, "数据加载中..", false);
		// The first page uses what=1, the append path, which on the still empty list fills it just
		// as a replace would.
		app.NetRequest(
				String.format(Global.mapUrl.get("getInfoList.do0"), 0, 9, "O"),
				1, handler, "String");
		app.NetRequest(Global.mapUrl.get("getInfoCount.do"), 2, handler,
				"String");
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			showProgress(this, "一键已读中", true);
			// The reply goes to its own handler, so it never reaches the page or count branches of
			// the shared one.
			app.NetRequest(Global.mapUrl.get("markAsReaded.do"), 0,
					new Handler() {
						public void handleMessage(Message msg) {
							cancelProgress();
							try {
								BaseJsonBean wib = new Gson().fromJson(msg.obj
										+ "", BaseJsonBean.class);
								if ("200".equals(wib.getCode() + "")) {

									// Only rows already loaded are flagged read here; rows fetched
									// later carry whatever flag the server sends.
									for (InfoBean bean : items) {
										bean.setNewflag(false);
									}
									mAdapter.notifyDataSetChanged();

									Toast.makeText(TongziActivity.this,
											"一键已读成功", Toast.LENGTH_SHORT).show();
								} else {
									if (wib != null) {
										Toast.makeText(TongziActivity.this,
												wib.getMsg(),
												Toast.LENGTH_SHORT).show();
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}, "String");
			break;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply, including the count, dismisses the loading dialog.
			if (mDialog != null && mDialog.isShowing())
				mDialog.cancel();

			switch (msg.what) {
			case 1:
				try {
					WrapInfoBean wib = new Gson().fromJson((String) msg.obj,
							WrapInfoBean.class);
					if ("200".equals(wib.getCode() + "")) {
						int i = items.size();
						items.addAll(wib.getData());
						mAdapter.notifyItemRangeInserted(i + 2, wib.getData()
								.size());
						// Title shows loaded over total, e.g. 20/57 after two pages of a 57-notice
						// list.
						medi.setText("通知公告(" + items.size() + "/" + shuLian
								+ ")");
					} else {
						Toast.makeText(TongziActivity.this, "通知获取失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(TongziActivity.this, "通知获取异常", Toast.LENGTH_SHORT).show();
				} finally {
					xlv.loadMoreComplete();
				}
				break;
			case 2:
				try {
					Cont cont = new Gson().fromJson((String) msg.obj,
							Cont.class);
					// Here code is compared as a string; a reply without it, or a null body,
					// leaves the count unchanged.
					if (cont != null && "200".equals(cont.code)) {
						shuLian = cont.data;
						medi.setText("通知公告(" + items.size() + "/" + shuLian + ")");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Refresh replies replace the whole list, so order and read flags come fresh from the
			// server.
			case 0:
				try {
					WrapInfoBean wib = new Gson().fromJson((String) msg.obj,
							WrapInfoBean.class);
					if ("200".equals(wib.getCode() + "")) {
						items.clear();
						items.addAll(wib.getData());
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(TongziActivity.this, "通知获取失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(TongziActivity.this, "通知获取异常", Toast.LENGTH_SHORT).show();
				} finally {
					xlv.refreshComplete();
				}
				break;
			}

		};
	};

	/**
	 * Shape of the count reply as Gson fills it; data holds the total number of notices.
	 */
	class Cont {
		int data;
		String msg;
		String status;
		String code;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued replies so the handler does not update the views of a destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}

	protected void onRestart() {
		super.onRestart();
		// Puts the list into its refreshing state on return, which in XRecyclerView runs onRefresh
		// and reloads the rows and the count.
		xlv.setRefreshing(true);
	}
}
