package root_menu.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.ralvevan.im.bean.Friend;

import constant.Global;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Picker of friends to invite into a group. It starts with the friends who are not in members
 * (the group's comma-separated ids). Ticks are kept by friend id, so they survive searching; a
 * friend already in the group shows ticked and cannot be ticked off.
 */
public class InviteAdapter extends ChooseAdapter {
	String members;
	Set<String> checkedIds = new HashSet<String>();

	public InviteAdapter(Context context, String members) {
		super(context, new ArrayList<Friend>());
		this.members = members;
		for (Friend f : Global.FriendsDataList) {
			if (!("," + members + ",").contains("," + f.getId() + ",")) {
				list.add(f);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final Friend friend = getItem(position);
		CheckBox item_cb = (CheckBox) ((RelativeLayout) view).getChildAt(1);
		if (("," + members + ",").contains("," + friend.getId() + ",")) {
			item_cb.setChecked(true);
			item_cb.setEnabled(false);
		} else {
			item_cb.setChecked(checkedIds.contains(friend.getId()));
			item_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						checkedIds.add(friend.getId());
					} else {
						checkedIds.remove(friend.getId());
					}
				}
			});
		}
		return view;
	}
}
