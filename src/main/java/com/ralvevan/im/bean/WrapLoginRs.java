/*
 * Reply envelope from the server for login: code, msg and the LoginRs result in data.
 */
package com.ralvevan.im.bean;

public class WrapLoginRs {
    private String code;
    private String msg;
    private LoginRs data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public LoginRs getData() {
        return data;
    }
}
