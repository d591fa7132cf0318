/*
 * Builds the four pages of a swipeable main screen once, in the constructor, and gives the pager
 * the same view objects each time a position is shown: an app page inside a ScrollView, a message
 * list, an address book with a letter index, and a personal page. The constructor needs the
 * context to be a RootMenuActivity, because it reads that activity's rg field for the message
 * adapter. It also fades that activity's static headView as the app page scrolls. Finally it loads
 * the signed-in user's cached friend and group lists into Global, using empty lists when a cache
 * is missing, and then sends the "add.friend" broadcast.
 */
package root_menu;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.view.MyLetterListView;

import bean.Group;

import com.ralvevan.im.bean.Friend;
import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;
import com.nineoldandroids.view.ViewHelper;

import constant.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import root_menu.im.FriendImgActivity;
import root_menu.view.AppView;
import root_menu.view.MeView;
import root_menu.zone_view.ZoneListView;

public class RootMenuAdapter extends PagerAdapter {
    public ImageView iv;
    FNApplication app = FNApplication.getContext();
    /**
     * instantiateItem returns each page view itself as its key, so an identity comparison is
     * enough.
     */
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The count is fixed at four and matches the cases handled in instantiateItem.
     */
    public int getCount() {
        return 4;
    }



    /**
     * The view must be removed here because the same instance is added again when the page comes
     * back, and Android throws if you add a view that already has a parent.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Positions 0 to 3 give the app, message, address book and personal pages, which are prebuilt
     * and never recreated; any other position returns null.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        switch (position) {
            case 0:
                container.addView(app_page);
                view=app_page;
                break;
            case 1:
                container.addView(fl);
                view=fl;
                break;
            case 2:
                container.addView(addres);
                view=addres;
                break;
            case 3:
                container.addView(me);
                view=me;
                break;

        }
        return view;
    }
    RootMenuAdapter(final Context context) {
        app_page=new ScrollView(context);
        app_page.setVerticalScrollBarEnabled(false);
        appview=new AppView(context);
        app_page.addView(appview);
        me = new MeView(context);
        // setOnScrollChangeListener exists only from API 23, so on older systems the header does
        // not fade with scrolling.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            app_page.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Alpha grows linearly with scroll: at scrollY 240 it is 0.5, and it reaches 1
                    // at 480. The same fraction is also stored as the header's tag.
                    ViewHelper.setAlpha(RootMenuActivity.headView,scrollY/480f);
                    RootMenuActivity.headView.setTag(scrollY/480f);
                }
            });
        }
        fl = (FrameLayout) View.inflate(context, R.layout.app_list_view, null);
        // The inflated layout must hold the recycler view as child 0 and the empty-state view as
        // child 1.
        XRecyclerView listview = (XRecyclerView) fl.getChildAt(0);
        listview.setEmptyView(fl.getChildAt(1));
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL , false);
        listview.setHasFixedSize(true);
        listview.setLayoutManager(layoutManager);
        // Loading more and pull refresh are both off, so the list shows only what MsgAdapter
        // holds.
        listview.setLoadingMoreEnabled(false);
        listview.setPullRefreshEnabled(false);
        adapter = new MsgAdapter(context, ((RootMenuActivity)context).rg);
        listview.setAdapter(adapter);

        addres = (RelativeLayout) View.inflate(context, R.layout.addres_list, null);
        addres_list = (ZoneListView) addres.findViewById(R.id.list_view);
        View headView = View.inflate(context, R.layout.addres_book, null);
        // The header is added as not selectable, so real rows start at list position 1.
        addres_list.addHeaderView(headView, null, false);

        addres_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, FriendImgActivity.class);
                // Each row view must carry its Friend as its tag, and that Friend is passed on to
                // the detail screen.
                intent.putExtra("Friend", (Friend) view.getTag());
                context.startActivity(intent);
            }
        });
        letterListView = (MyLetterListView) addres.findViewById(R.id.MyLetterListView01);
        letterListView.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The map's value for the touched letter is offset by one to skip the header row.
                addres_list.setSelection(list.get(s) + 1);
            }
        });
        // Below KitKat, fixed top margins push down the address list, the letter bar, the message
        // list and the personal page's content.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams relLp = (RelativeLayout.LayoutParams) addres_list.getLayoutParams();
            relLp.setMargins(0, (int) context.getResources().getDimension(R.dimen.dip43), 0, 0);
            relLp = (RelativeLayout.LayoutParams) letterListView.getLayoutParams();
            relLp.setMargins(0, (int) context.getResources().getDimension(R.dimen.dip43), 0, 0);
            FrameLayout.LayoutParams frameLp = (FrameLayout.LayoutParams) listview.getLayoutParams();
            frameLp.setMargins(0, (int) context.getResources().getDimension(R.dimen.dip53), 0, 0);
            LinearLayout ll = (LinearLayout) me.findViewById(R.id.content1);
            frameLp = (FrameLayout.LayoutParams) ll.getLayoutParams();
            frameLp.setMargins(0, (int) context.getResources().getDimension(R.dimen.dip43), 0, 0);
        }
        // The cache keys join the user code with a suffix, so each account reads its own friend
        // and group lists.
        Global.FriendsDataList = RW.readCurrencyBean(context, Global.userInfo.getUsercode() + "fridnd", new TypeToken<List<Friend>>() {
        }.getType());
        Global.GroupDataList = RW.readCurrencyBean(context, Global.userInfo.getUsercode() + "group", new TypeToken<List<Group>>() {
        }.getType());
        // A missing cache leaves an empty list, so once construction finishes both Global lists
        // are non-null.
        if (Global.FriendsDataList == null) Global.FriendsDataList = new ArrayList<>();
        if (Global.GroupDataList == null) Global.GroupDataList = new ArrayList<>();

        // The broadcast is sent only after both lists are set, so anything handling it finds them
        // already loaded.
        app.sendBroadcast(new Intent("add.friend"));
    }
    public  MsgAdapter adapter;

    MyLetterListView letterListView ;
    ZoneListView addres_list ;
    RelativeLayout addres;
    MeView me;
    ScrollView app_page;
    AppView appview;
    FrameLayout fl;
    TreeMap<String, Integer> list;


}
