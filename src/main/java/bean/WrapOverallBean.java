/*
 * Reply envelope from the server: a code and the organisation list in data.
 */
package bean;

import java.util.List;

public class WrapOverallBean {
    private String code;
    private List<OverallBean> data;

    public String getCode() {
        return code;
    }

    public List<OverallBean> getData() {
        return data;
    }
}
