package app.backlog;

import java.io.Serializable;
import java.util.List;

/**
 * A titled group of name/value lines. An empty groupName means no title line.
 */
public class BillHeadGroupBean implements Serializable {
    private String groupName;
    private List<BillHeadBean> billHeads;

    public String getGroupName() {
        return groupName == null ? "" : groupName;
    }

    public List<BillHeadBean> getBillHeads() {
        return billHeads;
    }
}
