/*
 * Reply envelope that pairs a status code with one bill's approval-history entries.
 */
package app.backlog;

import java.util.List;

public class WrapFlowHisBean {
    private String code;
    private List<FlowHisBean> data;

    public String getCode() {
        return code;
    }

    public List<FlowHisBean> getData() {
        return data;
    }
}
