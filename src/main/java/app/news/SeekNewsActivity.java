/*
 * Searches news, or the category given by the flag extra, by keyword, lists the matches and opens
 * each one in X5Browser. onClick sends the first request as what 2, which replaces data, and
 * records the keyword in key. Scrolling to the end sends the next index range with that saved key
 * as what 1, which appends. These request codes are the reverse of the ones used in News. The list
 * stays empty until the first search, and pull-to-refresh is disabled.
 */
package app.news;

import android.content.Intent;
import android.graphics.Color;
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

import app.news.WrapNewsInfo.NewsInfo;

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

public class SeekNewsActivity extends BarterActivity {
	private XRecyclerView xListView;
	private BaseRecyclerAdapter adapter;
	public List<NewsInfo> data = new ArrayList<NewsInfo>();
	private ClearEditText Editkey;
	/**
	 * key is the keyword of the last search and is reused by load more; flag selects
	 * getCommonList.do over getAllNewsList.do.
	 */
	String key, flag;
	/**
	 * what 1 appends a load-more page and ends the footer. what 2 replaces the list for a new
	 * search. A reply that fails to parse shows the failure message in both cases.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply closes the progress dialog that the search opened.
			if (mDialog != null && mDialog.isShowing())
				mDialog.cancel();
			switch (msg.what) {
			case 1:
				try {
					WrapNewsInfo wni = new Gson().fromJson(msg.obj + "", WrapNewsInfo.class);
					// The code is compared as text, so number and string codes both match "200".
					if ("200".equals(wni.getCode() + "")) {
						int i = data.size();
						data.addAll(wni.getData());
						// Shifted by 2 for the rows ahead of the data, the 1dp header line among
						// them; with 10 rows already shown, the new rows start at position 12.
						adapter.notifyItemRangeInserted(i + 2, wni.getData().size());
					} else {
						Toast.makeText(SeekNewsActivity.this, "获取新闻列表失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SeekNewsActivity.this, "获取新闻列表失败", Toast.LENGTH_SHORT).show();
				} finally {
					xListView.loadMoreComplete();
				}
				break;
			case 2:
				try {
					WrapNewsInfo wni = new Gson().fromJson(msg.obj + "", WrapNewsInfo.class);
					if ("200".equals(wni.getCode() + "")) {
						// Cleared before adding, so that notifyDataSetChanged redraws only the
						// rows of this search.
						data.clear();
						data.addAll(wni.getData());
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(SeekNewsActivity.this, "获取新闻列表失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SeekNewsActivity.this, "获取新闻列表失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reuses the staff-search layout, with its own title and hint set below.
		setContentView(R.layout.name_list);
		super.onCreate(savedInstanceState);
		// Comes from News, so the search covers the same category, or all news when it is null.
		flag = getIntent().getStringExtra("flag");
		((TextView) findViewById(R.id.medi)).setText("搜索新闻");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48.0F), app.dip2px(20.0F));
		left.setCompoundDrawables(img, null, null, null);
		Editkey = (ClearEditText) findViewById(R.id.key);
		Editkey.setHint("输入新闻关键字搜索");

		xListView = (XRecyclerView) findViewById(R.id.xListView);
		View headView = new View(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, app.dip2px(1.0F));
		headView.setLayoutParams(lp);
		headView.setBackgroundColor(0xFFDDDDDD);
		xListView.addHeaderView(headView);
		xListView.setEmptyView(findViewById(R.id.hint_view));
		LinearLayoutManager Linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		xListView.setHasFixedSize(true);
		xListView.setLayoutManager(Linear);
		// Pull-to-refresh is off and onRefresh is empty; only load-more fetches further rows.
		xListView.setPullRefreshEnabled(false);
		xListView.setLoadingMoreProgressStyle(7);
		xListView.setLoadingListener(new XRecyclerView.LoadingListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// The range starts at the current row count and ends ten higher, e.g. with 10 rows
				// it sends 10 and 20 together with the saved key; before any search key is null,
				// which String.format writes as the text null.
				if (flag != null)
					app.NetRequest(
							String.format(Global.mapUrl.get("getCommonList.do"), flag, data.size(),
									data.size() + 10, key),
							1, handler, "String");
				else
					app.NetRequest(String.format(Global.mapUrl.get("getAllNewsList.do"), data.size(),
							data.size() + 10, key), 1, handler, "String");
			}
		});
		adapter = new BaseRecyclerAdapter<NewsInfo>(data, R.layout.bulletin_child_item, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					final NewsInfo x = (NewsInfo) v.getTag();
					final Intent intent = new Intent(SeekNewsActivity.this, X5Browser.class);
					intent.putExtra("NativeHead", "1");
					intent.putExtra("medi", "新闻");
					intent.putExtra("weburl", x.getDetailUrl());
					startActivity(intent);
					// After opening, an unread item is marked read and its row repainted grey; +2
					// maps the list index to the adapter position.
					if (x.isNewflag()) {
						x.setNewflag(false);
						adapter.notifyItemChanged(data.indexOf(x) + 2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, null) {

			@Override
			public void convert(BaseRecyclerHolder holder, NewsInfo item) {
				TextView title = (TextView) holder.getView(R.id.tito);
				TextView time = (TextView) holder.getView(R.id.time);
				title.setText(item.getTitle());
				if (item.isNewflag()) {
					title.setTextColor(Color.BLACK);
				} else {
					title.setTextColor(Color.GRAY);
				}
				time.setText(item.getSendtime());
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
			// An empty box clears the results and the saved key without sending a request.
			if (StringUtil.isNull(s)) {
				key = "";
				data.clear();
				adapter.notifyDataSetChanged();
				return;
			}
			showProgress(this, "加载中..", false);
			// a new search replaces the current results
			if (flag != null)
				app.NetRequest(
						String.format(Global.mapUrl.get("getCommonList.do"), flag, 0, 10, s), 2,
						handler, "String");
			else
				app.NetRequest(String.format(Global.mapUrl.get("getAllNewsList.do"), 0, 10, s), 2,
						handler, "String");
			// The key is recorded after the request is sent; load more reads it to fetch further
			// pages of this same search.
			key = s;
			break;
		default:
			break;
		}
	}
}
