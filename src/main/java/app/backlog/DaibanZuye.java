/*
 * Shows the user's tasks in two tabs, pending (type code "T") and done ("Y"), filtered by a task
 * type chosen from a popup menu. onCreate ends by requesting the list of task types. That reply
 * (handler what 2) stores the first type's id as the unfiltered type, builds the popup menu and
 * starts a refresh. Each refresh runs onRefresh, which requests the whole list for the current tab
 * and filter (what 0) and, on the pending tab, the pending count (what 1). The full reply is kept
 * in list and shown ten rows at a time through items, and load-more appends from memory instead of
 * calling the network.
 */
package app.backlog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.jcodecraeer.xrecyclerview.BaseRecyclerAdapter;
import com.jcodecraeer.xrecyclerview.BaseRecyclerHolder;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

import tools.StringUtil;

import web.Browser.X5Browser;

public class DaibanZuye extends BarterActivity {
    /**
     * Tab indicator under the radio group; it slides one tab width when the tab changes.
     */
    View read;
    /**
     * Full task list from the last successful list reply; it is replaced on each reply and cleared
     * when a reply fails to parse.
     */
    List<TaskBean> list = new ArrayList<>();
    XRecyclerView listView;
    PopupWindow popup;
    View popupMenuView;
    RadioButton backlogRadio;
    BaseRecyclerAdapter mAdapter;
    /**
     * Rows actually shown. The adapter is built on this list, so it must be changed in place and
     * followed by a notify call.
     */
    List<TaskBean> items = new ArrayList<>();
    boolean isbacklog = true;  //是否是待办true ,false是已办
    /**
     * Id of the first entry in the type reply, used as the unfiltered type; it is set only after
     * that reply arrives.
     */
    String alltaskSysType;
    /**
     * Type id sent with each list and count request; set by a popup choice and reset to
     * alltaskSysType whenever the tab changes.
     */
    String taskSysType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.daiban);
        super.onCreate(savedInstanceState);
        backlogRadio = (RadioButton) findViewById(R.id.T);
        ((TextView) findViewById(R.id.medi)).setText("待办事项");

        Button left = (Button) findViewById(R.id.left);
        Drawable img = getResources().getDrawable(R.drawable.selector_back);
        img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
        left.setCompoundDrawables(img, null, null, null);

        Button right = (Button) findViewById(R.id.right);
        // The trailing spaces leave a last character for the ImageSpan below to replace with the
        // triangle icon.
        SpannableString spannableString = new SpannableString("筛选  ");
        Drawable drawable = getResources().getDrawable(R.drawable.triangle);
        drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.text_size_twelve_dip),
                (int) getResources().getDimension(R.dimen.text_size_twelve_dip));
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        spannableString.setSpan(imageSpan, spannableString.length() - 1, spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        right.setText(spannableString);
        right.setPadding(0, 0, app.dip2px(10), 0);

        read = findViewById(R.id.read);
        final RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                TranslateAnimation animation = null;
                int width = read.getWidth();
                showProgress(DaibanZuye.this, "数据加载中..", false);
                switch (i) {
                    case R.id.T:
                        // Coming from the done tab, the indicator sits at one tab width and slides
                        // back to 0.
                        animation =
                                new TranslateAnimation(!isbacklog ? width : width * 2, 0, 0, 0);
                        isbacklog = true;
                        break;
                    case R.id.Tys:
                        // Coming from the pending tab, the indicator slides from 0 to one tab
                        // width, where fill-after keeps it.
                        animation =
                                new TranslateAnimation(isbacklog ? 0 : width * 2, width, 0, 0);
                        isbacklog = false;
                        break;
                    default:
                        break;
                }
                // Each tab change drops any popup filter and reloads with the unfiltered type id.
                taskSysType = alltaskSysType;
                // Starting the refresh makes XRecyclerView call onRefresh, which sends the
                // requests; the progress dialog shown above is dismissed when a reply reaches the
                // handler.
                listView.setRefreshing(true);
                animation.setDuration(400);
                animation.setFillAfter(true);
                read.startAnimation(animation);
            }
        });

        listView = (XRecyclerView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.hint_view));
        //创建一个线性布局管理器
        LinearLayoutManager Linear = new LinearLayoutManager(DaibanZuye.this, LinearLayoutManager.VERTICAL, false);
        //设置固定大小
        listView.setHasFixedSize(true);
        //给RecyclerView对象设置布局管理器
        listView.setLayoutManager(Linear);
        listView.setRefreshProgressStyle(22);
        listView.setLoadingMoreProgressStyle(7);
        listView.setArrowImageView(R.drawable.xlistview_arrow0);

        listView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Both replies come back to handler, the list as what 0 and the pending count as
                // what 1. The done tab sends no count request, so the pending label keeps its last
                // text.
                if (isbacklog) {  //待办 未办
                    //线程正在请求所有待办事项
                    app.NetRequest(String.format(Global.mapUrl.get("getTaskList.do"), "T", taskSysType),
                            0, handler, "String");
                    //线程请求最新待办数量
                    app.NetRequest(String.format(Global.mapUrl.get("getLastTask.do"), taskSysType),
                            1, handler, "String");
                } else {
                    //线程正在请求所有已办事项
                    app.NetRequest(String.format(Global.mapUrl.get("getTaskList.do"), "Y", taskSysType),
                            0, handler, "String");
                }
            }

            @Override
            public void onLoadMore() {
                // Paging is local: this appends the next slice of list and sends no request.
                geneItems(false);
            }
        });

        mAdapter = new BaseRecyclerAdapter<TaskBean>(items, R.layout.daiban_item,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // convert puts each row's bean in its tag, so the tapped row supplies its
                        // own task.
                        TaskBean taskBean = (TaskBean) view.getTag();
                        String url = taskBean.getMurl();
                        // A task with no URL opens the native detail screen along with the tab
                        // flag; any other task opens in the in-app browser.
                        if (StringUtil.isNull(url)) {
                            Intent intent = new Intent(DaibanZuye.this, DaibanChildActivity.class);
                            intent.putExtra("isBccklog", isbacklog);
                            intent.putExtra("TaskBean", taskBean);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(DaibanZuye.this, X5Browser.class);
                            intent.putExtra("medi", taskBean.getBillTypeName());
                            intent.putExtra("weburl", url);
                            // NativeHead is "0" when the URL itself contains that word and "1"
                            // otherwise.
                            intent.putExtra("NativeHead", url.contains("NativeHead") ? "0" : "1");
                            intent.putExtra("zoom", true);
                            startActivity(intent);
                        }
                    }
                }, null) {
            @Override
            public void convert(BaseRecyclerHolder holder, TaskBean item) {
                String ng = item.getSenderman();
                String task = item.getTaskTag();
                TextView form1 = (TextView) holder.getView(R.id.form1);
                TextView yueShi = (TextView) holder.getView(R.id.yue_shi);
                TextView laiYang = (TextView) holder.getView(R.id.lai_yang);
                TextView form = (TextView) holder.getView(R.id.form);
                TextView time = (TextView) holder.getView(R.id.time);
                TextView typeName = (TextView) holder.getView(R.id.type_name);
                TextView code = (TextView) holder.getView(R.id.code);

                // The tag label is hidden for tasks with an empty tag so that no blank box shows.
                if (StringUtil.isNull(task)) {
                    yueShi.setVisibility(View.GONE);
                } else {
                    yueShi.setVisibility(View.VISIBLE);
                    yueShi.setText(task);
                }
                laiYang.setText("[" + item.getAsCodeName() + "]");
                // With no drafter, the "from" text moves up into form1 and form stays hidden. With
                // a drafter, form1 shows the drafter and form shows the sender, and each is hidden
                // when its value is empty.
                if (StringUtil.isNull(ng)) {
                    String lz = item.getPreUser();
                    form.setVisibility(View.GONE);
                    if (StringUtil.isNull(lz)) {
                        form1.setVisibility(View.GONE);
                    } else {
                        form1.setVisibility(View.VISIBLE);
                        form1.setText("来自:" + lz);
                    }
                } else {
                    form1.setVisibility(View.VISIBLE);
                    form1.setText("拟稿人:" + ng);
                    String lz = item.getPreUser();
                    if (StringUtil.isNull(lz)) {
                        form.setVisibility(View.GONE);
                    } else {
                        form.setVisibility(View.VISIBLE);
                        form.setText("来自:" + lz);
                    }
                }
                time.setText(item.getSendtime());
                typeName.setText(item.getBillTypeName());
                code.setText(item.getTitle());
                holder.itemView.setTag(item);
            }
        };
        listView.setAdapter(mAdapter);
        // The type request has to come first, because onRefresh needs taskSysType; its reply
        // starts the first list load.
        getTaskSysType();
    }

    /**
     * Sends the type request with the progress dialog showing; the reply arrives in handler as
     * what 2.
     */
    public void getTaskSysType(){
        //获取待办类型
        showProgress(this, "数据加载中..", false);
        app.NetRequest(Global.mapUrl.get("getTaskSysType.do"), 2, handler, "String");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:    //弹出popup
                // The popup can only be built once the type reply has created popupMenuView. A
                // second tap on the button finds popup already set, falls through and dismisses
                // it, so the button toggles the menu.
                if (popup == null && popupMenuView != null) {
                    popup = new PopupWindow(popupMenuView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // The negative 43dp y offset lifts the full-screen popup over the button.
                    popup.showAsDropDown(view, 0, -app.dip2px(43));
                    return;
                }
                break;
            default:
                break;
        }
        // Any other click handled here also closes an open popup.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Every reply dismisses the progress dialog first, whether or not it parses.
            cancelProgress();
            switch (message.what) {
                case 0:
                    try {
                        TaskWrapBean twb = new Gson().fromJson(message.obj + "", TaskWrapBean.class);
                        if ("200".equals(twb.getCode() + "")) {
                            list = twb.getData();
                            // When items is empty, geneItems(false) appends from index 0 and
                            // inserts the first ten rows. Otherwise geneItems(true) replaces the
                            // shown rows with the first ten of the new list.
                            geneItems(items.size() != 0);
                        } else {
                            // A non-200 code only stops the refresh indicator, and the rows
                            // already shown stay.
                            listView.refreshComplete();
                        }
                    } catch (Exception e) {
                        // A reply that fails to parse empties both lists, so the empty hint view
                        // shows.
                        list.clear();
                        geneItems(true);
                    }
                    break;
                case 1:   //获取最新待办加载的数量
                    try {
                        LinkedTreeMap<String,Object> data =
                                new Gson().fromJson(message.obj + "", LinkedTreeMap.class);
                        if ("200".equals(data.get("code") + "")) {
                            final LinkedTreeMap<String,Object> wbb = (LinkedTreeMap) data.get("data");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    double cont = (double) wbb.get("taskQty");
                                    backlogRadio.setText("待办事项(" + (int) cont + ")");
                                }
                            });
                            FNApplication.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    double cont = (double) wbb.get("taskQty");
                                    backlogRadio.setText("待办事项(" + (int) cont + ")");
                                    FNApplication.handler.removeCallbacks(this);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("Z", "最新待办数量异常" + e);
                    }
                    break;
                case 2:   //获取报文里的待办类型
                    try {
                        TaskSysType wpb = new Gson().fromJson(message.obj + "", TaskSysType.class);
                        if (wpb != null) {
                            if (wpb.code == 200) {    //200的时候才有数据
                                // The first type entry is taken as the unfiltered type. An empty
                                // data list throws here and is caught below, so no list load
                                // starts.
                                alltaskSysType = wpb.data.get(0).id;   // 默认全部id
                                taskSysType = alltaskSysType;             //同时更新到当前待办类型
                                listView.setRefreshing(true);             // 开始向下获取数据

                                //筛选类型，每个选项之间加一条分隔线
                                popupMenuView = View.inflate(DaibanZuye.this, R.layout.daiban_zuye_dialog, null);
                                LinearLayout layout = (LinearLayout) popupMenuView.findViewById(R.id.layout);
                                // One button per type; its tag holds the type id that the shared
                                // click listener reads.
                                for (TaskSysType.Item item : wpb.data) {
                                    TextView btn = new TextView(DaibanZuye.this);
                                    btn.setText(item.text);
                                    btn.setTag(item.id);
                                    btn.setTextColor(Color.WHITE);
                                    btn.setBackground(getResources().getDrawable(R.drawable.bg_seek));
                                    btn.setClickable(true);
                                    btn.setGravity(Gravity.CENTER);
                                    btn.setOnClickListener(click);

                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            app.dip2px(30));
                                    layout.addView(btn, lp);
                                    // Children alternate button and separator, so after the k-th
                                    // button childCount is 2k-1 and (childCount+1)/2 equals k. A
                                    // separator therefore follows every button except the last:
                                    // with three types the checks give 1, 2 and 3, and separators
                                    // go after the first two.
                                    if (wpb.data.size() != (layout.getChildCount() + 1) / 2) {
                                        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, app.dip2px(1));
                                        View v = new View(DaibanZuye.this);
                                        v.setBackgroundColor(0xffaaaaaa);
                                        layout.addView(v, lp);
                                    }
                                }
                            } else {
                                listView.refreshComplete();
                            }
                        } else {
                            listView.refreshComplete();
                        }
                    } catch (Exception e) {
                        Log.e("Z", "最新待办数量异常" + e);
                    }
                    break;
            }
        }
    };

    /**
     * Shared by all popup type buttons: the tapped button's tag becomes the filter for the current
     * tab, and the list reloads without changing the tab.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgress(DaibanZuye.this, "数据加载中..", false);
            taskSysType = (String) view.getTag();
            listView.setRefreshing(true);
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    };

    /**
     * With flag true, resets the shown rows to the first ten of list. With flag false, appends the
     * next ten after those shown, or what remains if fewer are left. Both paths end the refresh
     * and load-more indicators and dismiss the progress dialog.
     */
    private void geneItems(final boolean flag) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (flag) {
                    items.clear();
                    if (list.size() >= 10) {
                        items.addAll(list.subList(0, 10));
                    } else if (list.size() > 0) {
                        items.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    int i = items.size();
                    // With 25 tasks and 20 shown, 25 < 30, so the else branch adds the last 5.
                    // With all 20 of 20 shown, nothing is added and only the indicators stop.
                    if (list.size() >= i + 10) {
                        items.addAll(list.subList(i, i + 10));
                        mAdapter.notifyItemRangeInserted(i + 1, 10);
                    } else if (i < list.size()) {
                        items.addAll(list.subList(i, list.size()));
                        mAdapter.notifyItemRangeInserted(i + 1, list.size() - i);
                    }
                }

                listView.refreshComplete();
                listView.loadMoreComplete();
                cancelProgress();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        showProgress(this, "数据加载中..", false);
        listView.setRefreshing(true);
    }

    /**
     * Gson target for the type reply. Code 200 marks a reply that carries data, and its first Item
     * serves as the unfiltered type.
     */
    class TaskSysType{
        int code;
        String msg;
        int status;
        List<Item> data;

        class Item{
            String id;
            String text;
        }
    }
}
