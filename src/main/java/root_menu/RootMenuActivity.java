/*
 * Runs the app's main four-tab screen. A RadioGroup drives a CustomViewPager backed by
 * RootMenuAdapter, and each tab change sets the page, the header title and the header alpha.
 * onCreate waits for the content view to be laid out, then sends the startup requests and repeats
 * a keep-login request on its own handler. One onClick dispatcher serves every clickable view by
 * id, and dialogs it builds send their buttons back into it, as the call prompt reaches the delete
 * case and the update prompt reaches btn_background. The avatar flow runs pick or capture, then
 * crop, save and upload, and the handler takes both upload replies and update download progress.
 */
package root_menu;

import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.galtador.GaltaDorActivity;
import app.updata.VersionService;
import app.zxing.activity.CActivity;

import com.ralvevan.im.bean.UserInfo;
import com.ralvevan.im.bean.WrapUserInfo;
import com.fn.BarterActivity;
import com.fn.DataCleanManager;
import com.fn.FNApplication;
import com.fn.RW;
import com.fn.UpdateService;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.newfn.R;
import com.nineoldandroids.view.ViewHelper;

import constant.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import push.PushManager;

import root_menu.gesture.GestureActivity;
import root_menu.im.ChatingActivity;
import root_menu.im.CreateGroupActivity;
import root_menu.im.GroupActivity;
import root_menu.im.TongShiActivity;
import root_menu.view.AppView;
import root_menu.view.CustomViewPager;
import root_menu.view.DrawableRadioButtonView;
import root_menu.zone_view.Data;
import root_menu.zone_view.ZoneAdapter;

import tools.StringUtil;

import ui.Login;

import web.Browser.X5Browser;

