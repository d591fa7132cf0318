/*
 * Reply envelope from the server: a code and the UserInfo list in data.
 */
package com.ralvevan.im.bean;

import java.util.List;

public class WrapUserInfo {
    private String code;
    private List<UserInfo> data;

    public String getCode() {
        return code;
    }

    public List<UserInfo> getData() {
        return data;
    }
}
