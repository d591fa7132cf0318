/*
 * Shows the members of a group, taken from the static GroupInfoActivity.alldata list of field
 * maps, as one section per organisation, each with a four-column grid of avatars and names.
 * onCreate groups the maps by their "orgName" value into overallData, and addView inflates the
 * sections into root_view. The search box rebuilds the sections from a filtered grouping. Tapping
 * a member opens FriendImgActivity: with the Friend object for a friend, with Colleagues data
 * fetched from the server for anyone else, or with data built locally for the user themselves.
 */
package root_menu.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Colleagues;

import com.ralvevan.im.bean.Friend;
import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.jcodecraeer.xrecyclerview.BaseRecyclerAdapter;
import com.jcodecraeer.xrecyclerview.BaseRecyclerHolder;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import root_menu.view.ClearEditText;
import root_menu.view.DrawableTextView;
import root_menu.view.NoEventList;

import tools.StringUtil;

public class GroupMemberActivity extends BarterActivity {

    /**
     * Maps each section name to the member maps in it. Gson's LinkedTreeMap iterates in insertion
     * order, so sections appear in the order their first member occurs in alldata.
     */
    LinkedTreeMap<Object,List<LinkedTreeMap<String,Object>>> overallData;
    LinearLayout root_view;
    ClearEditText search;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.group_member_activity);
        super.onCreate(savedInstanceState);
        root_view = (LinearLayout) findViewById(R.id.root_view);
        search = (ClearEditText) findViewById(R.id.search);
        Button left = (Button)findViewById(R.id.left);
        Drawable img = getResources().getDrawable(R.drawable.selector_back);// 获取图片
        img.setBounds(0, 0, app.dip2px(48f),app.dip2px(20f));// 设置图片宽高
        left.setCompoundDrawables(img, null, null, null);
        ((TextView)findViewById(R.id.medi)).setText("成员信息");
        overallData = new LinkedTreeMap<>();
        // Keys are built with "" + value, so a member with no orgName lands in a section titled
        // "null".
        for (LinkedTreeMap<String,Object> child:GroupInfoActivity.alldata){
            List<LinkedTreeMap<String,Object>> childGroup = overallData.get("" + child.get("orgName"));
            if (childGroup==null){
                childGroup = new ArrayList<>();
                overallData.put("" + child.get("orgName"),childGroup);
            }
            childGroup.add(child);
        }
        addView(overallData);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                try {
                    LinkedTreeMap<Object,List<LinkedTreeMap<String,Object>>> filterDateList = new LinkedTreeMap<>();
                    if (TextUtils.isEmpty(s)) {
                        // An empty search reuses the full grouping as it is, without a copy.
                        filterDateList = overallData;
                    } else {
                        for (LinkedTreeMap<String,Object> child:GroupInfoActivity.alldata){
                            // A member matches when the text occurs in its name or its mobile
                            // value. For example, "138" keeps anyone whose number contains 138,
                            // across all sections.
                            if (("" + child.get("uName")).contains("" + s) || ("" + child.get("mobile")).contains("" + s)){
                                List<LinkedTreeMap<String,Object>> childGroup = filterDateList.get("" + child.get("orgName"));
                                if (childGroup==null){
                                    childGroup = new ArrayList<>();
                                    filterDateList.put("" + child.get("orgName"),childGroup);
                                }
                                childGroup.add(child);
                            }
                        }
                    }
                    // The old sections must be cleared first, because addView only appends.
                    root_view.removeAllViews();
                    addView(filterDateList);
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

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:// 返回
                finish();
                break;
        }
    }

    /**
     * Appends one inflated section per map entry, in the map's iteration order, titled with the
     * entry's key; existing children of root_view are kept.
     */
    public void addView(LinkedTreeMap<Object,List<LinkedTreeMap<String,Object>>> data){
        for (Map.Entry<Object,List<LinkedTreeMap<String,Object>>> entry:data.entrySet()){
            List<LinkedTreeMap<String,Object>> list = entry.getValue();
            View view = View.inflate(this,R.layout.group_member_child,null);
            root_view.addView(view);
            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(entry.getKey().toString());
            NoEventList recyclerview = (NoEventList) view.findViewById(R.id.recyclerview);
            // Four columns, laid out vertically.
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
            recyclerview.setHasFixedSize(true);
            recyclerview.setLayoutManager(layoutManager);
            // Pull-to-refresh and load-more are switched off, since each grid gets its whole list
            // at once.
            recyclerview.setLoadingMoreEnabled(false);
            recyclerview.setPullRefreshEnabled(false);
            recyclerview.setAdapter(new BaseRecyclerAdapter<LinkedTreeMap<String,Object>>(list, R.layout.group_member_item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the member map from the view's tag, which convert stores on each row's
                    // itemView.
                    LinkedTreeMap<String,Object> cell = (LinkedTreeMap<String,Object>)v.getTag();
                    // The current user's own entry is built locally in the else branch; anyone
                    // else is looked up among the friends first.
                    if (!Global.userInfo.getUsercode().equals(cell.get("id"))) {
                        // A friend with the same id opens the friend detail page and returns here,
                        // with no network request.
                        for (Friend f : Global.FriendsDataList) {
                            if (f.getId().equals(cell.get("id"))) {
                                Intent intent = new Intent(v.getContext(), FriendImgActivity.class);
                                intent.putExtra("Friend", f);
                                ((Activity) v.getContext()).startActivity(intent);// 好友详情
                                return;
                            }
                        }
                        // For anyone who is not a friend, a progress dialog is shown while the
                        // user's details are fetched; the reply handler closes it before parsing.
                        showProgress(v.getContext(),"获取群成员信息中..",true);
                        app.NetRequest(String.format(Global.mapUrl.get("queryUserInfo.do0"),cell.get("id")), 0, new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                cancelProgress();
                                try{
                                    // The reply is parsed into an untyped map whose "data" entry
                                    // holds the user records.
                                    LinkedTreeMap<String,Object> data = new Gson().fromJson(msg.obj+"",LinkedTreeMap.class);
                                    // Only the first record in data is used. An empty or missing
                                    // list throws and is caught: nothing opens and a toast says so.
                                    LinkedTreeMap<String,String> user = (LinkedTreeMap<String,String>)((List)data.get("data")).get(0);
                                    Colleagues colleague = new Colleagues();
                                    colleague.setUsercode("" + user.get("usercode"));
                                    colleague.setSex("" + user.get("sex"));
                                    colleague.setMobile("" + user.get("mobile"));
                                    colleague.setName("" + user.get("name"));
                                    colleague.setuHeadImg("" + user.get("uHeadImg"));
                                    colleague.setEmail("" + user.get("email"));
                                    colleague.setOrgname("" + user.get("orgname"));
                                    colleague.setDeptname("" + user.get("deptname"));
                                    colleague.setGangwei("" + user.get("gangwei"));
                                    colleague.setZhiwu("" + user.get("zhiwu"));
                                    colleague.setLargeAvatar("" + user.get("largeAvatar"));
                                    colleague.setImid("" + user.get("imid"));
                                    colleague.setIsSeeContacts("" + user.get("isSeeContacts"));
                                    Intent intent = new Intent(v.getContext(), FriendImgActivity.class);
                                    intent.putExtra("Colleagues", colleague);
                                    ((Activity) v.getContext()).startActivity(intent);//同事详情
                                }catch(Exception e){
                                    e.printStackTrace();
                                    Toast.makeText(v.getContext(), "获取群成员信息失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },"String");
                    } else {
                        Colleagues colleague = new Colleagues();
                        colleague.setUsercode("" + cell.get("id"));
                        // Gson reads JSON numbers in untyped maps as Double, hence the cast. A
                        // value of 0 maps to "F" and any other value to "M".
                        colleague.setSex(((double)cell.get("uSex")==0?"F":"M"));
                        colleague.setMobile("" + cell.get("mobile"));
                        colleague.setName("" + cell.get("uName"));
                        colleague.setuHeadImg("" + cell.get("uHeadImg"));
                        // Profile fields that are not in the member map come from the signed-in
                        // user's data. If reading them throws, the page still opens with whatever
                        // was set up to that point.
                        try {
                            colleague.setEmail(Global.userInfo.getEmail());
                            colleague.setOrgname(Global.userInfo.getOrgname());
                            colleague.setDeptname(Global.userInfo.getDeptname());
                            colleague.setGangwei(Global.userInfo.getGangwei());
                            colleague.setZhiwu(Global.userInfo.getZhiwu());
                            colleague.setLargeAvatar(Global.userInfo.getLargeAvatar());
                            colleague.setImid(Global.userInfo.getImid());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(v.getContext(), FriendImgActivity.class);
                        intent.putExtra("Colleagues", colleague);
                        ((Activity) v.getContext()).startActivity(intent);//同事详情
                    }
                }
            },null) {
                @Override
                public void convert(BaseRecyclerHolder holder, LinkedTreeMap<String, Object> item) {
                    DrawableTextView name = (DrawableTextView)holder.getView(R.id.name);
                    name.setText(""+item.get("uName"));
                    // The default avatar is set on every bind, so a reused row never keeps the
                    // previous member's picture while the new one loads.
                    name.setCompoundDrawables(null,getResources().getDrawable(R.drawable.morentouxiang),null,null);
                    if(!StringUtil.isNull("" + item.get("uHeadImg"))) {
                        // The download starts only when StringUtil.isNull rejects the head image
                        // value; the result arrives as a Bitmap in msg.obj.
                        FNApplication.loaderimg.downloadImage("" + item.get("uHeadImg"), 0, new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                Bitmap bitmap = (Bitmap)msg.obj;
                                if(bitmap!=null && name.getTag() == item) {
                                    // The downloaded image is cropped to a circle before it
                                    // replaces the placeholder, if the row still shows this member.
                                    name.setCompoundDrawables(null,new BitmapDrawable(app.getcircleBitmap(bitmap)),null,null);
                                }
                            }
                        });
                    }
                    // Stores the member on the row so the click listener can read it back.
                    holder.itemView.setTag(item);
                }
            });
        }
    }
}
