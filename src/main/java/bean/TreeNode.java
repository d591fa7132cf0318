package bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree that the screens show as a flat list. parent and expanded are set by the
 * screens after the tree is built. parent is not transient: nodes travel as Serializable extras
 * and the receiving screen reads getParent().
 */
public class TreeNode<T extends TreeNode<T>> implements Serializable {
    protected List<T> children;
    private T parent;
    private boolean expanded;

    /**
     * Never null: a node without children gets an empty list.
     */
    public List<T> getChildren() {
        if (children == null) {
            children = new ArrayList<T>();
        }
        return children;
    }

    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    public T getParent() {
        return parent;
    }

    public void setParent(T parent) {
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
    public boolean isShown() {
        return parent == null || (parent.isExpanded() && parent.isShown());
    }
}
