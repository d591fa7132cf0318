/*
 * Shows a department tree as a flat, collapsible list whose rows show each department's name and
 * head count. The constructor and setData walk the tree depth first into allsCache, which keeps
 * every node, and into alls, which keeps every node that has a parent. Tapping the arrow of a
 * non-leaf row calls filterDeptInfo, which flips that node's expanded flag, rebuilds alls from
 * allsCache using each node's isShown result, and refreshes the list. getView styles each row by
 * its level, so depth shows as indent and shade.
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

import bean.DeptInfo;

import com.fn.FNApplication;
import com.newfn.R;

import java.util.ArrayList;
import java.util.List;

import root_menu.view.DrawableTextView;

public class TongShiAdapter extends BaseAdapter {
	private Context con;
	/**
	 * Full pre-order copy of the tree; filterDeptInfo rebuilds the visible rows only from here, so
	 * it must stay filled while alls is in use.
	 */
	private List<DeptInfo> allsCache = new ArrayList<DeptInfo>();
	private List<DeptInfo> alls = new ArrayList<DeptInfo>(); // 通识已经折叠好的list

	FNApplication app = FNApplication.getContext();

	public TongShiAdapter(Context context, DeptInfo rootDeptInfo) {
		this.con = context;
		addDeptInfo(rootDeptInfo);
	}

	/**
	 * Both lists are cleared first, or the new tree would be appended to the old rows; this method
	 * does not call notifyDataSetChanged itself.
	 */
	public void setData(DeptInfo rootDeptInfo) {
		allsCache.clear();
		alls.clear();
		addDeptInfo(rootDeptInfo);
	}

	/**
	 * Recursive pre-order walk, so each node comes before its children and list order matches
	 * top-to-bottom tree order; a node without a parent, such as the root, never becomes a row.
	 */
	private void addDeptInfo(DeptInfo node) {
		// 把一个节点上的所有的内容先放到cache中
		if (node.getParent() != null) {
			alls.add(node);
		}
		allsCache.add(node);
		if (!node.isLeaf())
			for (DeptInfo n : node.getChildren()) {
				addDeptInfo(n);
			}
	}

	/**
	 * position indexes the currently visible rows, not the cache; taps on leaf rows change
	 * nothing.
	 */
	public void filterDeptInfo(int position) {
		DeptInfo n = alls.get(position);
		if (!n.isLeaf()) {
			n.setExpanded(!n.isExpanded());
			// 先清空原来的内容
			alls.clear();
			for (DeptInfo x : allsCache) {
				if ((x.getParent() != null && x.isShown())) {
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
		final DeptInfo n = alls.get(position);
		final TongShiItem v;
		if (view == null) {
			v = new TongShiItem(con);
		} else {
			v = (TongShiItem) view;
		}
		// The first visible row gets the head selector and every other row the second-level one.
		if (position == 0) {
			v.bg.setBackgroundResource(R.drawable.selector_head);
		} else {
			v.bg.setBackgroundResource(R.drawable.selector_second);
		}
		if (n.getLevel() > 1) {
			Drawable bd = con.getResources().getDrawable(R.drawable.next);
			v.tito.setCompoundDrawables(bd, null, null, null);
		} else {
			v.tito.setCompoundDrawables(null, null, null, null);
		}
		v.tito.setText(n.getName() + "(" + n.getPsnQty() + ")");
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
			final TongShiItem item = v;
			v.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles and rebuilds the rows first, so n.isExpanded below already holds the
					// new state; the icon and colour are then set on this row at once, with
					// 0xFF323232 for collapsed rather than the pure black used when binding.
					filterDeptInfo(position);
					if (n.isExpanded()) {
						((ImageView) v)
								.setImageResource(R.drawable.parent2);
						item.tito
								.setTextColor(con.getResources().getColor(
										R.color.main_color));
					} else {
						((ImageView) v)
								.setImageResource(R.drawable.parent1);
						item.tito.setTextColor(0xFF323232);
					}
				}
			});
		}
		// Indent grows with depth: a level 2 node gets 3 * dip2px(10) pixels of left padding.
		v.tito.setPadding((n.getLevel() + 1) * app.dip2px(10), 0, 0, 0);
		// Shade darkens by 0x111111 per level past 1: level 1 stays 0xFFFFFFFF, level 2 is
		// 0xFFEEEEEE and level 3 is 0xFFDDDDDD.
		v.setBackgroundColor(0xFFFFFFFF - 0x111111 * (n.getLevel() - 1));
		return v;
	}

	/**
	 * Row view built from tong_shi_item; getView reuses a row only by casting convertView, so the
	 * list must hold no other row type.
	 */
	class TongShiItem extends LinearLayout {
		View bg;
		public DrawableTextView tito;
		public ImageView btn;

		public TongShiItem(Context context) {
			super(context);
			View.inflate(context, R.layout.tong_shi_item, this);
			bg = findViewById(R.id.bg);
			tito = (DrawableTextView) findViewById(R.id.tito);
			btn = (ImageView) findViewById(R.id.btn);
		}
	}

}
