/*
 * Reply envelope that pairs a status code with a list of TaskBean entries.
 */
package app.backlog;

import java.util.List;

public class TaskWrapBean {
    private String code;
    private List<TaskBean> data;

    public String getCode() {
        return code;
    }

    public List<TaskBean> getData() {
        return data;
    }
}
