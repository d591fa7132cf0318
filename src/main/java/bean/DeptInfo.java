package bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A department node (getDept.do). parent and expanded are set by the screens after parsing.
 */
public class DeptInfo implements Serializable {
    private String pk_dept;
    private String name;
    private int psnQty;
    private List<DeptInfo> children;
    private DeptInfo parent;
    private boolean expanded;

    /**
     * A nameless root over the given departments.
     */
    public DeptInfo(List<DeptInfo> children) {
        this.children = children;
    }

    public String getPk_dept() {
        return pk_dept;
    }

    public String getName() {
        return name;
    }

    public int getPsnQty() {
        return psnQty;
    }

    public List<DeptInfo> getChildren() {
        if (children == null) {
            children = new ArrayList<DeptInfo>();
        }
        return children;
    }

    public boolean isLeaf() {
        return getChildren().isEmpty();
    }

    public DeptInfo getParent() {
        return parent;
    }

    public void setParent(DeptInfo parent) {
        this.parent = parent;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * The root is 0, its children 1, and so on.
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    /**
     * True when the node is shown: every ancestor is expanded.
     */
    public boolean isParentCollapsed() {
        return parent == null || (parent.isExpanded() && parent.isParentCollapsed());
    }
}
