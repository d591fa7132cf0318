/*
 * Searches notices by keyword and shows the results in an XRecyclerView that fetches further pages
 * as the user scrolls to the end. The search button sends the first page with what=2 and stores
 * the keyword in key. onLoadMore reuses key and the current item count as its offset. Both replies
 * go to the shared handler, which replaces the list for a new search and appends for a further
 * page. Tapping a row marks it read locally and opens its detail page in X5Browser.
 */
package app.notification;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.notification.WrapInfoBean.InfoBean;

import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.jcodecraeer.xrecyclerview.BaseRecyclerAdapter;
import com.jcodecraeer.xrecyclerview.BaseRecyclerHolder;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

import root_menu.view.ClearEditText;

import tools.StringUtil;

import web.Browser.X5Browser;

public class SeekTongZiActivity extends BarterActivity {
	private ClearEditText Editkey;
	private XRecyclerView xListView;
	/**
	 * Backing list shared by the adapter and the handler; a row's adapter position is its index
	 * here plus two.
	 */
	List<InfoBean> items = new ArrayList<>();
	BaseRecyclerAdapter adapter;
	int end = 10;
	/**
	 * Keyword of the last search sent; load-more requests reuse it so later pages match the rows
	 * already shown.
	 */
	String key;

	@Override
	protected void onCreate(Bundle arg0) {
		setContentView(R.layout.name_list);
		super.onCreate(arg0);

		((TextView) findViewById(R.id.medi)).setText("搜索公告");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);

		Editkey = (ClearEditText) findViewById(R.id.key);
		Editkey.setHint("输入通知关键字搜索");

		xListView = (XRecyclerView) findViewById(R.id.xListView);
		// Divider
		View headView = new View(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, app.dip2px(1));
		headView.setLayoutParams(lp);
		headView.setBackgroundColor(0xffdddddd);
		xListView.addHeaderView(headView);
		xListView.setEmptyView(findViewById(R.id.hint_view));
		LinearLayoutManager Linear = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		xListView.setHasFixedSize(true);
		xListView.setLayoutManager(Linear);
		// Only load-more is enabled; a fresh result set always comes from the search button, not
		// from a pull.
		xListView.setPullRefreshEnabled(false);

		xListView.setLoadingMoreProgressStyle(7);
		xListView.setLoadingListener(new XRecyclerView.LoadingListener() {

			@Override
			public void onRefresh() {

			}

			// Requests the page that starts at the current item count, e.g. with 10 items loaded
			// the range passed is 10 to 20.
			@Override
			public void onLoadMore() {
				// LoadMore Data
				app.NetRequest(
						String.format(Global.mapUrl.get("getInfoList.do1"),
								items.size(), items.size() + 10, "O", key), 1,
						handler, "String");
			}
		});

		adapter = new BaseRecyclerAdapter<InfoBean>(items,
				R.layout.bulletin_child_item, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						InfoBean bean = (InfoBean) v.getTag();
						Intent intent = new Intent(SeekTongZiActivity.this,
								X5Browser.class);
						// The tag was set in convert, so the clicked view carries its own bean.
						if (bean.isNewflag()) {
							bean.setNewflag(false);
							// The offset of two covers the list's own refresh header and the
							// divider header, the same offset the handler uses when inserting.
							adapter.notifyItemChanged(items.indexOf(bean) + 2);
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
				// Unread rows are drawn darker than read ones, so clearing the flag on tap turns
				// the title grey.
				tito.setTextColor(item.isNewflag() ? 0xff555555 : 0xff999999);
				tito.setText(item.getTitle());
				// The send time must hold at least 11 characters, otherwise substring throws while
				// the row is bound.
				time.setText("发布时间：" + item.getSendtime().substring(0, 11));
				holder.itemView.setTag(item);
			}
		};
		xListView.setAdapter(adapter);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;

		case R.id.get_verify:
			String s = Editkey.getText().toString();
			// Empty input clears the results and the stored keyword instead of sending a request.
			if (StringUtil.isNull(s)) {
				key = "";
				items.clear();
				adapter.notifyDataSetChanged();
				break;
			}
			showProgress(this, "加载中..", false);
			app.NetRequest(
					String.format(Global.mapUrl.get("getInfoList.do1"), 0, 10,
							"O", s), 2, handler, "String");
			// From here on, load-more pages use this keyword.
			key = s;
			break;

		default:
			break;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Any reply dismisses the progress dialog, whether it answers a search or a page.
			if (mDialog != null && mDialog.isShowing())
				mDialog.cancel();

			switch (msg.what) {
			case 1:
				try {
					// A null reply body becomes the text "null", which Gson parses to null, so
					// getCode throws and the exception toast is shown.
					WrapInfoBean wib = new Gson().fromJson(msg.obj + "",
							WrapInfoBean.class);
					if ("200".equals(wib.getCode() + "")) {
						int i = items.size();
						items.addAll(wib.getData());
						// Inserted positions start at the old size plus the two header rows.
						adapter.notifyItemRangeInserted(i + 2, wib.getData()
								.size());
					} else {
						Toast.makeText(SeekTongZiActivity.this, "通知获取失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(SeekTongZiActivity.this, "通知获取异常", Toast.LENGTH_SHORT).show();
				} finally {
					xListView.loadMoreComplete();
				}
				break;

			case 2:
				try {
					WrapInfoBean wib = new Gson().fromJson(msg.obj + "",
							WrapInfoBean.class);
					if ("200".equals(wib.getCode() + "")) {
						items.clear();
						items.addAll(wib.getData());
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(SeekTongZiActivity.this, "通知获取失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(SeekTongZiActivity.this, "通知获取异常", Toast.LENGTH_SHORT).show();
				} finally {
					xListView.refreshComplete();
				}
				break;

			}
		};
	};
}
