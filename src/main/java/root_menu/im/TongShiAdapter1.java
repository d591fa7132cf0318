/*
 * Same collapsible tree list as TongShiAdapter, for OverallBean nodes labelled by short name. The
 * constructor walks the tree depth first into allsCache, can drop the root, marks the root
 * expanded and copies every node whose isShown holds into alls. Unlike TongShiAdapter, nodes are
 * not filtered by parent, so the root remains a candidate row unless isFirst removed it.
 * filterOverallBean flips one node's expanded flag and rebuilds alls the same way; there is no
 * setData, so a new tree needs a new adapter.
 */
package root_menu.im;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bean.OverallBean;

import com.fn.FNApplication;
import com.newfn.R;

import java.util.ArrayList;
import java.util.List;

import root_menu.view.DrawableTextView;

public class TongShiAdapter1 extends BaseAdapter {
	private Context con;
	private List<OverallBean> allsCache = new ArrayList<OverallBean>();
	private List<OverallBean> alls = new ArrayList<OverallBean>(); // 通识已经折叠好的list

	FNApplication app = FNApplication.getContext();

	public TongShiAdapter1(Context context, OverallBean rootOverallBean,
			boolean isFirst) {
		this.con = context;
		addOverallBean(rootOverallBean);
		// Pre-order puts the root at index 0, so remove(0) drops exactly the root and keeps all
		// its descendants.
		if (isFirst) {// 是第一次进来
			allsCache.remove(0);// 去除第一项
		}
		// Set before the isShown pass below, so that pass already sees the root as expanded.
		rootOverallBean.setExpanded(true);
		for (OverallBean x : allsCache) {
			if (x.isShown()) {
				alls.add(x);
			}
		}
	}

	private void addOverallBean(OverallBean node) {
		// 把一个节点上的所有的内容先放到cache中
		allsCache.add(node);
		if (!node.isLeaf())
			for (OverallBean n : node.getChildren()) {
				addOverallBean(n);
			}
	}

	/**
	 * position indexes the visible rows; the rebuild scans the whole cache, including the root if
	 * it was kept.
	 */
	public void filterOverallBean(int position) {
		OverallBean n = alls.get(position);
		if (!n.isLeaf()) {
			n.setExpanded(!n.isExpanded());
			// 先清空原来的内容
			alls.clear();
			for (OverallBean x : allsCache) {
				if (x.isShown()) {
					alls.add(x);
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return alls.size();
	}

	@Override
	public Object getItem(int position) {
		return alls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final OverallBean n = alls.get(position);
		final Overall v;
		if (view == null) {
			v = new Overall(con);
		} else {
			v = (Overall) view;
		}
		if (n.getLevel() > 1) {
			Drawable bd = con.getResources().getDrawable(R.drawable.next);
			v.tito.setCompoundDrawables(bd, null, null, null);
		} else {
			v.tito.setCompoundDrawables(null, null, null, null);
		}
		// The first visible row gets the head selector and every other row the second-level one.
		if (position == 0) {
			v.bg.setBackgroundResource(R.drawable.selector_head);
		} else {
			v.bg.setBackgroundResource(R.drawable.selector_second);
		}
		v.tito.setText(n.getShortname());
		if (n.isLeaf()) {
			v.btn.setImageDrawable(con.getResources().getDrawable(
					R.drawable.jinru));
			v.btn.setClickable(false);
			v.tito.setTextColor(Color.BLACK);
		} else {
			v.btn.setClickable(true);
			if (n.isExpanded()) {
				v.tito.setTextColor(con.getResources().getColor(
						R.color.main_color));
				v.btn.setImageResource(R.drawable.parent2);
			} else {
				v.tito.setTextColor(Color.BLACK);
				v.btn.setImageResource(R.drawable.parent1);
			}
			// Captures the row so the click handler can recolour its title; inside onClick the
			// name v means the clicked button, not the row.
			final Overall overall = v;
			v.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterOverallBean(position);
					if (n.isExpanded()) {
						((ImageView) v)
								.setImageResource(R.drawable.parent2);
						overall.tito
								.setTextColor(con.getResources().getColor(
										R.color.main_color));
					} else {
						((ImageView) v)
								.setImageResource(R.drawable.parent1);
						overall.tito.setTextColor(0xFF323232);
					}
				}
			});
		}
		// Left padding is (level + 1) * dip2px(10), so a level 1 node gets 2 * dip2px(10).
		v.tito.setPadding((n.getLevel() + 1) * app.dip2px(10), 0, 0, 0);
		// Each level past 1 darkens the row by 0x111111: level 2 gives 0xFFEEEEEE.
		v.setBackgroundColor(0xFFFFFFFF - 0x111111 * (n.getLevel() - 1));
		return v;
	}

	/**
	 * Public row view inflating the same tong_shi_item layout as TongShiItem.
	 */
	public class Overall extends LinearLayout {
		View bg;

		public DrawableTextView tito;
		public ImageView btn;

		public Overall(Context context) {
			super(context);
			View.inflate(context, R.layout.tong_shi_item, this);
			bg = findViewById(R.id.bg);
			tito = (DrawableTextView) findViewById(R.id.tito);
			btn = (ImageView) findViewById(R.id.btn);
		}
	}

}
