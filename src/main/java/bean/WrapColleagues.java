/*
 * Reply envelope from the server: a code and the list of Colleagues in data.
 */
package bean;

import java.util.List;

public class WrapColleagues {
    private String code;
    private List<Colleagues> data;

    public String getCode() {
        return code;
    }

    public List<Colleagues> getData() {
        return data;
    }
}
