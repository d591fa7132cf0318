/*
 * Turns a list of Colleagues into rows with a head picture, name, post and action icons for
 * LianXiRenActivity. getView fills new or recycled rows, decides which icons show and tags them
 * with the values the activity's onClick reads. It then loads the head picture in the background.
 * setAll swaps in a new list, such as search results.
 */
package root_menu.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.Colleagues;

import com.fn.FNApplication;
import com.newfn.R;

import constant.Global;

import java.util.List;

import tools.StringUtil;

public class LianXiRenAdapter extends BaseAdapter {
	Context context;
	List<Colleagues> data;

	public LianXiRenAdapter(List<Colleagues> data, Context context) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Children are fetched by index, so the order in lianxiren_item must stay picture, message,
	 * phone, name, post. The first row gets its own background.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout layout;
		if (convertView == null) {
			layout = (RelativeLayout) View.inflate(parent.getContext(),
					R.layout.lianxiren_item, null);
		} else {
			layout = (RelativeLayout) convertView;
		}
		if (position == 0) {
			layout.setBackgroundResource(R.drawable.selector_t);
		} else {
			layout.setBackgroundResource(R.drawable.selector_q);
		}
		final ImageView head_img = (ImageView) layout.getChildAt(0);
		ImageView message = (ImageView) layout.getChildAt(1);
		ImageView phone = (ImageView) layout.getChildAt(2);
		TextView name = (TextView) layout.getChildAt(3);
		TextView zhiwu = (TextView) layout.getChildAt(4);

		Colleagues mContent = data.get(position);
		// Every branch sets both icons' visibility, so a recycled row never keeps the previous
		// person's icons. With no IM id, or the signed-in user's own code, both are hidden. A
		// friend flag of "N" shows only the add icon, tagged with the whole Colleagues. Anything
		// else, null included, shows both icons, with the usercode on message and "name,mobile" on
		// phone.
		if(StringUtil.isNull(mContent.getImid()) || mContent.getImid().equals(Global.userInfo.getUsercode())) {
			phone.setVisibility(View.GONE);
			message.setVisibility(View.GONE);
		} else {
			if("N".equals(mContent.getIsFriend())) {
				phone.setVisibility(View.GONE);
				message.setVisibility(View.VISIBLE);
				message.setImageResource(R.drawable.selector_add);
				message.setTag(mContent);
			} else {
				message.setVisibility(View.VISIBLE);
				phone.setVisibility(View.VISIBLE);
				message.setImageResource(R.drawable.selector_message);
				phone.setTag(mContent.getName() + "," + mContent.getMobile());
				message.setTag(mContent.getUsercode());
			}
		}
		zhiwu.setText(mContent.getGangwei());
		name.setText(mContent.getName());

		// The placeholder is set first because a recycled row would otherwise keep the previous
		// person's picture until the download ends; the url tag keeps a late download off a row that
		// now shows someone else.
		head_img.setImageResource(R.drawable.women);
		final String ts = mContent.getuHeadImg();
		head_img.setTag(ts);
		if(!StringUtil.isNull(ts))
		FNApplication.loaderimg.downloadImage(ts,
				0, new Handler() {
					public void handleMessage(android.os.Message msg) {
						Bitmap bitmap = (Bitmap) msg.obj;
						if (bitmap != null && ts.equals(head_img.getTag())) {
							head_img
									.setImageBitmap(FNApplication.getContext()
											.getcircleBitmap(bitmap));
						}
					};
				});
		return layout;
	}

	/**
	 * Keeps the given list itself, not a copy, then redraws.
	 */
	public void setAll(List<Colleagues> newData) {
		this.data = newData;
		notifyDataSetChanged();
	}
}
