package bean;

import java.util.List;

/**
 * A department node (getDept.do). parent and expanded are set by the screens after parsing.
 */
public class DeptInfo extends TreeNode<DeptInfo> {
    private String pk_dept;
    private String name;
    private int psnQty;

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
}
