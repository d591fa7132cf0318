/*
 * Reply envelope for the roster search: a status code, a message, and one NameListBean page with
 * its rows and total.
 */
package app.namelist;

public class WrapNameListBean {
    private String code;
    private String msg;
    private NameListBean data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public NameListBean getData() {
        return data;
    }
}
