/*
 * Shows a news list, or the list of another category chosen by the flag extra, beneath an image
 * carousel header, and opens each item in X5Browser. Every request goes through app.NetRequest
 * with the reply delivered to mHandler. What 1 replaces data, and it is used for the first load,
 * for pull-to-refresh and for the refresh forced in onRestart; what 2 appends a load-more page.
 * With no flag the news endpoints are used, while a flag is formatted into the getCommonList.do
 * and getCommonImgList.do templates. The adapter and mHandler share data, and tapping an unread
 * item marks it read and repaints its row.
 */
package app.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.news.WrapNewsInfo.NewsInfo;
import app.view.ImageViewPager;

import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.google.gson.Gson;
import com.jcodecraeer.xrecyclerview.BaseRecyclerAdapter;
import com.jcodecraeer.xrecyclerview.BaseRecyclerHolder;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

import web.Browser.X5Browser;

public class News extends BarterActivity {

	private BaseRecyclerAdapter Adapter;
	private XRecyclerView Listview;
	/**
	 * Category key from the launching Intent; null selects the plain news endpoints, and the value
	 * is passed on unchanged to SeekNewsActivity.
	 */
	String flag;
	ImageViewPager imgp;
	public List<NewsInfo> data = new ArrayList<NewsInfo>();
	/**
	 * Each reply first closes the progress dialog that was shown for the first load.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null && mDialog.isShowing())
				mDialog.cancel();
			switch (msg.what) {
			case 1:
				try {
					WrapNewsInfo wni = new Gson().fromJson((String) msg.obj, WrapNewsInfo.class);
					// The code is compared as text, so the check works for both number and string
					// codes.
					if ("200".equals(wni.getCode() + "")) {
						try {
							data.clear();
							data.addAll(wni.getData());
							Adapter.notifyDataSetChanged();
						} catch (Exception e) {
							Log.e("Z", "刷新异常：" + msg.obj);
						}
					} else {
						Toast.makeText(News.this, "获取新闻列表失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(News.this, "获取新闻列表失败", Toast.LENGTH_SHORT).show();
				} finally {
					// Ends the pull-to-refresh spinner whether the reply succeeded or failed.
					Listview.refreshComplete();
				}
				break;
			case 2:
				try {
					WrapNewsInfo wni = new Gson().fromJson((String) msg.obj, WrapNewsInfo.class);
					if ("200".equals(wni.getCode() + "")) {
						try {
							int i = data.size();
							data.addAll(wni.getData());
							// Positions are shifted by 2 for the rows ahead of the data, the
							// carousel header among them; with 10 rows and 10 more arriving,
							// positions 12 to 21 are announced.
							Adapter.notifyItemRangeInserted(i + 2, wni.getData().size());
						} catch (Exception e) {
							Log.e("Z", "刷新异常：" + msg.obj);
						}
					} else {
						Toast.makeText(News.this, "获取新闻列表失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(News.this, "获取新闻列表失败", Toast.LENGTH_SHORT).show();
				} finally {
					// Ends the load-more footer on every path of this case.
					Listview.loadMoreComplete();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.news);
		super.onCreate(savedInstanceState);
		flag = getIntent().getStringExtra("flag");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48.0F), app.dip2px(20.0F));
		left.setCompoundDrawables(img, null, null, null);

		Button right = (Button) findViewById(R.id.right);
		Drawable img0 = getResources().getDrawable(R.drawable.selector_news);
		img0.setBounds(0, 0, app.dip2px(48.0F), app.dip2px(20.0F));
		right.setCompoundDrawables(img0, null, null, null);
		TextView medi = (TextView) findViewById(R.id.medi);
		// Only this exact flag value changes the title; any other flag, or no flag, shows 新闻.
		if ("news_企业文化".equals(flag)) {
			medi.setText("企业文化");
		} else {
			medi.setText("新闻");
		}
		Listview = (XRecyclerView) findViewById(R.id.listView);

		Point point = new Point();
		Display m = getWindowManager().getDefaultDisplay();
		m.getSize(point);

		// The carousel takes its image list from an endpoint chosen by flag, in the same way as
		// the list below.
		imgp = new ImageViewPager(this, flag == null ? Global.mapUrl.get("getImgNewsList.do")
				: String.format(Global.mapUrl.get("getCommonImgList.do"), flag));
		// Width is the screen width and height is half of it, e.g. a 1080 px wide screen gives a
		// 540 px tall carousel.
		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(point.x, point.x / 2); // 根据屏幕大小
																				// 分配空间
		imgp.setLayoutParams(lp);
		Listview.addHeaderView(imgp);
		Listview.setEmptyView(findViewById(R.id.hint_view));
		LinearLayoutManager Linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		Listview.setHasFixedSize(true);
		Listview.setLayoutManager(Linear);
		Listview.setRefreshProgressStyle(22);
		Listview.setLoadingMoreProgressStyle(7);
		Listview.setArrowImageView(R.drawable.xlistview_arrow0);
		Listview.setLoadingListener(new XRecyclerView.LoadingListener() {
			@Override
			public void onRefresh() {
				// Refresh reloads as many items as are shown, at least the first ten. 20 rows asks for
				// 0 and 19; an empty list asks for 0 and 9.
				if (flag != null)
					app.NetRequest(
							String.format(Global.mapUrl.get("getCommonList.do"), flag, 0, Math.max(data.size(), 10) - 1, ""),
							1, mHandler, "String");
				else
					app.NetRequest(String.format(Global.mapUrl.get("getNewsList.do"), 0, Math.max(data.size(), 10) - 1), 1,
							mHandler, "String");
			}

			@Override
			public void onLoadMore() {
				// Load more asks for the next ten rows by index range and an empty keyword; with
				// 20 rows it requests 20 to 29, and the reply is answered as what 2 and appended.
				if (flag != null)
					app.NetRequest(String.format(Global.mapUrl.get("getCommonList.do"), flag, data.size(),
							data.size() + 9, ""), 2, mHandler, "String");
				else
					app.NetRequest(
							String.format(Global.mapUrl.get("getNewsList.do"), data.size(), data.size() + 9), 2,
							mHandler, "String");
			}
		});
		Adapter = new BaseRecyclerAdapter<NewsInfo>(data, R.layout.bulletin_child_item,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							final NewsInfo x = (NewsInfo) v.getTag();
							final Intent intent = new Intent(News.this, X5Browser.class);
							intent.putExtra("NativeHead", "1");
							if ("news_企业文化".equals(flag)) {
								intent.putExtra("medi", "企业文化");
							} else {
								intent.putExtra("medi", "新闻");
							}
							intent.putExtra("weburl", x.getDetailUrl());
							startActivity(intent);
							// Marking the item read after opening it lets convert repaint the
							// title grey; +2 maps the list index to the adapter position past the
							// rows ahead of the data.
							if (x.isNewflag()) {
								x.setNewflag(false);
								Adapter.notifyItemChanged(data.indexOf(x) + 2);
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
				// Unread items get a black title and read ones a grey title.
				if (item.isNewflag()) {
					title.setTextColor(Color.BLACK);
				} else {
					title.setTextColor(Color.GRAY);
				}
				time.setText(item.getSendtime());
				holder.itemView.setTag(item);
			}
		};
		Listview.setAdapter(Adapter);
		// 新打开 第一次起动 加载 开始
		showProgress(this, "数据加载中..", false);
		// The first load asks for rows 0 to 9 as what 1, so it goes through the same replace path
		// as a refresh.
		if (flag != null)
			app.NetRequest(String.format(Global.mapUrl.get("getCommonList.do"), flag, 0, 9, ""), 1, mHandler,
					"String");
		else
			app.NetRequest(String.format(Global.mapUrl.get("getNewsList.do"), 0, 9), 1, mHandler, "String");
		// 新打开 第一次起动 加载 结束
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			// The search screen receives the same flag, null included, so it searches the same
			// category.
			Intent intent = new Intent(News.this, SeekNewsActivity.class);
			intent.putExtra("flag",flag);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// setRefreshing(true) runs the onRefresh listener, so the shown range is reloaded each
		// time the screen comes back into view.
		Listview.setRefreshing(true);// 强制刷新 装载数据！！！
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the carousel's auto-advance on the application-wide FNApplication.handler.
		FNApplication.handler.removeCallbacks(imgp.turn);
	}
}