public class RootMenuActivity extends BarterActivity {
    /**
     * Static so other code can reach the header. The app tab restores its alpha from this view's
     * tag, so any tag stored here must be a Float.
     */
    public static View headView;
    /**
     * Static so the broadcast receiver and openApp can reach the adapter's address list, letter
     * index and app view. It is assigned once in onCreate.
     */
    public static RootMenuAdapter rma;
    /**
     * Static avatar view that setPicToView writes the cropped circular bitmap into. Nothing in
     * this class assigns it.
     */
    public static ImageView iv;
    /**
     * Last download percentage reported through handler case 0. The progress dialog's cancel
     * listener reads it, and a value below 100 hands the download to VersionService.
     */
    public static int loading_process;
    /**
     * Holds the dialog most recently shown by onClick or the version check. The tail of onClick
     * and the start of downloadUpdate cancel it if it is still showing.
     */
    Dialog dialog;
    private CustomViewPager viewpager;
    Button right;
    /**
     * The update dialog's progress bar and percent label. They are non-null only while that dialog
     * is open, and handler case 0 checks both before writing to them.
     */
    private ProgressBar pb;
    private TextView tv, id;
    /**
     * Menu popup opened from the right header button. Null means it is not showing; otherwise the
     * next onClick dismisses it and clears the field.
     */
    PopupWindow popup;
    TextView medi;
    RadioGroup rg;
    boolean isFailed = true;
    /**
     * False from the moment a crop starts until its result arrives. onResume copies it into
     * isNoBackground.
     */
    boolean isTailor = true;
    /**
     * Listens for the two actions registered in onCreate: a new chat message refreshes the message
     * adapter, and an added friend rebuilds the address list and its letter side bar.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "chat.newmessage":
                    rma.adapter.notifyDataChanged();
                    break;
                case "add.friend":
                    try {
                        // Rebuilds the address list adapter from the global friends list. Any
                        // failure in these steps is only printed and the broadcast is otherwise
                        // dropped.
                        rma.addres_list.setAdapter(new ZoneAdapter(new Data().formattingFriend(Global.FriendsDataList), RootMenuActivity.this));
                        // Adds an "@" key mapped to -1 to the letter index before its keys, in the
                        // map's own order, become the side bar letters.
                        Data.letter_navi.put("@", -1);
                        rma.list = Data.letter_navi;
                        rma.letterListView.setData(rma.list.keySet().toArray(new String[0]));
                        Data.letter_navi = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, including the repeating
        // keep-login runnable, so none of them fires after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.root_menu_activity);
        super.onCreate(savedInstanceState);
        // On KitKat and newer, the status bar is made translucent and the head1 view is made
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.head1).setVisibility(View.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Keep-login ping. 1500000 ms is 25 minutes, and the runnable reposts itself each time, so
        // it repeats until onDestroy clears the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                app.NetRequest(Global.mapUrl.get("keepLogin.do"), 0, null, "String");
                handler.postDelayed(this, 1500000);
            }
        }, 1500000);
        GestureLock();
        headView = findViewById(R.id.title);
        headView.setBackgroundColor(getResources().getColor(R.color.main_color));
        findViewById(R.id.line).setVisibility(View.GONE);
        right = (Button) findViewById(R.id.right);
        Drawable img0 = getResources().getDrawable(
                R.drawable.moreover0);
        // The icon is 48 dp square, converted to pixels. setCompoundDrawables needs the bounds
        // already set, or the drawable is not drawn.
        img0.setBounds(0, 0, app.dip2px(48), app.dip2px(48));
        right.setCompoundDrawables(img0, null, null, null);
        medi = (TextView) findViewById(R.id.medi);
        medi.setTextColor(Color.WHITE);
        medi.setText("应用");
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("chat.newmessage");
            filter.addAction("add.friend");
            registerReceiver(receiver, filter);
            app.sign = (TextView) findViewById(R.id.sign);
            app.sign0 = (TextView) findViewById(R.id.sign0);
            viewpager = (CustomViewPager) findViewById(R.id.viewpager);
            // The header starts fully transparent, which matches the app tab's default alpha of 0.
            ViewHelper.setAlpha(headView, 0);
            rg = (RadioGroup) findViewById(R.id.rg);
            // Tabs map to pages as app 0, msg 1, address 2 and me 3. Only the app tab restores a
            // saved header alpha; the others force it opaque.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.me:
                            ViewHelper.setAlpha(headView, 1);
                            right.setVisibility(View.INVISIBLE);
                            medi.setText("");
                            viewpager.setCurrentItem(3, false);
                            // The me page shows the cache size, so the size is recomputed each
                            // time that tab is chosen.
                            refreshCacheSize();
                            break;
                        case R.id.app:
                            // The tag is cast to float, so it must hold a Float. A null tag falls
                            // back to a transparent header.
                            Object alpha = headView.getTag();
                            if (alpha != null) {
                                ViewHelper.setAlpha(headView, (float) alpha);
                            } else {
                                ViewHelper.setAlpha(headView, 0);
                            }
                            right.setVisibility(View.VISIBLE);
                            medi.setText("应用");
                            viewpager.setCurrentItem(0, false);
                            // Badge numbers are fetched each time the app tab is chosen, and again
                            // in onRestart.
                            AppView.appview.getBadgeNumbers(null);
                            break;
                        case R.id.address:
                            ViewHelper.setAlpha(headView, 1);
                            right.setVisibility(View.VISIBLE);
                            medi.setText("通讯录");
                            viewpager.setCurrentItem(2, false);
                            break;
                        case R.id.msg:
                            ViewHelper.setAlpha(headView, 1);
                            right.setVisibility(View.VISIBLE);
                            medi.setText("消息");
                            viewpager.setCurrentItem(1, false);
                            break;
                    }
                }
            });
            // The adapter must exist before jpushAction runs, because its deferred runnable
            // reaches rma.appview for app keys.
            rma = new RootMenuAdapter(this);
            viewpager.setAdapter(rma);
            // Handles a push key passed in the launch intent; onNewIntent does the same for later
            // intents.
            jpushAction(getIntent().getStringExtra("jpush"));
            // Polls every 10 ms until the content view has a nonzero size, then runs the startup
            // work once. removeCallbacks drops any copy of the runnable still queued.
            app.handler.post(new Runnable() {
                @Override
                public void run() {
                    View view = getWindow().getDecorView().findViewById(android.R.id.content);
                    if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                        try {
                            // Request codes 15, 14, 16 and 93 go to app.handler, which sorts the
                            // replies by what. Each URL format comes from Global.mapUrl with the
                            // user code filled in.
                            app.NetRequest(String.format(Global.mapUrl.get("getConfigs.do"), Global.userInfo.getUsercode()), 15, app.handler, "String");
                            app.NetRequest(String.format(Global.mapUrl.get("getFriends.do"), Global.userInfo.getUsercode()), 14, app.handler, "String");
                            app.NetRequest(String.format(Global.mapUrl.get("getGroupsByID.do"), Global.userInfo.getUsercode()), 16, app.handler, "String");
                            app.NetRequest(Global.mapUrl.get("queryNewMsg.do"), 93, app.handler, "String");
                            RW.writeCurrencyBean(RootMenuActivity.this, Global.userInfo.getUsercode(), "uid");
                            PushManager.INSTANSE.setAliasAndTags(Global.userInfo.getUsercode());
                            Global.getWebSocketClient(RootMenuActivity.this).connect();
                            // The preference key is spelled isFristLogin. The first run reports
                            // mobile, device id and manufacturer under code 77 and skips the
                            // version check; later runs check for an update instead.
                            if (config.getBoolean("isFristLogin", true)) {
                                config.edit().putBoolean("isFristLogin", false).commit();
                                app.NetRequest(String.format(Global.mapUrl.get("upMobile.do"), Global.userInfo.getMobile(), Global.userInfo.getDeviceId(), Build.MANUFACTURER), 77, app.handler, "String");
                            } else {
                                app.NetRequest(Global.mapUrl.get("lastVerison.do"), 0, new Handler() {
                                    @Override
                                    public void handleMessage(Message msgs) {
                                        try {
                                            // A malformed reply, a missing data map or a
                                            // non-numeric version part throws, and the exception
                                            // is swallowed, so no dialog appears.
                                            LinkedTreeMap<String, Object> reply = new Gson().fromJson(msgs.obj + "", LinkedTreeMap.class);
                                            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                            LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) reply.get("data");
                                            // Versions compare part by part as numbers, so 1.10 is newer than 1.9.
                                            String[] mine = versionName.split("\\."), latest = ("" + data.get("versionno")).split("\\.");
                                            int newer = 0;
                                            // The loop stops at the first part that differs, and a
                                            // missing part counts as 0. Local 2.1 against latest
                                            // 2.1.1 gives newer = 1 at i = 2, while 2.1 against
                                            // 2.1.0 stays 0 and shows nothing.
                                            for (int i = 0; newer == 0 && i < Math.max(mine.length, latest.length); i++)
                                                newer = Integer.compare(i < latest.length ? Integer.parseInt(latest[i]) : 0, i < mine.length ? Integer.parseInt(mine[i]) : 0);
                                            if (newer > 0) {
                                                View dialogView = View.inflate(RootMenuActivity.this, R.layout.update_dialog, null);
                                                TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                                msg.setText("" + data.get("releasenote"));
                                                Button btn_background = (Button) dialogView.findViewById(R.id.btn_background);
                                                // The release data rides on the button's tag. The
                                                // btn_background case in onClick passes that tag to
                                                // downloadUpdate.
                                                btn_background.setTag(data);
                                                dialog = new Dialog(RootMenuActivity.this,
                                                        R.style.root_menu_activity);
                                                dialog.setContentView(dialogView,
                                                        new ActionBar.LayoutParams(
                                                                ActionBar.LayoutParams.FILL_PARENT,
                                                                ActionBar.LayoutParams.FILL_PARENT));
                                                dialog.setCanceledOnTouchOutside(true);
                                                dialog.show();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }, "String");
                            }
                            // Requests the resource configuration for this app version. setConfig
                            // compares it with the stored one and downloads the files that
                            // changed.
                            app.NetRequest(String.format(Global.mapUrl.get("getResCfg.do"), getPackageManager().getPackageInfo(getPackageName(), 0).versionName), 0, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    setConfig(msg.obj + "");
                                }
                            }, "String");
                        } catch (Exception e) {
                        }
                        app.handler.removeCallbacks(this);
                    } else {
                        app.handler.postDelayed(this, 10);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while wiring the screen closes it and shows a toast.
            finish();
            Log.e("Z", "异常：", e);
            Toast.makeText(this, "信息异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the resource config and starts UpdateService for each resource that must be fetched,
     * then saves the config and replaces app.webConfig. The comparison reads the old
     * app.webConfig, so the save and the replacement must stay last.
     */
    public void setConfig(String str) {
        try {
            LinkedTreeMap<String, Object> webConfig = new Gson().fromJson(str, LinkedTreeMap.class);
            LinkedTreeMap<String, Object> webresources = (LinkedTreeMap<String, Object>) webConfig.get("resources");
            if (app.webConfig != null) {
                LinkedTreeMap<String, Object> resources = (LinkedTreeMap<String, Object>) app.webConfig.get("resources");
                for (String key : webresources.keySet()) {
                    LinkedTreeMap<String, Object> webchild = (LinkedTreeMap<String, Object>) webresources.get(key);
                    LinkedTreeMap<String, Object> child = (LinkedTreeMap<String, Object>) resources.get(key);
                    // The local file name is the URL's hashCode as text in the ConfigFile
                    // directory. A new URL therefore maps to a new file, and an unchanged URL
                    // reuses the old one.
                    File file = new File(getExternalFilesDir("ConfigFile"), webchild.get("url").hashCode() + "");
                    if (child != null) {
                        // A resource is skipped only when its key existed before, its md5 matches
                        // and its file is on disk. For example, a matching md5 with a deleted file
                        // still triggers a download.
                        if (webchild.get("md5").equals(child.get("md5")) && file.exists()) continue;
                        Intent intent = new Intent(this, UpdateService.class);
                        intent.putExtra("url", "" + webchild.get("url"));
                        intent.putExtra("file", file.getAbsolutePath());
                        startService(intent);
                    } else {
                        Intent intent = new Intent(this, UpdateService.class);
                        intent.putExtra("url", "" + webchild.get("url"));
                        intent.putExtra("file", file.getAbsolutePath());
                        startService(intent);
                    }
                }
            } else {
                // With no stored config, every resource is downloaded.
                for (String key : webresources.keySet()) {
                    LinkedTreeMap<String, Object> webchild = (LinkedTreeMap<String, Object>) webresources.get(key);
                    File file = new File(getExternalFilesDir("ConfigFile"), webchild.get("url").hashCode() + "");
                    Intent intent = new Intent(this, UpdateService.class);
                    intent.putExtra("url", "" + webchild.get("url"));
                    intent.putExtra("file", file.getAbsolutePath());
                    startService(intent);
                }
            }
            // Any parse or cast failure above jumps to the catch, so the stored and in-memory
            // configs keep their old values.
            RW.writeCurrencyBean(this, webConfig, "web_config");
            app.webConfig = webConfig;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers push intents delivered to an instance that is already running.
        jpushAction(intent.getStringExtra("jpush"));
    }

    /**
     * Does nothing for a null key. Otherwise it reposts itself every 5 ms until the content view
     * has a size. Then "chat" checks the second tab, and any other key checks the first tab and is
     * looked up as a module nativeName.
     */
    public void jpushAction(final String key) {
        if (key != null) {
            app.handler.post(new Runnable() {
                @Override
                public void run() {
                    View view = getWindow().getDecorView().findViewById(android.R.id.content);
                    if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                        switch (key) {
                            case "chat":
                                // Child index 1 of the group is the message tab button.
                                DrawableRadioButtonView chatTab = (DrawableRadioButtonView) rg.getChildAt(1);
                                chatTab.setChecked(true);
                                break;
                            default:
                                ((DrawableRadioButtonView) rg.getChildAt(0)).setChecked(true);
                                openApp(Global.userInfo.getModuleList(), key);
                                break;
                        }
                        app.handler.removeCallbacks(this);
                    } else {
                        app.handler.postDelayed(this, 5);
                    }
                }
            });
        }

    }

