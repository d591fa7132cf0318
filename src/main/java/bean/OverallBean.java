package bean;

import java.util.List;

/**
 * An organisation node (getOrgs.do). parent and expanded are set by the screens after parsing.
 */
public class OverallBean extends TreeNode<OverallBean> {
    private String pk_org;
    private String name;
    private String shortname;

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
}
