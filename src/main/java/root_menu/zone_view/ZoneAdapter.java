/*
 * Adapter for a sectioned contact list with a pinned header, backed by a list of (title, items)
 * pairs. Each flat position is mapped to a section and an offset by walking the pairs and
 * subtracting each section's size, so getCount, getItem, getSectionForPosition and
 * getPositionForSection each make one pass over the sections. getView binds the contact row and
 * shows the section title only on that section's first row, while getPinnedHeaderState and
 * configurePinnedHeader drive the floating header from a position shifted back by one.
 */
package root_menu.zone_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvevan.im.bean.Friend;
import com.fn.FNApplication;
import com.newfn.R;

import java.util.List;

import tools.StringUtil;

public class ZoneAdapter extends BaseAdapter {

	public int layoutID = R.layout.addres_item;

	public Context context;

	/**
	 * Section titles with their rows; flat positions run through the sections in list order.
	 */
	protected List<Pair<String, List<Zone>>> all;

	public ZoneAdapter(List<Pair<String, List<Zone>>> all, Context context) {
		this.context = context;
		this.all = all;
	}

	/**
	 * Replaces the list and refreshes, so the position maths works on the new data from the next
	 * layout.
	 */
	public void setAll(List<Pair<String, List<Zone>>> all) {
		this.all = all;
		notifyDataSetChanged();
	}

	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	/**
	 * 根据第一个显示的item的位置决定当前head的状态
	 */
	public int getPinnedHeaderState(int position) {
		// The incoming position is treated as one ahead of the adapter's own, so position 0 gives
		// GONE.
		int realPosition = position - 1;
		if (realPosition < 0 || getCount() == 0) {
			return PINNED_HEADER_GONE;
		}
		final int section = getSectionForPosition(realPosition);
		final int nextSectionPosition = getPositionForSection(section + 1);
		// PUSHED_UP marks the last row of a section: with section sizes [3, 2], position 3 gives
		// realPosition 2, section 0 and next start 3, and 2 equals 3 - 1.
		if (nextSectionPosition != -1
				&& realPosition == nextSectionPosition - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView) header;
		lSectionHeader.setText(all
				.get(getSectionForPosition(position - 1)).first);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);

		// A title shows only on the first row of its section; with sizes [3, 2], that is rows 0
		// and 3.
		int section = getSectionForPosition(position);

		// For all views
		bindSectionHeader(res, position,
				getPositionForSection(section) == position);

		return res;
	}

	public View getAmazingView(final int position, View convertView,
			ViewGroup parent) {
		LinearLayout res = (LinearLayout) convertView;
		if (res == null) {
			res = (LinearLayout) View.inflate(context, layoutID, null);
		}
		// Child 1 of the row must be a RelativeLayout whose first four children are, in order,
		// avatar, message icon, phone icon and name, or these casts fail.
		RelativeLayout layout = (RelativeLayout) res.getChildAt(1);
		final ImageView head_img, message;
		ImageView phone;
		TextView name;
		head_img = (ImageView) layout.getChildAt(0);
		message = (ImageView) layout.getChildAt(1);
		phone = (ImageView) layout.getChildAt(2);
		name = (TextView) layout.getChildAt(3);

		// getItem returns a Zone, so each item must also be a Friend or this cast fails.
		Friend friend = (Friend) getItem(position);
		name.setText(friend.data1);
		// The phone tag packs name and mobile joined by a comma; the message tag carries data4.
		phone.setTag(friend.data1 + "," + friend.getMobile());
		message.setTag(friend.data4);
		// A placeholder is set before each download, so a recycled row doesn't keep the previous
		// contact's avatar; the url tag keeps a late download off a row that now shows someone else.
		head_img.setImageResource(R.drawable.women);
		final String imageUrl = friend.data0;
		head_img.setTag(imageUrl);
		if (!StringUtil.isNull(imageUrl)) {
			FNApplication.loaderimg.downloadImage(imageUrl, 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null && imageUrl.equals(head_img.getTag())) {
						head_img.setImageBitmap(FNApplication.getContext()
								.getcircleBitmap(bitmap));
					}
				}

			});
		}
		// The row's tag holds the contact, so anything reading the row gets it back.
		res.setTag(friend);
		return res;
	}

	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
		if (displaySectionHeader) {
			lSectionTitle.setVisibility(View.VISIBLE);
			lSectionTitle
					.setText(all.get(getSectionForPosition(position)).first);
		} else {
			lSectionTitle.setVisibility(View.GONE);
		}
	}

	@Override
	public int getCount() {
		int res = 0;
		for (Pair<String, List<Zone>> ap : all) {
			res += ap.second.size();
		}
		return res;
	}

	@Override
	public Zone getItem(int position) {
		// Subtracts each section's size until the position falls inside one: with sizes [3, 2],
		// position 4 becomes 1 after section 0 and returns item 1 of section 1; past the end gives
		// null.
		for (Pair<String, List<Zone>> ap : all) {
			if (ap.second.size() - position >= 1) {
				return ap.second.get(position);
			}
			position -= ap.second.size();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Clamps section into range first, so asking past the last section returns the last section's
	 * start, and -1 comes only when all is empty; with sizes [3, 2], section 1 returns 3.
	 */
	public int getPositionForSection(int section) {
		if (section < 0) {
			section = 0;
		}
		if (section >= all.size()) {
			section = all.size() - 1;
		}
		int c = 0;
		for (int i = 0; i < all.size(); i++) {
			if (section == i) {
				return c;
			}
			c += all.get(i).second.size();
		}
		return -1;
	}

	/**
	 * Same subtraction walk as getItem, returning the section index, or -1 past the last row.
	 */
	public int getSectionForPosition(int position) {

		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).second.size() - position >= 1) {
				return i;
			}
			position -= all.get(i).second.size();
		}
		return -1;
	}

	/**
	 * The pinned header is the first child of a freshly inflated row, so it looks like the per-row
	 * section title.
	 */
	public View getHeaderView() {
		return ((ViewGroup) View.inflate(context, layoutID, null))
				.getChildAt(0);
	}
}
