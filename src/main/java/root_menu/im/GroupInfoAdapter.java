/*
 * Feeds the group screen's four-column member grid. The constructor copies the given members and
 * appends marker cells: always an invite cell, and a remove cell when the current user owns the
 * group. Each cell is a DrawableTextView that shows a name with an image above it; member avatars
 * load asynchronously and are applied only if the holder still shows that member. One shared click
 * listener reads the cell map from the view's tag. It opens the invite or remove screen with
 * request code 4, or opens a member's profile built from the current user's data, a known friend,
 * or a server lookup.
 */
package root_menu.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import bean.Colleagues;
import bean.Group;

import com.ralvevan.im.bean.Friend;
import com.fn.FNApplication;
import com.fn.YDialog;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

import root_menu.view.DrawableTextView;

import tools.StringUtil;

public class GroupInfoAdapter extends RecyclerView.Adapter<GroupInfoAdapter.ViewHolder> {
FNApplication app = FNApplication.getContext();
	List<LinkedTreeMap<String, Object>> groupdata;
	Group group;
	public GroupInfoAdapter(Group group,List<LinkedTreeMap<String, Object>> groupdata,boolean isGroupMain) {
		super();
		this.group= group;
		// Copying into a new list keeps the marker cells out of the caller's list, which may be
		// GroupInfoActivity.alldata or a subList view of it.
		this.groupdata = new ArrayList<>();
		this.groupdata.addAll(groupdata);
		// "jia0" is the invite cell, "jia1" the remove-member cell (group owner only)
		LinkedTreeMap<String, Object> jia = new LinkedTreeMap<>();
		jia.put("uHeadImg", "jia0");
		this.groupdata.add(jia);
		if(isGroupMain){
			LinkedTreeMap<String, Object> jian = new LinkedTreeMap<>();
			jian.put("uHeadImg", "jia1");
			this.groupdata.add(jian);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Cells are built in code rather than inflated: each has a 50 by 50 dip top image, 10 dip
		// top padding and a press selector.
		DrawableTextView child = new DrawableTextView(parent.getContext());
		child.setGravity(Gravity.CENTER_HORIZONTAL);	
		child.setPadding(0, app.dip2px(10), 0, 0);
		child.setmTopHeight(app.dip2px(50));
		child.setmTopWith(app.dip2px(50));
		child.setBackgroundResource(R.drawable.selector_hui_wu);
		return new ViewHolder(child);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final LinkedTreeMap<String, Object> cell = groupdata.get(position);
		// The tag links the view to its cell map; the click listener and the avatar callback both
		// rely on it.
		holder.name.setTag(cell);
		if("jia0".equals(cell.get("uHeadImg"))){
			holder.name.setText("");
			Drawable img = holder.name.getContext().getResources().getDrawable(R.drawable.jia0);
			holder.name.setCompoundDrawables(null, img, null, null);
		}else if ("jia1".equals(cell.get("uHeadImg"))) {
			holder.name.setText("");
			Drawable img = holder.name.getContext().getResources().getDrawable(R.drawable.jia1);
			holder.name.setCompoundDrawables(null, img, null, null);
		}else{
			holder.name.setText("" + cell.get("uName"));
			// The placeholder is set first so a recycled holder never keeps the previous member's
			// avatar while the new one loads.
			Drawable img = holder.name.getContext().getResources().getDrawable(R.drawable.women);
			holder.name.setCompoundDrawables(null, img, null, null);
			if(!StringUtil.isNull("" + cell.get("uHeadImg"))){
				FNApplication.loaderimg.downloadImage("" + cell.get("uHeadImg"), 0, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bitmap bitmap = (Bitmap) msg.obj;
						// The cell tag tells whether the holder still shows this member.
						if (bitmap != null && holder.name.getTag() == cell) {
							BitmapDrawable bm = new BitmapDrawable(app.getcircleBitmap(bitmap));			
							holder.name.setCompoundDrawables(null, bm, null, null);
						}
					}
				});
			}
		}
	}

	@Override
	public int getItemCount() {
		return groupdata.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public DrawableTextView name;

		public ViewHolder(DrawableTextView view) {
			super(view);
			this.name = view;
			name.setOnClickListener(OnClick);
		}
	}

	/**
	 * Marker cells are recognised by their "uHeadImg" value; an absent value becomes "null" and is
	 * handled like a member.
	 */
	View.OnClickListener OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinkedTreeMap<String, Object> cell = (LinkedTreeMap<String, Object>) v.getTag();
			switch ("" + cell.get("uHeadImg")) {
			case "jia0":
				Intent intents = new Intent(v.getContext(), GroupInviteActivity.class);
				intents.putExtra("Group", group);
				((Activity) v.getContext()).startActivityForResult(intents, 4);
				break;
			case "jia1":
				Intent i = new Intent(v.getContext(), GroupRemoveMemberActivity.class);
				i.putExtra("GroupID", group.getId());
				i.putExtra("Group", group);
				i.putExtra("GroupUserID", group.getUserId());
				((Activity) v.getContext()).startActivityForResult(i, 4);
				break;

			default:
				// Clicking your own cell builds the profile from the cell and Global.userInfo
				// without a request; Gson gives uSex as a Double, so 0.0 maps to "F" and 1.0 to
				// "M".
				if (Global.userInfo.getUsercode().equals(cell.get("id"))) {
					Colleagues colleague = new Colleagues();
					colleague.setUsercode("" + cell.get("id"));
					colleague.setSex(((Double) cell.get("uSex")).doubleValue() == 0 ? "F" : "M");
					colleague.setMobile("" + cell.get("mobile"));
					colleague.setName("" + cell.get("uName"));
					colleague.setuHeadImg("" + cell.get("uHeadImg"));
					try {
						colleague.setEmail(Global.userInfo.getEmail());
						colleague.setOrgname(Global.userInfo.getOrgname());
						colleague.setDeptname(Global.userInfo.getDeptname());
						colleague.setGangwei(Global.userInfo.getGangwei());
						colleague.setZhiwu(Global.userInfo.getZhiwu());
						colleague.setLargeAvatar(Global.userInfo.getLargeAvatar());
						colleague.setImid(Global.userInfo.getImid());
					} catch (Exception e) {
						e .printStackTrace();
					}
					Intent intent2 = new Intent(v.getContext(), FriendImgActivity.class);
					intent2.putExtra("Colleagues", colleague);
					((Activity) v.getContext()).startActivity(intent2);
					break;
				}
				// A member already in the friends list opens with that Friend object, and the
				// return skips the server lookup below.
				for (Friend f : Global.FriendsDataList) {
					if (f.getId().equals(cell.get("id"))) {
						Intent intent2 = new Intent(v.getContext(), FriendImgActivity.class);
						intent2.putExtra("Friend", f);
						((Activity) v.getContext()).startActivity(intent2);
						return;
					}
				}
				// Any other member is fetched by id; the wait dialog is closed as soon as a
				// response arrives, before parsing.
				final YDialog dialog = new YDialog(v.getContext());
				dialog.setHint("获取群成员信息中..");
				dialog.show();
				String url = String.format(Global.mapUrl.get("queryUserInfo.do0"), cell.get("id"));
				app.NetRequest(url, 0, new Handler() {
					public void handleMessage(android.os.Message msg) {
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
						try {
							// Only the first entry of the response's "data" list is used; an empty
							// list, missing data or a bad response ends in the failure toast.
							LinkedTreeMap<String, Object> cell = ((List<LinkedTreeMap<String, Object>>) new Gson()
									.fromJson("" + msg.obj, LinkedTreeMap.class).get("data")).get(0);
							Colleagues colleague = new Colleagues();
							colleague.setUsercode("" + cell.get("usercode"));
							colleague.setSex("" + cell.get("sex"));
							colleague.setMobile("" + cell.get("mobile"));
							colleague.setName("" + cell.get("name"));
							colleague.setuHeadImg("" + cell.get("uHeadImg"));
							colleague.setEmail("" + cell.get("email"));
							colleague.setOrgname("" + cell.get("orgname"));
							colleague.setDeptname("" + cell.get("deptname"));
							colleague.setGangwei("" + cell.get("gangwei"));
							colleague.setZhiwu("" + cell.get("zhiwu"));
							colleague.setLargeAvatar("" + cell.get("largeAvatar"));
							colleague.setImid("" + cell.get("imid"));
							colleague.setIsSeeContacts(""+cell.get("isSeeContacts"));
							Intent intent = new Intent(v.getContext(), FriendImgActivity.class);
							intent.putExtra("Colleagues", colleague);
							((Activity) v.getContext()).startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(v.getContext(), "获取群成员信息失败", Toast.LENGTH_SHORT).show();
						}
					};
				}, "String");
				break;
			}
		}

	};
}
