package bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An organisation node (getOrgs.do). parent and expanded are set by the screens after parsing.
 */
public class OverallBean implements Serializable {
    private String pk_org;
    private String name;
    private String shortname;
    private List<OverallBean> children;
    private OverallBean parent;
    private boolean expanded;

    /**
     * A nameless root over the given organisations.
     */
    public OverallBean(List<OverallBean> children) {
        this.children = children;
    }

    public String getPk_org() {
        return pk_org;
    }

    public String getName() {
        return name;
    }

    public String getShortname() {
        return shortname;
    }

    public List<OverallBean> getChildren() {
        if (children == null) {
            children = new ArrayList<OverallBean>();
        }
        return children;
    }

    public boolean isLeaf() {
        return getChildren().isEmpty();
    }

    public OverallBean getParent() {
        return parent;
    }

    public void setParent(OverallBean parent) {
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
