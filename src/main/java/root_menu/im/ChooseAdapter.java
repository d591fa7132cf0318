package root_menu.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvevan.im.bean.Friend;
import com.fn.FNApplication;
import com.newfn.R;

import java.util.List;

import tools.StringUtil;

/**
 * Friend picker rows: avatar, tick box (child 1 of the row, toggled by the screen) and name. The
 * tick of each row is restored from its Friend's isChecked().
 */
public class ChooseAdapter extends BaseAdapter {
	Context context;
	List<Friend> list;

	public ChooseAdapter(Context context, List<Friend> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Shows another list, e.g. the rows matching a search.
	 */
	public void updateListView(List<Friend> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Friend getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout layout = (RelativeLayout) convertView;
		if (layout == null) {
			layout = (RelativeLayout) View.inflate(context, R.layout.choose_item, null);
		}
		Friend friend = list.get(position);
		final ImageView head_img = (ImageView) layout.findViewById(R.id.image);
		CheckBox item_cb = (CheckBox) layout.getChildAt(1);
		TextView name = (TextView) layout.findViewById(R.id.name);
		name.setText(friend.getuName());
		item_cb.setOnCheckedChangeListener(null);
		item_cb.setEnabled(true);
		item_cb.setChecked(friend.isChecked());
		// The url tag keeps a late download from landing on a row that now shows someone else.
		final String url = friend.getuHeadImg();
		head_img.setTag(url);
		head_img.setImageResource(R.drawable.women);
		if (!StringUtil.isNull(url)) {
			FNApplication.loaderimg.downloadImage(url, 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null && url.equals(head_img.getTag())) {
						head_img.setImageBitmap(FNApplication.getContext().getcircleBitmap(bitmap));
					}
				}
			});
		}
		return layout;
	}
}
