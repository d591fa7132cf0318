/*
 * Searches staff by name and lists the matches page by page, opening a person's detail page in
 * X5Browser on tap. The search button in onClick fills the "[1]" slot of the searchPerson.do URL
 * template with the typed name, resets pageIndex to 1 and calls getNetData. Scrolling to the end
 * raises pageIndex and calls getNetData again with the same saved Url. getNetData fills the "[2]"
 * slot with the page number, and its Handler parses the reply into data, the list the adapter
 * shares, replacing it on page 1 and appending on later pages while the hint shows the match
 * count.
 */
package app.namelist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.namelist.NameListBean.NameListCell;

import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.jcodecraeer.xrecyclerview.BaseRecyclerAdapter;
import com.jcodecraeer.xrecyclerview.BaseRecyclerHolder;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

import tools.StringUtil;

import web.Browser.X5Browser;

public class NameList extends BarterActivity {
	XRecyclerView xListView;
	private BaseRecyclerAdapter adapter;
	List<NameListCell> data;
	/**
	 * 1-based page number written into the "[2]" slot; a new search sets it to 1 and each
	 * load-more raises it by one before requesting.
	 */
	int pageIndex = 1;

	private EditText key;
	/**
	 * URL is the template with both slots open; Url is that template with the name filled in, kept
	 * so later pages reuse the same search, and it stays null until the first search.
	 */
	String Url, URL;
	TextView hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is set before super.onCreate, so the views already exist when the base
		// class's onCreate runs.
		setContentView(R.layout.name_list);
		super.onCreate(savedInstanceState);
		data = new ArrayList<NameListCell>();
		URL = Global.mapUrl.get("searchPerson.do");
		hint = (TextView) findViewById(R.id.hint);
		((TextView) findViewById(R.id.medi)).setText("员工简历");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48.0F), app.dip2px(20.0F));
		left.setCompoundDrawables(img, null, null, null);
		key = (EditText) findViewById(R.id.key);
		key.setHint("输入姓名搜索");

		xListView = (XRecyclerView) findViewById(R.id.xListView);
		// A 1dp grey strip added as a header line above the results.
		View headView = new View(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, app.dip2px(1.0F));
		headView.setLayoutParams(lp);
		headView.setBackgroundColor(0xFFDDDDDD);
		xListView.addHeaderView(headView);
		xListView.setEmptyView(findViewById(R.id.hint_view));
		LinearLayoutManager Linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		xListView.setHasFixedSize(true);
		xListView.setLayoutManager(Linear);
		// Pull-to-refresh is off, so only load-more at the bottom sends further requests.
		xListView.setPullRefreshEnabled(false);
		xListView.setLoadingMoreProgressStyle(7);
		xListView.setLoadingListener(new XRecyclerView.LoadingListener() {
			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// The page is raised before the request; with no search yet Url is null, and
				// getNetData only closes the footer.
				pageIndex++;
				getNetData(Url);
			}
		});
		adapter = new BaseRecyclerAdapter<NameListCell>(data, R.layout.bulletin_child_item, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					NameListCell x = (NameListCell) v.getTag();
					Intent inte = new Intent(NameList.this, X5Browser.class);
					inte.putExtra("medi", x.personname);
					// The detail.html template is formatted with the person's pk_psndoc to build
					// the page address.
					inte.putExtra("weburl", String.format(Global.mapUrl.get("detail.html"), x.pk_psndoc));
					inte.putExtra("NativeHead", "1");
					inte.putExtra("zoom", true);
					startActivity(inte);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, null) {
			@Override
			public void convert(BaseRecyclerHolder holder, NameListCell item) {
				TextView tito = (TextView) holder.getView(R.id.tito);
				TextView time = (TextView) holder.getView(R.id.time);
				tito.setText(item.personname);
				time.setText(item.deptname);
				// The item is stored as the row's tag so the click listener above can read it
				// back.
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
			String s = key.getText().toString();
			// An empty box clears the results and hides the count without sending any request.
			if (StringUtil.isNull(s)) {
				hint.setVisibility(View.GONE);
				data.clear();
				adapter.notifyDataSetChanged();
				return;
			}
			showProgress(this, "加载中..", true);
			pageIndex = 1;
			// Only the name slot is filled here, e.g. "...[1]...[2]..." becomes
			// "...wang...[2]...", leaving the page slot for getNetData to fill on each request.
			Url = URL.replace("[1]", s);
			getNetData(Url);
			break;
		default:
			break;
		}
	}

	void getNetData(String url) {
		// No search has been made yet, so the footer spinner and any progress dialog are closed
		// instead of requesting.
		if (url == null) {
			xListView.loadMoreComplete();
			if (mDialog != null && mDialog.isShowing())
				mDialog.cancel();
			return;
		}
		app.NetRequest(url.replace("[2]", pageIndex + ""), 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// msg.obj is turned into text first; a null obj becomes "null", which Gson
					// parses to null, so only the finally block runs.
					WrapNameListBean x = new Gson().fromJson(msg.obj + "", WrapNameListBean.class);
					// The code is compared as text, so the check works whether getCode returns a
					// number or a string.
					if (x != null && "200".equals(x.getCode() + "")) {
						List<NameListCell> dat = x.getData().getRows();
						// && binds tighter than ||: a null row list, or an empty first page, shows
						// zero matches, while an empty later page goes to the else branch, updates
						// the total and inserts nothing.
						if (dat == null || dat.size() == 0 && pageIndex == 1) {
							hint.setText("当前有0条匹配");
							hint.setVisibility(View.VISIBLE);
							data.clear();
							adapter.notifyDataSetChanged();
						} else {
							hint.setText("当前有" + x.getData().getTotal() + "条匹配");
							hint.setVisibility(View.VISIBLE);
							if (pageIndex == 1) {
								data.clear();
								adapter.notifyDataSetChanged();
							}
							// New rows go after the existing ones, shifted by 2 for the rows the
							// list keeps ahead of the data, the header line among them; with 20
							// rows and 20 more, positions 22 to 41 are announced.
							int i = data.size();
							data.addAll(dat);
							adapter.notifyItemRangeInserted(i + 2, dat.size());
						}
					} else if (x != null) {
						Toast.makeText(NameList.this, "取花名册失败" + x.getMsg(), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(NameList.this, "花名册返回异常：", Toast.LENGTH_SHORT).show();
				} finally {
					// Runs on success, error code and parse failure alike, so the footer and the
					// progress dialog are closed on every path.
					xListView.loadMoreComplete();
					cancelProgress();
				}

			};
		}, "String");
	}
}
