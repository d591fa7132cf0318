/*
 * Reply envelope from the server: a code and the department list in data.
 */
package bean;

import java.util.List;

public class WrapDeptInfo {
    private String code;
    private List<DeptInfo> data;

    public String getCode() {
        return code;
    }

    public List<DeptInfo> getData() {
        return data;
    }
}
