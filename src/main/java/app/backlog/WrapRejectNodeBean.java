/*
 * Reply envelope that pairs a status code with the flow nodes a bill can be returned to.
 */
package app.backlog;

import java.util.List;

public class WrapRejectNodeBean {
    private String code;
    private List<zipaiBean> data;

    public String getCode() {
        return code;
    }

    public List<zipaiBean> getData() {
        return data;
    }
}
