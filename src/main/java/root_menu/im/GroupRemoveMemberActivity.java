/*
 * Lets the user tick members of a group and remove them through one server request. onCreate keeps
 * only the friends whose ids appear in the group's members, clears their checked flag and lists
 * them. Each tap updates both the Friend's checked flag and a comma string of ticked names. The
 * right button turns the ticked names back into ids and calls remove(), whose handler takes the
 * removal reply and, on success, asks again for the user's groups and stores them in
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

public class GroupRemoveMemberActivity extends BarterActivity {

    /**
     * Ids to remove, each followed by a comma; onClick rebuilds this before each call to remove().
     */
    String members = "";
    /**
     * Names ticked so far, each followed by a comma; they are shown under the list and used in the
     * removal notice.
     */
    String member = "";
    TextView names;
    String nameString;
    Group group;
    /**
     * Group id from the intent; the request and the notice use this id rather than group.getId().
     */
    String GroupID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.group_invite);
        super.onCreate(savedInstanceState);
        GroupID = getIntent().getStringExtra("GroupID");
        group = (Group) getIntent().getSerializableExtra("Group");
        if(group==null){
            finish();
        }else{
            // This local shadows the field. Membership is a test for the whole id in the group's
            // comma-separated members.
            String members = group.getMembers();
            // Only members who are also in the user's friend list can be shown and removed here.
            for(Friend friend:Global.FriendsDataList){
                if(("," + members + ",").contains("," + friend.getId() + ",")) {
                    // The Friend objects come from the global list, so any tick left on them from
                    // earlier is cleared.
                    friend.setChecked(false);
                    memberList.add(friend);
                }
            }
            names = (TextView) findViewById(R.id.names);
            ((TextView) findViewById(R.id.medi)).setText("移除群成员");
            Button left = (Button) findViewById(R.id.left);
            Drawable img = getResources().getDrawable(R.drawable.selector_back);
            img.setBounds(0, 0, app.dip2px(48f), app.dip2px(20f));
            left.setCompoundDrawables(img, null, null, null);
            ((Button) findViewById(R.id.right)).setText("完成　");
            lv = (ListView) findViewById(R.id.list);
            mAdapter = new ChooseAdapter(this, memberList);
            lv.setAdapter(mAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Friend friend = (Friend) parent.getAdapter().getItem(position);
                    CheckBox item_cb = (CheckBox) ((RelativeLayout) view).getChildAt(1);
                    item_cb.toggle();
                    // The tick is kept on the Friend itself, so it survives filtering and onClick
                    // can check it.
                    friend.setChecked(item_cb.isChecked());
                    String friendName = friend.getuName();
                    if (item_cb.isChecked()) {
                        // member holds names each followed by a comma, e.g. "A,B,". Unchecking
                        // removes the whole name, not the end of a longer one.
                        member += friendName + ",";
                    } else {
                        member = ("," + member).replace("," + friendName + ",", ",").substring(1);
                    }
                    names.setText(member);
                }
            });
            ((ClearEditText) findViewById(R.id.filter_search)).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                    try {
                        List<Friend> filterDateList = new ArrayList<Friend>();
                        if (TextUtils.isEmpty(s)) {
                            // An empty search shows the full member list again.
                            filterDateList = memberList;
                        } else {
                            for (Friend seek : memberList) {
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
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

    }

    @SuppressLint("NewApi")
    public void onClick(View v) {
        if (v.getId() == R.id.left) {
            finish();
        } else if (v.getId() == R.id.right) {
            // Names are mapped back to the ticked ids through memberList. "A,B," splits to ["A","B"]
            // because split drops the trailing empty string, and members ends up as "idA,idB,".
            members = "";
            String[] x = member.split(",");
            for (Friend f : memberList) {
                for (String s : x) {
                    if (f.isChecked() && f.getuName().equals(s))
                        members += f.getId() + ",";
                }
            }
            // If nothing is ticked, or no ticked name matches a member, members stays empty and
            // only a toast is shown.
            if (members.isEmpty()) {
                Toast.makeText(GroupRemoveMemberActivity.this, "请至少选择一个好友", Toast.LENGTH_SHORT).show();
            } else {
                remove();
            }
        }
    }

    /**
     * These are declared after onCreate, but field initialisers run at construction, before
     * onCreate uses them.
     */
    private ArrayList<Friend> memberList = new ArrayList<Friend>();
    private ListView lv;
    private ChooseAdapter mAdapter;

    private void remove() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        try {
                            String str = (String) msg.obj;
                            WrapGroup wg = new Gson().fromJson(str, WrapGroup.class);
                            if ("200".equals("" + wg.getCode())) {
                                Global.GroupDataList = wg.getData();
                            } else {
                                Toast.makeText(GroupRemoveMemberActivity.this, "获取群组列表失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 1:
                        try {
                            String str = (String) msg.obj;
                            BaseJsonBean bjb = new Gson().fromJson(str, BaseJsonBean.class);
                            if ("200".equals("" + bjb.getCode())) {
                                // Refreshes the groups with this handler as the callback, so that
                                // reply arrives as case 0.
                                app.NetRequest(String.format(Global.mapUrl.get("getGroupsByID.do"), Global.userInfo.getUsercode()), 0, this, "String");
                                // The notice begins with the removed ids, then "#@bl;", then the
                                // text naming who removed whom; it is sent as type 221 to GroupID.
                                String m = members + "#@bl;" + Global.userInfo.getName() + "将" + member + "移出了群聊";
                                CommonUtil.SendMsg(221, GroupID, m);
                                Toast.makeText(GroupRemoveMemberActivity.this, "群成员移除成功", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // On failure, the server's message is appended to the toast.
                                Toast.makeText(GroupRemoveMemberActivity.this, "群成员移除失败" + bjb.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(GroupRemoveMemberActivity.this, "群成员移除异常", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
        // The format string takes the removed ids, the group id and the GroupUserID extra, in that
        // order; the reply is handled as what 1.
        app.NetRequest(String.format(Global.mapUrl.get("delGroupMember.do"), members, GroupID, getIntent().getStringExtra("GroupUserID")), 1, handler, "String");

    }
}
