/*
 * Read-only holder for one approval-history entry: who acted (user code and name), at which flow
 * node, when, and with what note.
 */
package app.backlog;

/**
 * One entry of a bill's approval history (getFlowHis.do).
 */
public class FlowHisBean {
    private String userCode;
    private String userName;
    private String nodeName;
    private String appTime;
    private String appNote;

    public String getUserCode() {
        return userCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getAppTime() {
        return appTime;
    }

    public String getAppNote() {
        return appNote;
    }
}
