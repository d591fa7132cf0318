/*
 * Flattens a PersonnelBean tree into indented ListView rows whose folders open and close on
 * demand. The constructor walks the tree depth-first into allsCache (every node) and alls (nodes
 * that have a parent); alls alone backs getCount, getItem and getView. toggleFolder flips one
 * folder's expanded flag, rebuilds alls from allsCache in the same order, and notifies the list.
 * getView draws leaves with a left icon and folders with a right arrow matching their state.
 */
package secondary.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fn.FNApplication;
import com.newfn.R;

import java.util.ArrayList;
import java.util.List;

public class PersonnelAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        // Counts only the rows currently in alls, never the full cache.
        return alls.size();
    }

    @Override
    public Object getItem(int position) {
        return alls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in alls, so it moves when a folder above opens or closes.
        return position;
    }

    /**
     * Every node including the root, in depth-first preorder; filled once by the constructor and
     * never changed afterwards.
     */
    private List<PersonnelBean> allsCache = new ArrayList<PersonnelBean>();
    private List<PersonnelBean> alls = new ArrayList<PersonnelBean>();
    private Context con;

    public PersonnelAdapter(Context con, PersonnelBean root) {
        this.con = con;
        addNode(root);
    }

    // 递归添加父菜单和子菜单
    private void addNode(PersonnelBean node) {
        // personnelActivity gives the root a null parent, so the root never becomes a row and its
        // children start the list.
        if (node.getParent() != null) {
            alls.add(node);
        }
        allsCache.add(node);
        // Children are added right after their parent. Example: root with A (child A1) and B gives
        // allsCache [root, A, A1, B] and alls [A, A1, B].
        if (!node.isLeaf()) {
            for (PersonnelBean n : node.getChildren()) {
                addNode(n);
            }
        }
    }

    // 隐藏和显示子菜单
    public void toggleFolder(int position) {
        // position indexes alls as it is now; a click on a leaf changes nothing.
        PersonnelBean n = alls.get(position);

        if (!n.isLeaf()) {
            n.setExpanded(!n.isExpanded());
            alls.clear();
            // The visible list is rebuilt from allsCache, so depth-first order is kept. A node is
            // kept only when it has a parent and isShown() returns true.
            for (PersonnelBean x : allsCache) {
                if (x.getParent() != null && x.isShown()) {
                    alls.add(x);
                }
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            // Rows are recycled, so every property below is set again each time: a reused view may
            // have been a leaf or a folder before.
            view = new TextView(con);
        }

        TextView tv = (TextView) view;
        tv.setTextColor(Color.BLACK);
        PersonnelBean n = alls.get(position);

        tv.setText("  " + n.getText());
        tv.setSingleLine();
        tv.setGravity(Gravity.CENTER_VERTICAL);
        if (n.isLeaf()) {
            Drawable img = con.getResources().getDrawable(R.drawable.dept_package);
            // setCompoundDrawables draws with the bounds already set on the drawable; these sizes
            // are raw pixels.
            img.setBounds(0, 0, 30, 30);
            tv.setCompoundDrawables(img, null, null, null);
            tv.setTextSize(15);
            // Leaf rows are 35dp tall and folder rows 40dp.
            tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, FNApplication.getContext().dip2px(35)));
        } else {
            // The arrow points down while the folder is open and right while it is closed.
            Drawable img = con.getResources().getDrawable(n.isExpanded() ? R.drawable.dept_triangle_down : R.drawable.dept_triangle_right);
            img.setBounds(0, 0, 20, 20);
            tv.setCompoundDrawables(null, null, img, null);
            tv.setTextSize(16);
            tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, FNApplication.getContext().dip2px(40)));
        }

        // 设定子菜单的 缩进
        tv.setPadding(n.getLevel() * 35, 0, 35, 0);

        return view;
    }

}
