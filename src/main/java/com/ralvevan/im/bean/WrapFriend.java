/*
 * Reply envelope from the server: a code and the friend list in data.
 */
package com.ralvevan.im.bean;

import java.util.List;

public class WrapFriend {
    private String code;
    private List<Friend> data;

    public String getCode() {
        return code;
    }

    public List<Friend> getData() {
        return data;
    }
}
