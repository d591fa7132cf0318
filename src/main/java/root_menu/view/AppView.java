package root_menu.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.backlog.DaibanZuye;
import app.galtador.GaltaDorActivity;
import app.mail.Addmailbox;
import app.namelist.NameList;
import app.news.News;
import app.notification.TongziActivity;

import com.fn.FNApplication;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import constant.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import root_menu.RootMenuActivity;

import secondary.menu.SecondaryAdapter;

import tools.StringUtil;

import wo.SetMobile;

/**
 * The apps page (tab 0): the user's modules grouped as UserInfo.newmoduleList groups them, the
 * common apps first, then one titled four-column grid per category. Tiles are SecondaryAdapter
 * tiles (icon, theme icon, NEW mark, badge count); a tap goes to click.
 */
public class AppView extends LinearLayout {
    public static AppView appview;
    /**
     * nativeName to the module's count (Double) from getAppQty.do, shown as tile badges.
     */
    public static Map<String, Object> badgeNumbers = new HashMap<>();
    /**
     * Modules new to this user and not opened yet: nativeName to the comma-joined nativeNames of
     * its folders and itself, so a folder shows NEW while any value names it. Kept in the
     * "newAPP" preferences under "newAPPdata"+mobile+versionName.
     */
    public static Map<String, String> newAPPdata = new HashMap<>();
    /**
     * Sum of all module counts; shown on the apps tab and added to the launcher badge.
     */
    public static int allCont;

    /**
     * Modules with a screen in the app, by nativeName. "news_<columnType>" also opens News, on
     * that column.
     */
    static final Map<String, Class<?>> NATIVE_SCREENS = new HashMap<String, Class<?>>() {
        {
            put("daiban", DaibanZuye.class);
            put("news", News.class);
            put("tongzhi", TongziActivity.class);
            put("namelist", NameList.class);
            put("mail", Addmailbox.class);
            put("galtador", GaltaDorActivity.class);
            put("setmobile", SetMobile.class);
        }
    };

    Context context;
    FNApplication app;
    List<SecondaryAdapter> adapters = new ArrayList<>();
    /**
     * The extra grid (SecondaryMenu's) to refresh with this page when the counts arrive.
     */
    SecondaryAdapter other;
    /**
     * Carries SecondaryAdapter's own click handling (folders, web apps, record and NEW mark), for
     * modules without a native screen.
     */
    View opener;

