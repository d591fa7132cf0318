/*
 * Feeds the message tab's conversation list from RW's new_msg rows, which are held as Gson
 * LinkedTreeMaps. Each reload or removal recomputes the static unread total and redraws the tab
 * badge. Binding strips the owner suffix from targetid and looks the target up first among
 * friends, then among groups, for a name and avatar. The row's message text is split on "#@bl;"
 * into readable parts. The row view's tag holds the target id, which the shared click listener
 * passes to ChatingActivity.
 */
package root_menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import bean.Group;

import com.ralvevan.im.bean.Friend;
import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import constant.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import root_menu.im.ChatingActivity;

import tools.StringUtil;

/**
 * The conversation list of the message tab: one row per new_msg record (RW.getNewMsgList), newest
 * first, with the other side's name and avatar, the last message, its time and the unread count.
 * A row opens the chat with that friend or group.
 */
public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.ViewHolder> {
    /**
     * Unread messages over all conversations. Shown on the message tab (FNApplication.sign) and
     * added to the launcher badge.
     */
    public static int cont;
    /**
     * Used both to read the database and to start the chat screen.
     */
    Context context;
    FNApplication app = FNApplication.getContext();
    /**
     * Rows as Gson gives them: JSON numbers come back as Double and text as String.
     */
    List<LinkedTreeMap<String, Object>> data = new ArrayList<>();

    /**
     * rg is the main tab bar; the message tab's badge is FNApplication.sign.
     */
    public MsgAdapter(Context context, RadioGroup rg) {
        this.context = context;
        // Loads the rows at once, so the list is filled before the first layout.
        notifyDataChanged();
    }

    /**
     * Reloads the conversations from the database and refreshes the unread total.
     */
    public void notifyDataChanged() {
        List<LinkedTreeMap<String, Object>> list = RW.getNewMsgList(context);
        data.clear();
        // A null list from the database leaves the adapter empty instead of failing.
        if (list != null) {
            data.addAll(list);
        }
        countUnread();
        notifyDataSetChanged();
    }

    /**
     * Drops the conversation with this friend or group id from the list (its record is deleted by
     * the caller).
     */
    public void removeNewMsg(String targetId) {
        // Must match the stored targetid form "<target>_<owner>", or nothing is removed.
        String key = targetId + "_" + Global.userInfo.getUsercode();
        Iterator<LinkedTreeMap<String, Object>> iterator = data.iterator();
        while (iterator.hasNext()) {
            if (key.equals(iterator.next().get("targetid"))) {
                iterator.remove();
            }
        }
        countUnread();
        notifyDataSetChanged();
    }

    private void countUnread() {
        // Reset first because the total is rebuilt from every current row.
        cont = 0;
        for (LinkedTreeMap<String, Object> item : data) {
            cont += unread(item);
        }
        // sign stays null until the tab bar sets it, so only the total is kept until then.
        if (app.sign != null) {
            setBadgeNumber(cont, app.sign);
        }
    }

    /**
     * Messages received online plus those counted by the server while offline.
     */
    private int unread(LinkedTreeMap<String, Object> item) {
        Object online = item.get("online_count");
        Object offline = item.get("offline_count");
        // Casting Object to double unboxes, so the counts must be Double, as Gson stores JSON
        // numbers. Example: online 2.0 plus offline 3.0 gives 5.
        return (int) ((online == null ? 0 : (double) online) + (offline == null ? 0 : (double) offline));
    }

    /**
     * The stored key is "<target>_<my usercode>"; this gives back the target id.
     */
    private String target(LinkedTreeMap<String, Object> item) {
        // Concatenation turns a missing key into the text "null" instead of throwing.
        String targetid = "" + item.get("targetid");
        String suffix = "_" + Global.userInfo.getUsercode();
        // Example: targetid "abc_u7" with usercode "u7" gives "abc". An id without the suffix is
        // returned unchanged.
        return targetid.endsWith(suffix) ? targetid.substring(0, targetid.length() - suffix.length()) : targetid;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LinkedTreeMap<String, Object> item = data.get(position);
        String target = target(item);
        // The click listener reads this tag to know which chat to open.
        holder.itemView.setTag(target);
        String msg = "" + item.get("msg");
        String[] parts = msg.split("#@bl;");
        Object statusObj = item.get("status");
        // status is stored as real, so it arrives as Double. Anything else counts as 0 and is
        // treated as an ordinary message.
        int status = statusObj instanceof Double ? (int) (double) (Double) statusObj : 0;
        Friend friend = null;
        Group group = null;
        // Friends are searched first, so a friend whose id equals a group id wins.
        if (Global.FriendsDataList != null) {
            for (Friend f : Global.FriendsDataList) {
                if (target.equals(f.getId())) {
                    friend = f;
                    break;
                }
            }
        }
        if (friend == null && Global.GroupDataList != null) {
            for (Group g : Global.GroupDataList) {
                if (target.equals(g.getId())) {
                    group = g;
                    break;
                }
            }
        }
        // With no match the raw target id is shown as the name.
        String name = target;
        if (friend != null) {
            name = friend.getuName();
        } else if (group != null) {
            name = group.getgName();
        } else if (status == 206 && parts.length > 1) {
            // A friend request carries "text#@bl;sender name#@bl;...".
            name = parts[1];
        }
        holder.name.setText(name);
        String text;
        if (status == 206) {
            text = "[好友请求]" + parts[0];
        } else if (parts.length > 1) {
            // e.g. 221: "ids#@bl;readable text".
            text = parts[1];
        } else {
            text = msg;
        }
        holder.msg.setText(app.MatchingImage(new SpannableString(text)));
        holder.time.setText(formatTime("" + item.get("creationtime")));
        // Per-row unread count, capped at "99+" like the tab badge.
        setBadgeNumber(unread(item), holder.badge_number);

        final ImageView image = holder.image;
        final String url = friend == null ? null : friend.getuHeadImg();
        // A recycled row gets a new tag. The check in handleMessage then drops a bitmap that
        // arrives for the row's previous target.
        image.setTag(url);
        // The placeholder is set first, so a recycled row never shows the previous row's picture
        // while loading.
        image.setImageResource(group != null ? R.drawable.morentouxiang : R.drawable.women);
        if (!StringUtil.isNull(url)) {
            FNApplication.loaderimg.downloadImage(url, 0, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // The tag is compared by equals, so a null tag (a group row) never matches.
                    if (bitmap != null && url.equals(image.getTag())) {
                        image.setImageBitmap(app.getcircleBitmap(bitmap));
                    }
                }
            });
        }
    }

    /**
     * "yyyy-MM-dd HH:mm..." shows as HH:mm today and as MM-dd before.
     */
    private String formatTime(String creationtime) {
        // Shorter strings cannot hold both a date and HH:mm, so they are shown as they are.
        if (creationtime.length() < 16) {
            return creationtime;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // In "yyyy-MM-dd HH:mm", indexes 11 to 16 give HH:mm and indexes 5 to 10 give MM-dd.
        return creationtime.startsWith(today) ? creationtime.substring(11, 16) : creationtime.substring(5, 10);
    }

    private void setBadgeNumber(int i, TextView textView) {
        if (i > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(i > 99 ? "99+" : "" + i);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * A single listener serves every row and tells rows apart by the view tag set in
     * onBindViewHolder.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ChatingActivity.class);
            intent.putExtra("target", "" + v.getTag());
            context.startActivity(intent);
        }
    };

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name, msg, time, badge_number;

        public ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            msg = (TextView) view.findViewById(R.id.msg);
            time = (TextView) view.findViewById(R.id.time);
            badge_number = (TextView) view.findViewById(R.id.badge_number);
            view.setOnClickListener(onClick);
        }
    }
}
