/*
 * Searches people by name or phone number and shows the matches in a paged list. A tap on the
 * search control fills the configured URL template, and getNetData sends the request. Its response
 * handler appends each page to data, which the adapter shares, and updates the match-count hint.
 * Scrolling to the end raises pageIndex and calls getNetData again with the same Url, so Url and
 * pageIndex together hold the current search. Tapping a row opens FriendImgActivity with that
 * row's Colleagues.
 */
package app.galtador;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Colleagues;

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

import root_menu.im.FriendImgActivity;
import root_menu.view.ClearEditText;

import tools.StringUtil;

public class GaltaDorActivity extends BarterActivity {
	
	String URL;
	
	/**
	 * Stays null until the first search. A load-more before then reaches getNetData with null,
	 * which only closes the dialog and ends the loading state.
	 */
	String Url;//最终的URL
	
	private BaseRecyclerAdapter adapter;
	List<Colleagues> data;// 创建集合接收数据
	TextView hint;
	private ClearEditText key;
	XRecyclerView xListView;
	/**
	 * The 1-based page number put into the request. It is reset to 1 for each new search and
	 * raised before each load-more.
	 */
	int pageIndex = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.name_list);
		super.onCreate(savedInstanceState);
		data = new ArrayList<Colleagues>();
		URL = Global.mapUrl.get("queryPsn.do");
		hint = (TextView) findViewById(R.id.hint);
		
		TextView medi = (TextView) findViewById(R.id.medi);
		medi.setText("搜索");
		
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		
		key = (ClearEditText) findViewById(R.id.key);
		key.setHint("输入姓名或手机号搜索");
		
		xListView = (XRecyclerView) findViewById(R.id.xListView);
		/*********添加头部++++++++++++Start*************/
		View headView = new View(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				app.dip2px(1));
		headView.setLayoutParams(lp);
		headView.setBackgroundColor(0xffdddddd);
		xListView.addHeaderView(headView);
		/*********添加头部++++++++++++End*************/
		xListView.setEmptyView(findViewById(R.id.hint_view));
		LinearLayoutManager Linear = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		xListView.setHasFixedSize(true);
		xListView.setLayoutManager(Linear);
		// Only load-more paging is used, so onRefresh below is left empty.
		xListView.setPullRefreshEnabled(false);
		xListView
		.setLoadingMoreProgressStyle(7);
		xListView.setLoadingListener(new XRecyclerView.LoadingListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				pageIndex++;
				getNetData(Url);
			}
		});

		adapter = new BaseRecyclerAdapter<Colleagues>(data,R.layout.seek_item,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// convert sets each row's tag to the Colleagues it binds, so the clicked row
					// carries its own data.
					Colleagues x=(Colleagues) v.getTag();
					Intent intent = new Intent(GaltaDorActivity.this,FriendImgActivity.class);
					intent.putExtra("Colleagues", x);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, null) {

			@Override
			public void convert(BaseRecyclerHolder holder, Colleagues item) {
				final ImageView headImg = (ImageView) holder.getView(R.id.headImg);
				TextView name = (TextView) holder.getView(R.id.name);
				TextView orgshortname = (TextView) holder.getView(R.id.orgshortname);

				name.setText(item.getName());
				orgshortname.setText(item.getOrgshortname());
				// The default picture is set on every bind, so a reused row does not keep the
				// previous person's photo while the download runs.
				headImg.setImageResource(R.drawable.women);
				if(item.getuHeadImg()!=null){
					FNApplication.loaderimg.downloadImage(item.getuHeadImg(), 0,
							new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Bitmap bitmap = (Bitmap) msg.obj;
							if (bitmap != null) {
								headImg.setImageBitmap(app.getcircleBitmap(bitmap));
							}
						}
					});
				}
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
			String s=key.getText().toString();
			// An empty query clears the list and hides the hint without sending a request.
			if(StringUtil.isNull(s)){
				hint.setVisibility(View.GONE);
				data.clear();
				adapter.notifyDataSetChanged();
				return;
			}
			showProgress(this, "加载中..", true);
			pageIndex = 1;
			data.clear();
			adapter.notifyDataSetChanged();
			// The template marks the search text with [1] and the page with [2]. getNetData fills
			// [2] on each request, so load-more can reuse Url.
			Url=URL.replace("[1]", s);
			getNetData(Url);
			break;

		default:
			break;
		}
	}
	
	void getNetData(String url){
		if(url==null){
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.cancel();
			}
			xListView.loadMoreComplete();
			return;
		}
		app.NetRequest(url
				.replace("[2]", "" + pageIndex),
				0,
				new Handler() {
					@Override
					public void handleMessage(
							Message msg) {
						try {
							Gson gson = new Gson();
							WrapGaltaDorBean x = gson
									.fromJson(
											""+ msg.obj,
											WrapGaltaDorBean.class);
							// getCode is turned into a string, so a numeric or a string code of
							// 200 both count as success. A null x throws here and ends in the
							// catch branch.
							if("200".equals(""+x.getCode())){
								List<Colleagues> dat=x.getData().getRows();
								if(dat!=null&&dat.size()>0){
									hint.setText("当前有"+x.getData().getTotal()+"条匹配");
									hint.setVisibility(View.VISIBLE);
									
									// k is the index of the first new row in data. The +2 moves
									// past the list positions ahead of the data, which include the
									// 1 px header added in onCreate, so only the new rows are
									// announced.
									int k=data.size();
									data.addAll(dat);
									adapter.notifyItemRangeInserted(k+2,dat.size());
									
								}else{
									// An empty first page means there are no matches, so the hint
									// reports zero. An empty later page only means the end was
									// reached, and the list is left as it is.
									if(pageIndex==1){
										hint.setText("当前有0条匹配");
										hint.setVisibility(View.VISIBLE);
										data.clear();
										adapter.notifyDataSetChanged();
									}
								}
							}else{
								if(x!=null){
									Toast.makeText(GaltaDorActivity.this,
											"企业找人获取失败"+x.getMsg(),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							Toast.makeText(GaltaDorActivity.this,
									"企业找人返回异常",
									Toast.LENGTH_SHORT).show();
						} finally {
							// Runs on success, failure and exceptions alike, so the load-more
							// footer and the progress dialog are always released.
							xListView.loadMoreComplete();
							cancelProgress();
						}
					}
				},"String");
	}

}
