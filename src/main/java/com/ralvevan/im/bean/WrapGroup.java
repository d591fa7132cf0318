/*
 * Reply envelope from the server: a code and the chat group list in data.
 */
package com.ralvevan.im.bean;

import bean.Group;

import java.util.List;

public class WrapGroup {
    private String code;
    private List<Group> data;

    public String getCode() {
        return code;
    }

    public List<Group> getData() {
        return data;
    }
}
