package app.backlog;

import java.io.Serializable;
import java.util.List;

/**
 * One row of a bill's body table, shown as a page of grouped name/value lines.
 */
public class BillBodyBean implements Serializable {
    private List<BillHeadGroupBean> billHeadGroups;

    public List<BillHeadGroupBean> getBillHeadGroups() {
        return billHeadGroups;
    }
}
