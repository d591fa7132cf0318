/*
 * Shows one menu folder's entries as icon tiles with a NEW marker or a count badge, and routes
 * taps on them. onBindViewHolder tags each row with its item map so one shared listener can read
 * the item back. Icons come from a theme file cached on external storage when the application's
 * web config has one, else from the item's own icon url, and load asynchronously. The adapter
 * reads and writes static state elsewhere: AppView.newAPPdata (new-app markers, also saved to the
 * "newAPP" preferences), AppView.badgeNumbers, and SecondaryMenu.mapdata, which hands a folder to
 * the next screen.
 */
package secondary.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import constant.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import root_menu.view.AppView;

import tools.StringUtil;

import web.Browser.WebBrowserY;
import web.Browser.X5Browser;

public class SecondaryAdapter extends RecyclerView.Adapter<SecondaryAdapter.ViewHolder> {
    /**
     * Items are Gson-parsed maps, so numbers arrive as Double; that is why displayType and badge
     * counts are cast from double.
     */
    List<Map<String, Object>> data = new ArrayList<>();
    LinkedTreeMap<String, Object> config;
    LinkedTreeMap<String, Object> resources;
    /**
     * Maps a nativeName to a version string for the chosen theme; null when no theme could be
     * read.
     */
    LinkedTreeMap<String, String> maptheme;
    Context context;
    /**
     * One listener shared by every row; the item comes from the tag that onBindViewHolder set.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            LinkedTreeMap<String, Object> dat = (LinkedTreeMap<String, Object>) v.getTag();
            // The open is recorded on the server before any navigation, for folders as well as
            // links.
            app.NetRequest(String.format(Global.mapUrl.get("saveAppRecord.do"), dat.get("id")), 0, null, "String");
            // The marker is cleared only when nativeName is itself a key; the remaining markers
            // are written back so the change outlasts the app.
            if (AppView.newAPPdata.keySet().contains("" + dat.get("nativeName"))) {
                AppView.newAPPdata.remove("" + dat.get("nativeName"));
                try {
                    SharedPreferences.Editor editor = sp.edit();
                    String json = new Gson().toJson(AppView.newAPPdata);
                    // The key joins the user's mobile and the app's version name, so markers are
                    // kept per user and per version; getPackageInfo can throw, hence the catch.
                    editor.putString("newAPPdata" + Global.userInfo.getMobile() + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, json);
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Folders need isFolder as a Boolean and displayType as a number; unboxing a missing
            // value throws.
            if ((boolean) dat.get("isFolder")) {
                // displayType 1 opens the tree screen with the children passed as a serializable
                // extra; any other value opens another grid screen.
                if ((double) dat.get("displayType") == 1) {
                    Intent intent = new Intent(context, personnelActivity.class);
                    intent.putExtra("data", (Serializable) dat.get("Children"));
                    intent.putExtra("medi", "" + dat.get("text"));
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, SecondaryMenu.class);
                    intent.putExtra("key", "" + dat.get("text"));
                    // SecondaryMenu looks the folder up by this text in onCreate, so it must be
                    // stored before startActivity; a later folder with the same text replaces the
                    // entry.
                    SecondaryMenu.mapdata.put("" + dat.get("text"), dat);
                    context.startActivity(intent);
                }
            } else {
                // screenStatus is compared as the string "1"; any other value, missing included,
                // opens X5Browser.
                if ("1".equals(dat.get("screenStatus"))) {
                    Intent intent = new Intent(context, WebBrowserY.class);
                    intent.putExtra("medi", "" + dat.get("text"));
                    intent.putExtra("weburl", "" + dat.get("url"));
                    intent.putExtra("NativeHead", "" + dat.get("nativeHead"));
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, X5Browser.class);
                    intent.putExtra("medi", "" + dat.get("text"));
                    intent.putExtra("weburl", "" + dat.get("url"));
                    intent.putExtra("NativeHead", "" + dat.get("nativeHead"));
                    context.startActivity(intent);
                }
            }
        }
    };

    /**
     * setconfig runs first and sp is opened here, before any tap can need it.
     */
    public SecondaryAdapter(Context context, List<Map<String, Object>> data) {
        setconfig();
        sp = context.getSharedPreferences("newAPP", Context.MODE_PRIVATE);
        this.context = context;
        this.data = data;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, Object> dat = data.get(position);
        holder.view.setTag(dat);
        String key = "" + dat.get("text");
        String icon = "" + dat.get("icon");
        holder.name.setText(key);
        if (config != null) {
            setThemedIcon(dat, holder.name);
        } else {
            setBitmap(icon, holder.name);
        }
        // Hidden first because the holder may carry a badge from an earlier item.
        holder.badge_number.setVisibility(View.GONE);
        if (isNewApp("" + dat.get("nativeName"))) {
            holder.badge_number.setVisibility(View.VISIBLE);
            holder.badge_number.setText(" NEW ");
        } else {
            // Counts are stored as Double; the int cast truncates, e.g. 3.0 gives 3.
            Double cont = (Double) AppView.badgeNumbers.get("" + dat.get("nativeName"));
            if (cont != null) {
                setBadgeNumber((int) cont.doubleValue(), holder.badge_number);
            } else {
                setBadgeNumber(0, holder.badge_number);
            }
        }
    }

