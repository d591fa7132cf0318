/*
 * Lets the user pick friends to add to the group passed in the intent as "Group", then sends all
 * of them to the server in one request. Tapping a row toggles its check box and keeps the member
 * list of friend ids in step. The search box refills the adapter from Global.FriendsDataList. The
 * right button turns the ids into a comma list and calls invite(), whose handler first takes the
 * invite reply and, on success, asks again for the user's groups and stores them in
 * Global.GroupDataList.
 */
package root_menu.im;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Group;

import com.ralvevan.comm.bean.BaseJsonBean;
import com.ralvevan.im.bean.Friend;
import com.ralvevan.im.bean.WrapGroup;
import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

import root_menu.view.ClearEditText;

import tools.CommonUtil;

public class GroupInviteActivity extends BarterActivity {
    /**
     * Ids of the friends currently ticked, in tap order and with no repeats; onClick turns this
     * list into members.
     */
    private ArrayList<String> member = new ArrayList<String>();
    /**
     * Ticked names as shown under the list; after a successful invite they also go into the group
     * notice text.
     */
    String nameString;
    /**
     * Comma-separated ids, built by onClick just before invite() reads them for the request URL.
     */
    String members;
    Group group;
    private ListView lv;
    private InviteAdapter mAdapter;

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.group_invite);
        super.onCreate(savedInstanceState);
        group = (Group) getIntent().getSerializableExtra("Group");
        // Without a Group extra the screen closes at once and nothing else in onCreate is set up.
        if(group==null){
            finish();
        }else{
            ((TextView)findViewById(R.id.medi)).setText("邀请好友");
            Button left = (Button) findViewById(R.id.left);
            Drawable img = getResources().getDrawable(R.drawable.selector_back);
            img.setBounds(0, 0, app.dip2px(48f), app.dip2px(20f));
            left.setCompoundDrawables(img, null, null, null);
            ((Button)findViewById(R.id.right)).setText("完成　");
            // Default result while the screen is open; only a successful invite replaces it with
            // RESULT_OK.
            setResult(1);
            lv = ((ListView) findViewById(R.id.list));
            // Every membership check here tests for the whole id in the group's comma-separated
            // getMembers() value.
            mAdapter = new InviteAdapter(this, group.getMembers());
            lv.setAdapter(mAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Friend friend = (Friend) parent.getAdapter().getItem(position);
                    // Tapping someone already in the group only shows a toast: the check box is
                    // left alone and member is not changed.
                    if (("," + group.getMembers() + ",").contains("," + friend.getId() + ",")){
                        Toast.makeText(GroupInviteActivity.this,"对方已经是群成员了，无需再邀请",Toast.LENGTH_SHORT).show();
                    }else {
                        // The row layout must be a RelativeLayout whose second child is the check
                        // box.
                        CheckBox item_cb = (CheckBox) ((RelativeLayout) view).getChildAt(1);
                        item_cb.toggle();
                        String friendId = friend.getId();
                        // Removing first, then adding back only when the box is checked, keeps
                        // each id in the list at most once whichever way the box flips.
                        member.remove(friendId);
                        if (item_cb.isChecked()) {
                            member.add(friendId);
                        }
                        nameString = getMemberNames();
                        ((TextView) findViewById(R.id.names)).setText(nameString);
                    }
                }
            });
            ((ClearEditText)findViewById(R.id.filter_search)).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                    try {
                        List<Friend> filterDateList = new ArrayList<Friend>();
                        // An empty search shows every friend not yet in the group. Typed text
                        // matches names across all friends, current members included, and tapping
                        // one of those rows gives the toast.
                        if (TextUtils.isEmpty(s)) {
                            for (Friend f:Global.FriendsDataList){
                                if (!("," + group.getMembers() + ",").contains("," + f.getId() + ",")){
                                    filterDateList.add(f);
                                }
                            }
                        } else {
                            for (Friend seek : Global.FriendsDataList) {
                                if (seek.getuName().contains(s)) {
                                    filterDateList.add(seek);
                                }
                            }
                        }
                        mAdapter.updateListView(filterDateList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

    }

    /**
     * Builds the label in Global.FriendsDataList order, not tap order, with each name followed by
     * '、'. For example, ticking B then A, with A listed first, gives "A、B、". Ticked ids with no
     * matching friend in that list are skipped.
     */
    public String getMemberNames(){
        StringBuilder sb = new StringBuilder();
        for(Friend f:Global.FriendsDataList){
            if (member.contains(f.getId())){
                sb.append(f.getuName());
                sb.append("、");
            }
        }
        return sb.toString();
    }
    public void onClick(View v) {
        if(v.getId()==R.id.left){
            finish();
        }else if(v.getId()==R.id.right){
            // List.toString gives "[id1, id2]". Stripping the spaces and the brackets leaves
            // "id1,id2", and an empty list "[]" leaves "", which just closes the screen.
            members =   member.toString().replace(" ","");
            members = members.substring(1,members.length()-1);
            if (TextUtils.isEmpty(members)){
                finish();
            }else {
                invite();
            }
        }
    }

    private void invite(){
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what 1 is the invite reply; what 0 is the group-list refresh that this same
                // handler starts on success.
                switch (msg.what) {
                    case 0:
                        try {
                            String str = (String) msg.obj;
                            WrapGroup wg = new Gson().fromJson(str, WrapGroup.class);
                            // The code is compared in its string form, so the reply counts as
                            // success only when it reads exactly 200.
                            if ("200".equals("" + wg.getCode())) {
                                Global.GroupDataList = wg.getData();
                            } else {
                                Toast.makeText(GroupInviteActivity.this, "获取群组列表失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 1:
                        try {
                            String str = (String) msg.obj;
                            BaseJsonBean bjb = new Gson().fromJson(str, BaseJsonBean.class);
                            if ("200".equals("" + bjb.getCode())) {
                                // Refreshes the cached group list with this handler as the
                                // callback, so that reply comes back as case 0.
                                app.NetRequest(String.format(Global.mapUrl.get("getGroupsByID.do"), Global.userInfo.getUsercode()), 0, this, "String");
                                // Posts a type 224 notice to the group that names the inviter and
                                // the invited friends.
                                CommonUtil.SendMsg(224, group.getId(), Global.userInfo.getName() + "邀请" + nameString + "加入了群聊");
                                Toast.makeText(GroupInviteActivity.this, "群邀请成功", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(GroupInviteActivity.this, "群邀请失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(GroupInviteActivity.this, "群邀请异常", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
        // The format string takes the id list first and the group id second; the reply is handled
        // as what 1.
        app.NetRequest(String.format(Global.mapUrl.get("addGroupByID.do"), members, group.getId()), 1, handler, "String");

    }
}