    /**
     * Opens the module in the view's tag (a module map): its native screen when it has one,
     * otherwise as SecondaryAdapter opens it.
     */
    public View.OnClickListener click = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            LinkedTreeMap<String, Object> dat = (LinkedTreeMap<String, Object>) v.getTag();
            Intent intent = nativeIntent(dat);
            if (intent == null) {
                opener.setTag(dat);
                opener.callOnClick();
                return;
            }
            app.NetRequest(String.format(Global.mapUrl.get("saveAppRecord.do"), dat.get("id")), 0, null, "String");
            if (newAPPdata.remove("" + dat.get("nativeName")) != null) {
                saveNewAPPdata();
            }
            context.startActivity(intent);
        }
    };

    public AppView(Context context) {
        super(context);
        appview = this;
        this.context = context;
        app = FNApplication.getContext();
        setOrientation(VERTICAL);
        opener = new View(context);
        new SecondaryAdapter(context, new ArrayList<Map<String, Object>>()).new ViewHolder(opener);
        // The page lies under the title bar, which fades in as it scrolls; start below it.
        if (RootMenuActivity.headView != null) {
            RootMenuActivity.headView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int height = bottom - top;
                    if (getPaddingTop() != height) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setPadding(0, height, 0, 0);
                            }
                        });
                    }
                }
            });
        }
        if (Global.userInfo.newmoduleList == null && Global.userInfo.getModuleList() != null) {
            Global.userInfo.setmoderData();
        }
        loadNewAPPdata();
        int padding = app.dip2px(12);
        Map<String, List<LinkedTreeMap<String, Object>>> groups = Global.userInfo.newmoduleList;
        for (Map.Entry<String, List<LinkedTreeMap<String, Object>>> entry : (groups == null ? new HashMap<String, List<LinkedTreeMap<String, Object>>>() : groups).entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            if (!StringUtil.isNull(entry.getKey())) {
                TextView title = new TextView(context);
                title.setText(entry.getKey());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                title.setTextColor(0xFF666666);
                title.setPadding(padding, padding, padding, padding / 2);
                addView(title);
            }
            RecyclerView grid = new RecyclerView(context);
            grid.setLayoutManager(new GridLayoutManager(context, 4));
            grid.setNestedScrollingEnabled(false);
            SecondaryAdapter adapter = new SecondaryAdapter(context, (List) entry.getValue()) {
                @Override
                public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                    ViewHolder holder = super.onCreateViewHolder(viewGroup, viewType);
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder.itemView.setOnClickListener(click);
                    if (holder.name instanceof DrawableTextView) {
                        ((DrawableTextView) holder.name).setmTopWith(app.dip2px(48));
                        ((DrawableTextView) holder.name).setmTopHeight(app.dip2px(48));
                    }
                    return holder;
                }
            };
            adapters.add(adapter);
            grid.setAdapter(adapter);
            addView(grid);
        }
        getBadgeNumbers(null);
    }

    /**
     * The screen for a module with a native screen, or null (folders, web apps).
     */
    Intent nativeIntent(Map<String, Object> dat) {
        if (Boolean.TRUE.equals(dat.get("isFolder"))) {
            return null;
        }
        String nativeName = "" + dat.get("nativeName");
        Intent intent = null;
        if (nativeName.startsWith("news_")) {
            intent = new Intent(context, News.class);
            intent.putExtra("flag", nativeName);
        } else if (NATIVE_SCREENS.containsKey(nativeName)) {
            intent = new Intent(context, NATIVE_SCREENS.get(nativeName));
            if (SetMobile.class == NATIVE_SCREENS.get(nativeName)) {
                intent.putExtra("tel", Global.userInfo.getMobile());
            }
        }
        return intent;
    }

    /**
     * Fetches the module counts, then redraws this page's tiles and, when given, the other grid
     * too (re-reading the icon theme, which may have changed meanwhile).
     */
    public void getBadgeNumbers(SecondaryAdapter adapter) {
        other = adapter;
        app.NetRequest(Global.mapUrl.get("getAppQty.do"), 0, countHandler, "String");
    }

    private Handler countHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                LinkedTreeMap<String, Object> map = new Gson().fromJson("" + msg.obj, LinkedTreeMap.class);
                Object code = map.get("code");
                if (code instanceof Double ? (Double) code == 200 : "200".equals("" + code)) {
                    Map<String, Object> counts = (Map<String, Object>) map.get("data");
                    badgeNumbers.clear();
                    allCont = 0;
                    for (Map.Entry<String, Object> entry : counts.entrySet()) {
                        Double count = entry.getValue() instanceof Double ? (Double) entry.getValue() : Double.valueOf("" + entry.getValue());
                        badgeNumbers.put(entry.getKey(), count);
                        allCont += count.intValue();
                    }
                } else {
                    Log.e("Z", "取应用角标失败：" + msg.obj);
                }
            } catch (Exception e) {
                Log.e("Z", "取应用角标异常：" + msg.obj);
            }
            if (app.sign0 != null) {
                app.sign0.setVisibility(allCont > 0 ? View.VISIBLE : View.GONE);
                app.sign0.setText(allCont > 99 ? "99+" : "" + allCont);
            }
            for (SecondaryAdapter a : adapters) {
                a.setconfig();
                a.notifyDataSetChanged();
            }
            if (other != null) {
                other.setconfig();
                other.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reads the NEW marks and adds every module this user has not had before. The first load for
     * a user only records the modules.
     */
    private void loadNewAPPdata() {
        Map<String, String> found = new HashMap<>();
        collect(Global.userInfo.getModuleList(), "", found);
        SharedPreferences sp = context.getSharedPreferences("newAPP", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String saved = sp.getString(newAPPkey(), null);
        newAPPdata = saved == null ? new HashMap<String, String>() : gson.fromJson(saved, new TypeToken<HashMap<String, String>>() {
        }.getType());
        String known = sp.getString("knownAPP" + Global.userInfo.getMobile(), null);
        if (known != null) {
            List<String> knownList = gson.fromJson(known, new TypeToken<List<String>>() {
            }.getType());
            for (Map.Entry<String, String> entry : found.entrySet()) {
                if (!knownList.contains(entry.getKey())) {
                    newAPPdata.put(entry.getKey(), entry.getValue());
                }
            }
        }
        newAPPdata.keySet().retainAll(found.keySet());
        sp.edit().putString("knownAPP" + Global.userInfo.getMobile(), gson.toJson(new ArrayList<>(found.keySet()))).commit();
        saveNewAPPdata();
    }

    /**
     * Puts each app's nativeName with its path (folder nativeNames, then its own) into found.
     */
    private void collect(List<LinkedTreeMap<String, Object>> modules, String path, Map<String, String> found) {
        if (modules == null) {
            return;
        }
        for (LinkedTreeMap<String, Object> module : modules) {
            String nativeName = "" + module.get("nativeName");
            String own = StringUtil.isNull(nativeName) ? path : (path.isEmpty() ? nativeName : path + "," + nativeName);
            List<LinkedTreeMap<String, Object>> children = (List<LinkedTreeMap<String, Object>>) module.get("Children");
            if (Boolean.TRUE.equals(module.get("isFolder")) || (children != null && !children.isEmpty())) {
                collect(children, own, found);
            } else if (!StringUtil.isNull(nativeName)) {
                found.put(nativeName, own);
            }
        }
    }

    private String newAPPkey() {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return "newAPPdata" + Global.userInfo.getMobile() + versionName;
    }

    private void saveNewAPPdata() {
        context.getSharedPreferences("newAPP", Context.MODE_PRIVATE).edit().putString(newAPPkey(), new Gson().toJson(newAPPdata)).commit();
    }
}