    /**
     * True when any value in newAPPdata contains nativeName, whatever its key.
     */
    private boolean isNewApp(String nativeName) {
        if (!StringUtil.isNull(nativeName)) {
            Iterator<String> iterator = AppView.newAPPdata.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (AppView.newAPPdata.get(key).contains(nativeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the whole file with one read into a buffer sized by the file's length and decodes it
     * as UTF-8; any exception leaves the result null.
     */
    public static String readFromFile(File file) {
        String result = null;
        try {
            int length = (int) file.length();
            FileInputStream in = new FileInputStream(file);
            byte[] temp = new byte[length];
            in.read(temp, 0, length);
            in.close();
            result = new String(temp, 0, length, "utf-8");
        } catch (Exception e) {
        }
        return result;
    }

    FNApplication app;

    /**
     * config and resources are taken from the web config only while still null, but maptheme is
     * read again on each call. The theme name is the "theme" preference with a default, and its
     * file sits in the external ConfigFile folder named by the hash code of the theme url. Any
     * failure on the way is logged and leaves maptheme as it was.
     */
    public void setconfig() {
        app = FNApplication.getContext();
        if (app.webConfig != null) {
            try {
                if (config == null) {
                    config = (LinkedTreeMap<String, Object>) app.webConfig.get("config");
                }
                if (resources == null) {
                    resources = (LinkedTreeMap<String, Object>) app.webConfig.get("resources");
                }
                if (resources != null) {
                    //取选择的主题
                    LinkedTreeMap<String, Object> selecttheme = (LinkedTreeMap<String, Object>) resources.get("theme_cfg_" + BarterActivity.config.getString("theme", "mrzt"));
                    String themeStr = readFromFile(new File(app.getExternalFilesDir("ConfigFile"), "" + selecttheme.get("url").hashCode()));
                    // Gson returns null for a null string, so an unreadable file leaves maptheme
                    // null.
                    maptheme = new Gson().fromJson(themeStr, LinkedTreeMap.class);
                }
            } catch (Exception e) {
                Log.e("Z", "取主题失败", e);
            }
        }
    }

    public void setThemedIcon(Map<String, Object> item, TextView name) {
        if (maptheme != null) {
            // No version means the theme has no icon for this app, so the item's own icon is used.
            String ver = maptheme.get(item.get("nativeName"));
            if (ver == null) {
                setBitmap("" + item.get("icon"), name);
            } else {
                // Example: nativeName mail with version 3 gives Global.IP +
                // "/upload/appThemes/fn/<theme>/mail.png?ver=3"; a new version changes the url.
                String url = Global.IP + "/upload/appThemes/fn/" + BarterActivity.config.getString("theme", "mrzt") + "/" + item.get("nativeName") + ".png?ver=" + ver;
                setBitmap(url, name);
            }
        } else {
            setBitmap("" + item.get("icon"), name);
        }
    }

    public void setBitmap(String url, TextView textview) {
        // The view keeps the url it was last given, so a late result for an earlier item of a
        // reused row is dropped.
        textview.setTag(url);
        // A null or empty url skips the download and shows the default icon at once.
        if (!StringUtil.isNull(url)) {
            FNApplication.loaderimg.downloadImage(url, 0, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    if (!url.equals(textview.getTag())) {
                        return;
                    }
                    // A null result shows the default icon; any other non-Bitmap object is only
                    // logged.
                    if (msg.obj == null || msg.obj instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        if (bitmap == null) {
                            textview.setCompoundDrawables(null, context.getResources().getDrawable(R.drawable.mryy), null, null);
                        } else {
                            textview.setCompoundDrawables(null, new BitmapDrawable(bitmap), null, null);
                        }
                    } else {
                        Log.e("Z", "异常数据：" + msg.obj);
                    }
                }

            });
        } else {
            textview.setCompoundDrawables(null, context.getResources().getDrawable(R.drawable.mryy), null, null);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    SharedPreferences sp;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each new holder attaches the shared click listener in its constructor.
        return new ViewHolder(View.inflate(viewGroup.getContext(), R.layout.app_item, null));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView badge_number;
        View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            name = (TextView) view.findViewById(R.id.name);
            badge_number = (TextView) view.findViewById(R.id.badge_number);
            view.setOnClickListener(onClick);
        }
    }

    public void setBadgeNumber(int i, TextView textView) {
        if (i > 0) {
            textView.setVisibility(View.VISIBLE);
            // Example: 5 shows "5", 42 shows "  42  " and 150 shows " 99+ "; the spaces widen the
            // badge.
            textView.setText(i > 99 ? " 99+ " : (i > 9 ? "  " + i + "  " : ("" + i)));
        } else {
            // Zero or a negative count hides the badge.
            textView.setVisibility(View.GONE);
            textView.setText("" + i);
        }
    }
}
