package com.ralvevan.im.bean;

/**
 * data of login.do: loginflag "0" ok, "1" wrong password, "3"/"4" initial password, "10" new device.
 */
public class LoginRs {
    private String loginflag;
    private String errmsg;

    public String getLoginflag() {
        return loginflag;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