    /**
     * Searches the module tree depth-first: folders with isFolder true recurse into Children, and
     * other modules match on nativeName. A match goes to the app view's click listener through a
     * new View whose tag is the module. isFolder is unboxed, so a module without it throws
     * NullPointerException.
     */
    public void openApp(List<LinkedTreeMap<String, Object>> appList, String key) {
        for (LinkedTreeMap<String, Object> module : appList) {
            if ((boolean) module.get("isFolder")) {
                openApp((List<LinkedTreeMap<String, Object>>) module.get("Children"), key);
            } else {
                if (key.equals(module.get("nativeName"))) {
                    View click = new View(getBaseContext());
                    click.setTag(module);
                    rma.appview.click.onClick(click);
                    return;
                }
            }
        }
    }

    /**
     * Dispatches clicks by view id, for this activity's own buttons and for the dialogs it builds.
     * Cases that return early leave their popup or dialog open. Every other path reaches the tail,
     * which dismisses the popup and cancels the tracked dialog.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.seek:
                startActivity(new Intent(this, GaltaDorActivity.class));
                break;
            case R.id.group:
                Intent intent = new Intent(this, TongShiActivity.class);
                // "t" and "s" are the only isTeacher values this class sends.
                intent.putExtra("isTeacher", "t");
                startActivity(intent);
                break;
            case R.id.tongshi:
                intent = new Intent(this, TongShiActivity.class);
                intent.putExtra("isTeacher", "s");
                startActivity(intent);
                break;
            case R.id.quzu:
                intent = new Intent(this, GroupActivity.class);
                startActivity(intent);
                break;
            case R.id.right:
                // The first tap builds and shows the menu, then returns so it stays up. When the
                // popup already exists, the case falls to the tail, which dismisses and clears it,
                // so the button toggles the menu.
                if (popup == null) {
                    View popupMenuView = View.inflate(this, R.layout.root_menu_dialog, null);
                    popup = new PopupWindow(popupMenuView,
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The menu is shifted upward by the text_size_sixty_dip dimension relative to
                    // the button.
                    popup.showAsDropDown(right, 0, -(int) getResources().getDimension(R.dimen.text_size_sixty_dip));
                    return;
                }
                break;
            case R.id.img:
                View view = View.inflate(this, R.layout.image_change, null);
                dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
                dialog.setContentView(view, new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                Window window = dialog.getWindow();
                // 设置窗口弹出动画
                window.setWindowAnimations(R.style.img_change);
                // 获取窗口参数
                WindowManager.LayoutParams wl = window.getAttributes();
                // 设置窗口显示位置
                wl.y = getWindowManager().getDefaultDisplay().getHeight();
                wl.width = WindowManager.LayoutParams.FILL_PARENT;
                wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // With y equal to the display height and full width, the sheet sits at the bottom
                // edge of the screen.
                dialog.onWindowAttributesChanged(wl);
                // 设置点击外围可取消
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                return;
            case R.id.phone:
                // The tag holds "name,mobile". When the mobile is missing, only one part remains
                // and the no-number toast is shown instead.
                String[] nameAndMobile = v.getTag().toString().split(",");
                if (nameAndMobile.length > 1) {
                    View dialogView = View.inflate(this, R.layout.friend_dialog, null);
                    Button bt = (Button) dialogView.findViewById(R.id.delete);
                    ((TextView) dialogView.findViewById(R.id.tito)).setText("友情提示");
                    ((TextView) dialogView.findViewById(R.id.content)).setText("您确定要拨打" + nameAndMobile[0] + "的电话？");
                    bt.setText("确定");
                    // The confirm button has id delete and carries the number in its tag, so
                    // tapping it reaches the delete case below.
                    bt.setTag(nameAndMobile[1]);
                    dialog = new Dialog(this, R.style.root_menu_activity);
                    dialog.setContentView(dialogView, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                            ActionBar.LayoutParams.FILL_PARENT));
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    return;
                } else {
                    Toast.makeText(this, "当前用户没有手机号", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.message:
                intent = new Intent(this, ChatingActivity.class);
                intent.putExtra("target", v.getTag() + "");
                startActivity(intent);
                break;
            case R.id.photograph:
                isNoBackground = false;
                try {
                    // Opening and releasing the camera probes for access. A failure lands in the
                    // catch, which shows the permission toast.
                    Camera.open().release();
                    // 调用照相机
                    intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The photo is written to accessory/LZC.jpg, which request 2 in
                    // onActivityResult reads back for cropping.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(getExternalFilesDir("accessory"), "LZC.jpg")));
                    startActivityForResult(intent, 2);
                } catch (Exception e) {
                    Toast.makeText(this, "在权限管理中请允许本程序调用摄像头", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            case R.id.map:
                isNoBackground = false;
                intent = new Intent(
                        Intent.ACTION_PICK, null);
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(intent, 1);
                break;
            case R.id.delete:
                isNoBackground = false;
                // Dials the tagged number, and the extras below all carry the value 2.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + v.getTag()));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra("subscription", 2);
                callIntent.putExtra("Subscription", 2);
                callIntent.putExtra("com.android.phone.extra.slot", 2);
                callIntent.putExtra("phone", 2);
                callIntent.putExtra("com.android.phone.DialingMode", 2);
                callIntent.putExtra("simId", 2);
                callIntent.putExtra("simnum", 2);
                callIntent.putExtra("phone_type", 2);
                callIntent.putExtra("simSlot", 2);
                // Without the CALL_PHONE permission it returns without calling and skips the tail,
                // so the confirmation dialog stays open.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                } else {
                    return;
                }
                break;
            case R.id.theme:
                // Clears the new-theme marker both in preferences and on screen before opening the
                // theme screen.
                config.edit().putBoolean("isFirstShowTheme", false).commit();
                TextView tv_theme_new = (TextView) findViewById(R.id.tv_theme_new);
                tv_theme_new.setVisibility(View.INVISIBLE);
                startActivity(new Intent(this, ThemeChangeActivity.class));
                break;
            case R.id.btn_background:
                downloadUpdate((LinkedTreeMap<String, Object>) v.getTag());
                break;
            case R.id.reply:
                startActivity(new Intent(this, CreateGroupActivity.class));
                break;
            case R.id.scan:
                try {
                    Camera.open().release();
                    startActivity(new Intent(this, CActivity.class));
                } catch (Exception e) {
                    Toast.makeText(this, "在权限管理中请允许本程序调用摄像头", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.twocode:
                try {
                    // The QR payload is the user code, name and sex joined by commas, with a BLIM
                    // suffix, encoded as UTF-8.
                    String text = Global.userInfo.getUsercode() + "," + Global.userInfo.getName() + "," + Global.userInfo.getSex() + ",BLIM";
                    int size = (int) getResources().getDimension(R.dimen.text_size_two_hundred_five_dip);
                    Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
                    hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                    BitMatrix bitMatrix = new QRCodeWriter().encode(text,
                            BarcodeFormat.QR_CODE, size, size, hints);
                    // One pixel per matrix cell, stored row by row. With size 3, the cell at px 2,
                    // y 1 is index 1*3+2 = 5.
                    int[] pixels = new int[size * size];
                    for (int y = 0; y < size; y++) {
                        for (int px = 0; px < size; px++) {
                            if (bitMatrix.get(px, y)) {
                                pixels[y * size + px] = Color.BLACK;
                            } else {
                                pixels[y * size + px] = Color.WHITE;
                            }
                        }
                    }
                    view = View.inflate(this, R.layout.erma_image, null);
                    ImageView tow_code = (ImageView) view.findViewById(R.id.tow_code);
                    tow_code.setImageBitmap(Bitmap.createBitmap(pixels, size, size,
                            Bitmap.Config.ARGB_8888));
                    // Uses a local dialog rather than the field, so the cancel at the tail of
                    // onClick does not close the QR code.
                    Dialog dialog = new Dialog(this, R.style.root_menu_activity);
                    dialog.setContentView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                            ActionBar.LayoutParams.FILL_PARENT));
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } catch (Exception e) {
                }
                break;
            case R.id.Gesture:
                intent = new Intent(this, GestureActivity.class);
                startActivity(intent);
                break;
            case R.id.two_code:
                intent = new Intent(this, X5Browser.class);
                intent.putExtra("NativeHead", "1");
                intent.putExtra("medi", "应用推广");
                intent.putExtra("weburl", Global.mapUrl.get("QRCode"));
                startActivity(intent);
                break;
            case R.id.versions:
                intent = new Intent(this, X5Browser.class);
                intent.putExtra("NativeHead", "1");
                intent.putExtra("medi", "版本");
                intent.putExtra("weburl", Global.mapUrl.get("cpdt.do"));
                startActivity(intent);
                break;
            case R.id.manual:
                intent = new Intent(this, X5Browser.class);
                intent.putExtra("weburl", Global.mapUrl.get("operatingList.html"));
                startActivity(intent);
                break;
            case R.id.about:
                intent = new Intent(this, X5Browser.class);
                intent.putExtra("medi", "关于");
                intent.putExtra("NativeHead", "1");
                intent.putExtra("weburl", Global.mapUrl.get("about.do"));
                startActivity(intent);
                break;
            case R.id.rl_clean_cache:
                TextView tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
                view = View.inflate(this, R.layout.friend_dialog, null);
                ((TextView) view.findViewById(R.id.tito)).setText("友情提示");
                ((TextView) view.findViewById(R.id.content)).setText("当前缓存大小" + tv_cache_size.getText().toString());
                // Each button finds its dialog through its tag, so the listeners hold no other
                // reference to dialog0.
                Dialog dialog0 = new Dialog(this, R.style.root_menu_activity);
                dialog0.setContentView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                        ActionBar.LayoutParams.FILL_PARENT));
                dialog0.setCanceledOnTouchOutside(true);
                Button bt1 = (Button) view.findViewById(R.id.cancel);
                Button bt0 = (Button) view.findViewById(R.id.delete);
                bt1.setTag(dialog0);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.dismiss();
                    }
                });
                bt0.setTag(dialog0);
                bt0.setText("清除");
                bt0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A failed clean is only printed; the success toast and the size
                            // refresh still follow.
                            DataCleanManager.cleanAppDataCache(RootMenuActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.dismiss();
                        Toast.makeText(RootMenuActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
                        refreshCacheSize();
                    }
                });
                dialog0.show();
                break;
            case R.id.btn_logout:
                String iD = config.getString("ID", null);
                if (iD != null) {
                    // The greedy match keeps the text before the first comma and after the last
                    // one, so "a,b,c,d" becomes "a,,d".
                    config.edit().putString("ID", iD.replaceAll("(?<=,).+(?=,)", "")).commit();
                }
                try {
                    // Announces the logout over Global.cc as JSON with status 302 and a
                    // millisecond timestamp. A send failure is printed and logout carries on.
                    Global.cc.send("{\"status\":302,\"from\":\"" + Global.userInfo.getUsercode() + "\",\"time\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()) + "\",\"target\":\"0\",\"msg\":\"1\"}");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PushManager.INSTANSE.unsetAliasAndTags(Global.userInfo.getUsercode());
                app.exitCC();
                // Login receives the cleanPassword flag, and finish removes this screen from the
                // back stack.
                Intent intents = new Intent(this, Login.class);
                intents.putExtra("flag", "cleanPassword");
                startActivity(intents);
                finish();
                break;
        }
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
    }


    /**
     * 裁剪图片方法实现
     */
    public void startPhotoZoom(Uri uri) {
        // isTailor is cleared before the crop starts, so onResume keeps isNoBackground false while
        // the crop is pending. Request 3 sets it back to true.
        isTailor = false;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", app.dip2px(100));
        // The output is 100 dp square in pixels, matching the 1:1 aspect ratio.
        intent.putExtra("outputY", app.dip2px(100));
        intent.putExtra("noFaceDetection", false); // 启用人脸识别
        // return-data asks for the bitmap in the result extras, which setPicToView reads under the
        // key "data".
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so isNoBackground follows whatever isTailor holds at that moment.
        isNoBackground = isTailor;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Badge counts are refreshed whenever the activity restarts after being stopped.
        AppView.appview.getBadgeNumbers(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Request 1 is a gallery pick, 2 a camera capture and 3 the crop; 1 and 2 both continue
        // into startPhotoZoom.
        switch (requestCode) {
            case 1:
                if (data == null)
                    return;
                startPhotoZoom(data.getData());
                break;
            case 2:
                // The capture returns no data, so success is judged by resultCode, and the image
                // is read from the file passed as EXTRA_OUTPUT.
                if (resultCode != RESULT_OK)
                    return;
                File temp = new File(getExternalFilesDir("accessory"), "LZC.jpg");
                startPhotoZoom(Uri.fromFile(temp));
                break;
            case 3:
                // Reset before the null check, so a cancelled crop also restores the flag.
                isTailor = true;
                if (data == null) {
                    return;
                } else {
                    setPicToView(data);
                }
                break;
        }
    }

    /**
     * 保存裁剪之后的图片数据
     */
    private void setPicToView(Intent picdata) {
        if (picdata != null) {
            Bundle extras = picdata.getExtras();
            if (extras != null) {
                Parcelable p = extras.getParcelable("data");
                if (p != null) {
                    // The circular bitmap is shown at once. Saving and uploading run on a new
                    // thread, and their failures are swallowed.
                    Bitmap bitmap = app.getcircleBitmap((Bitmap) p);
                    iv.setImageBitmap(bitmap);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sendData(saveCroppedImage(bitmap));
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                }
            }
        }
    }

    private File saveCroppedImage(Bitmap bmp) {
        // Uses the external cache when storage is mounted, else the internal cache. The name
        // LZC.jpg is reused, so each save overwrites the last.
        File file = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? app.getExternalCacheDir() : app.getCacheDir(), "LZC.jpg");
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 80. If writing fails, the file is still returned and passed on to
            // sendData.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public void sendData(final File file) {
        // The reply arrives in handler with what 21. The map sends the image as "file" and the
        // user code as "desc".
        app.NetRequest(Global.mapUrl.get("uploadHeadimg.do"), 21, handler, new HashMap<String, Object>() {
            {
                put("file", file);
                put("desc", Global.userInfo.getUsercode());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is handed to app.isExit instead of finishing the activity.
        app.isExit();
    }

    /**
     * Receives upload replies (what 21) and download updates (what 0) from app.NetRequest.
     * onDestroy clears it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 21:
                    if (msg.obj == null) {
                        Log.e("Z", "上传失败");
                        Toast.makeText(RootMenuActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e("Z", "上传成功：" + msg.obj);
                        // After a successful upload, fetches the user record again, filling the
                        // URL placeholder with an empty string.
                        app.NetRequest(String.format(Global.mapUrl.get("queryUserInfo.do"), ""), 0, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                try {
                                    WrapUserInfo wui = new Gson().fromJson(msg.obj + "", WrapUserInfo.class);
                                    if ("200".equals(wui.getCode() + "")) {
                                        UserInfo old = Global.userInfo;
                                        // The fresh record replaces Global.userInfo. Login id,
                                        // password, encoded password and device id are copied from
                                        // the previous record so they survive the swap.
                                        Global.userInfo = wui.getData().get(0);
                                        Global.userInfo.setLoginId(old.getLoginId());
                                        Global.userInfo.setPwd(old.getPwd());
                                        Global.userInfo.setEncodePwd(old.getEncodePwd());
                                        Global.userInfo.setDeviceId(old.getDeviceId());
                                    } else {
                                        Log.e("Z", "用户名获取用户信息失败");
                                    }
                                } catch (Exception e) {
                                    Log.e("Z", "用户名获取用户信息异常");
                                }
                            }
                        }, "String");
                    }
                    break;
                case 0:
                    if (msg.obj == null) {
                        Toast.makeText(RootMenuActivity.this, "下载异常", Toast.LENGTH_SHORT).show();
                    } else {
                        // A File means the download has finished. It is opened with the mime type
                        // from the message bundle when a bundle is present.
                        if (msg.obj instanceof File) {
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                StringUtil.OpenFile((File) msg.obj, RootMenuActivity.this, "" + bundle.get("mimeType"));
                            } else {
                                StringUtil.OpenFile((File) msg.obj, RootMenuActivity.this, null);
                            }
                        } else {
                            // Otherwise obj must be a Long percentage; any other type makes this
                            // cast throw.
                            loading_process = (int) (long) msg.obj;
                            if (pb != null && tv != null) {
                                pb.setProgress(loading_process);
                                tv.setText(loading_process + "%");
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Replaces the update prompt with a progress dialog and deletes any earlier APK for this URL.
     * It then requests the URL as a File with what 0, so handler case 0 drives the bar and opens
     * the result.
     */
    public void downloadUpdate(LinkedTreeMap<String, Object> data) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
        View view = View.inflate(this, R.layout.layout_loadapk, null);
        final Dialog dl = new Dialog(this, R.style.root_menu_activity);
        dl.setContentView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT));
        dl.setCanceledOnTouchOutside(true);
        dl.show();
        // Assigned after show so the views exist. The cancel listener sets them back to null,
        // which stops further progress writes.
        pb = (ProgressBar) dl.findViewById(R.id.content_view_progress);
        tv = (TextView) dl.findViewById(R.id.percent);
        Button bt = (Button) dl.findViewById(R.id.btn_background);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dl.cancel();
            }
        });
        dl.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pb = null;
                tv = null;
                // Cancelling before 100% passes the URL to VersionService with value "start".
                if (loading_process < 100) {
                    Intent intent = new Intent(RootMenuActivity.this, VersionService.class);
                    intent.putExtra("value", "start");
                    intent.putExtra("url", "" + data.get("versionurl"));
                    startService(intent);
                }
            }
        });
        // The file name is the URL's hashCode plus .apk in the accessory directory, so the same
        // URL always maps to the same file.
        File file = new File(getExternalFilesDir("accessory"), data.get("versionurl").hashCode() + ".apk");
        file.delete();
        app.NetRequest(data.get("versionurl") + "", 0, handler, "File");
    }

    /**
     * 刷新缓存大小的显示情况
     */
    private String refreshCacheSize() {
        // An empty text is shown and returned when the size lookup fails.
        String sizeText = "";
        try {
            sizeText = DataCleanManager.getAppDataCacheSize(this);
        } catch (Exception e) {
        }
        TextView tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
        tv_cache_size.setText(sizeText);
        return sizeText;
    }


}
